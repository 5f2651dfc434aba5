// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * A link profile: backscatter data rate (bit/s), modulation, PIE ratio (x1000) and the tari range
 * in ns.
 */
public class RFModeTableEntry {

    private final long bdrValue;
    private final String modulation;
    private final long pieValue;
    private final long minTariValue;
    private final long maxTariValue;
    private final long stepTariValue;

    RFModeTableEntry(long bdrValue, String modulation, long pieValue, long minTariValue, long maxTariValue, long stepTariValue) {
        this.bdrValue = bdrValue;
        this.modulation = modulation;
        this.pieValue = pieValue;
        this.minTariValue = minTariValue;
        this.maxTariValue = maxTariValue;
        this.stepTariValue = stepTariValue;
    }

    public long getBdrValue() {
        return bdrValue;
    }

    public String getModulation() {
        return modulation;
    }

    public long getPieValue() {
        return pieValue;
    }

    public long getMinTariValue() {
        return minTariValue;
    }

    public long getMaxTariValue() {
        return maxTariValue;
    }

    public long getStepTariValue() {
        return stepTariValue;
    }
}
