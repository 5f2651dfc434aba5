// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * A region the reader supports.
 */
public class RegionInfo {

    private final String name;

    RegionInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
