// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * A table of link profiles.
 */
public class RFModeTable {

    private final RFModeTableEntry[] entries;

    RFModeTable(RFModeTableEntry[] entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public RFModeTableEntry getRFModeTableEntryInfo(int index) {
        return entries[index];
    }
}
