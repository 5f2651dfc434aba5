// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * The reader's RF mode tables.
 */
public class RFModes {

    private final RFModeTable[] tables;

    RFModes(RFModeTable... tables) {
        this.tables = tables;
    }

    public RFModeTable getRFModeTableInfo(int index) {
        return tables[index];
    }
}
