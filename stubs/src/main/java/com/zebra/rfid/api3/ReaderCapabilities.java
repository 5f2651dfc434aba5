// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * What the reader supports: its link profiles (RF mode table 0) and the regions it can be set to.
 */
public class ReaderCapabilities {

    public final RFModes RFModes = new RFModes(new RFModeTable(new RFModeTableEntry[]{
            new RFModeTableEntry(640000, "FM0", 1500, 6250, 6250, 0),
            new RFModeTableEntry(160000, "MV_2", 2000, 12500, 25000, 12500),
            new RFModeTableEntry(62500, "MV_4", 2000, 25000, 25000, 0),
            new RFModeTableEntry(31250, "MV_8", 2000, 25000, 25000, 0)
    }));

    public final SupportedRegions SupportedRegions = new SupportedRegions(new String[]{
            "USA", "Canada", "European Union", "United Kingdom", "Japan", "China", "Australia", "Brazil"
    });

    ReaderCapabilities() {
    }
}
