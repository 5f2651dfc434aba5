// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * One read of a tag: its EPC and peak RSSI, and for an access read the op code, bank and data.
 */
public class TagData {

    private final String tagId;
    private final int peakRssi;
    private final ACCESS_OPERATION_STATUS opStatus;
    private final ACCESS_OPERATION_CODE opCode;
    private final MEMORY_BANK memoryBank;
    private final String memoryBankData;

    TagData(String tagId, int peakRssi, ACCESS_OPERATION_STATUS opStatus, ACCESS_OPERATION_CODE opCode,
            MEMORY_BANK memoryBank, String memoryBankData) {
        this.tagId = tagId;
        this.peakRssi = peakRssi;
        this.opStatus = opStatus;
        this.opCode = opCode;
        this.memoryBank = memoryBank;
        this.memoryBankData = memoryBankData;
    }

    /**
     * The stand-in does no locating, so no read carries location info.
     */
    public boolean isContainsLocationInfo() {
        return false;
    }

    /** Null for a plain inventory read. */
    public ACCESS_OPERATION_STATUS getOpStatus() {
        return opStatus;
    }

    public String getTagID() {
        return tagId;
    }

    /** In dBm. */
    public int getPeakRSSI() {
        return peakRssi;
    }

    /** Null for a plain inventory read. */
    public ACCESS_OPERATION_CODE getOpCode() {
        return opCode;
    }

    public MEMORY_BANK getMemoryBank() {
        return memoryBank;
    }

    public String getMemoryBankData() {
        return memoryBankData;
    }
}
