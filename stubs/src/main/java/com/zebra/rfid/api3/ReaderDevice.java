// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * A reader listed by {@link Readers}.
 */
public class ReaderDevice {

    private final String name;
    private final String password;
    private final RFIDReader rfidReader;

    ReaderDevice(String name, String password, RFIDReader rfidReader) {
        this.name = name;
        this.password = password;
        this.rfidReader = rfidReader;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public RFIDReader getRFIDReader() {
        return rfidReader;
    }
}
