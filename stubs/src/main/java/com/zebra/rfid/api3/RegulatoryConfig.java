// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * Region and frequency hopping. The region is kept as given.
 */
public class RegulatoryConfig {

    private String region = "USA";
    private boolean hoppingOn = true;

    RegulatoryConfig() {
    }

    RegulatoryConfig(RegulatoryConfig other) {
        copy(other);
    }

    void copy(RegulatoryConfig other) {
        region = other.region;
        hoppingOn = other.hoppingOn;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setIsHoppingOn(boolean hoppingOn) {
        this.hoppingOn = hoppingOn;
    }
}
