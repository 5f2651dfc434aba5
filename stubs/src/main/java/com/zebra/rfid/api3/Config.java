// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * The reader's settings. Trigger mode, batch mode, beeper, unique tag report, dynamic power and
 * attributes are accepted while connected and change nothing the stand-in does: it has no scanner,
 * beeper or batch store and reports every read.
 */
public class Config {

    public final Antennas Antennas;

    private final RFIDReader reader;
    private final RegulatoryConfig regulatoryConfig = new RegulatoryConfig();

    Config(RFIDReader reader) {
        this.reader = reader;
        Antennas = new Antennas(reader);
    }

    public void setTriggerMode(ENUM_TRIGGER_MODE mode, boolean permanent) throws InvalidUsageException, OperationFailureException {
        reader.requireConnected();
    }

    /**
     * Gets a copy of the regulatory settings; {@link #setRegulatoryConfig} applies it.
     */
    public RegulatoryConfig getRegulatoryConfig() throws InvalidUsageException, OperationFailureException {
        reader.requireConnected();
        return new RegulatoryConfig(regulatoryConfig);
    }

    public void setRegulatoryConfig(RegulatoryConfig config) throws InvalidUsageException, OperationFailureException {
        reader.requireConnected();
        regulatoryConfig.copy(config);
    }

    /**
     * Asks for the device status: with {@code battery}, the reader reports its battery as a
     * BATTERY_EVENT, on the calling thread, before this returns.
     */
    public void getDeviceStatus(boolean battery, boolean power, boolean temperature) throws InvalidUsageException, OperationFailureException {
        reader.requireConnected();
        if (battery) {
            reader.Events.notifyBattery(Handheld.battery());
        }
    }

    public void setAttribute(SetAttribute attribute) throws InvalidUsageException, OperationFailureException {
        reader.requireConnected();
    }

    public void setBatchMode(BATCH_MODE mode) throws InvalidUsageException, OperationFailureException {
        reader.requireConnected();
    }

    public void setBeeperVolume(BEEPER_VOLUME volume) throws InvalidUsageException, OperationFailureException {
        reader.requireConnected();
    }

    public void setUniqueTagReport(boolean unique) throws InvalidUsageException, OperationFailureException {
        reader.requireConnected();
    }

    public void setDPOState(DYNAMIC_POWER_OPTIMIZATION state) throws InvalidUsageException, OperationFailureException {
        reader.requireConnected();
    }
}
