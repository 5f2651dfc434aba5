// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * The regions the reader can be set to.
 */
public class SupportedRegions {

    private final RegionInfo[] regions;

    SupportedRegions(String[] names) {
        regions = new RegionInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            regions[i] = new RegionInfo(names[i]);
        }
    }

    public int length() {
        return regions.length;
    }

    public RegionInfo getRegionInfo(int index) {
        return regions[index];
    }
}
