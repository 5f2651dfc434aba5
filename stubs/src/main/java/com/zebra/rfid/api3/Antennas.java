// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * Settings of the reader's antenna. The reader has one antenna, number 1. Getters return copies;
 * the setters apply them.
 */
public class Antennas {

    private final RFIDReader reader;
    private final SingulationControl singulationControl = new SingulationControl();
    private final AntennaRfConfig antennaRfConfig = new AntennaRfConfig();

    Antennas(RFIDReader reader) {
        this.reader = reader;
    }

    public SingulationControl getSingulationControl(int antenna) throws InvalidUsageException, OperationFailureException {
        check(antenna);
        return new SingulationControl(singulationControl);
    }

    public void setSingulationControl(int antenna, SingulationControl control) throws InvalidUsageException, OperationFailureException {
        check(antenna);
        singulationControl.copy(control);
    }

    public AntennaRfConfig getAntennaRfConfig(int antenna) throws InvalidUsageException, OperationFailureException {
        check(antenna);
        return new AntennaRfConfig(antennaRfConfig);
    }

    public void setAntennaRfConfig(int antenna, AntennaRfConfig config) throws InvalidUsageException, OperationFailureException {
        check(antenna);
        antennaRfConfig.copy(config);
    }

    private void check(int antenna) throws InvalidUsageException, OperationFailureException {
        reader.requireConnected();
        if (antenna != 1) {
            throw new InvalidUsageException("No antenna " + antenna);
        }
    }

    /**
     * How the antenna singulates tags: session, expected tag population and the flags it targets.
     */
    public static class SingulationControl {

        public final StateAwareAction Action = new StateAwareAction();

        private SESSION session = SESSION.SESSION_S0;
        private short tagPopulation = 100;

        SingulationControl() {
        }

        SingulationControl(SingulationControl other) {
            copy(other);
        }

        void copy(SingulationControl other) {
            session = other.session;
            tagPopulation = other.tagPopulation;
            Action.inventoryState = other.Action.inventoryState;
            Action.slFlag = other.Action.slFlag;
        }

        public void setSession(SESSION session) {
            this.session = session;
        }

        public void setTagPopulation(short tagPopulation) {
            this.tagPopulation = tagPopulation;
        }

        public short getTagPopulation() {
            return tagPopulation;
        }

        /**
         * The inventoried state and SL flag the singulation targets.
         */
        public static class StateAwareAction {

            private INVENTORY_STATE inventoryState = INVENTORY_STATE.INVENTORY_STATE_A;
            private SL_FLAG slFlag = SL_FLAG.SL_ALL;

            public void setInventoryState(INVENTORY_STATE inventoryState) {
                this.inventoryState = inventoryState;
            }

            public void setSLFlag(SL_FLAG slFlag) {
                this.slFlag = slFlag;
            }
        }
    }

    /**
     * Radio settings: transmit power index, tari in ns, and the index into RF mode table 0.
     */
    public static class AntennaRfConfig {

        private long transmitPowerIndex = 300;
        private long tari = 25000;
        private long rfModeTableIndex = 0;

        AntennaRfConfig() {
        }

        AntennaRfConfig(AntennaRfConfig other) {
            copy(other);
        }

        void copy(AntennaRfConfig other) {
            transmitPowerIndex = other.transmitPowerIndex;
            tari = other.tari;
            rfModeTableIndex = other.rfModeTableIndex;
        }

        public void setTransmitPowerIndex(long transmitPowerIndex) {
            this.transmitPowerIndex = transmitPowerIndex;
        }

        public long getTransmitPowerIndex() {
            return transmitPowerIndex;
        }

        public void setTari(long tari) {
            this.tari = tari;
        }

        public long getTari() {
            return tari;
        }

        public void setrfModeTableIndex(long rfModeTableIndex) {
            this.rfModeTableIndex = rfModeTableIndex;
        }
    }
}
