// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * Gen2 session.
 */
public enum SESSION {
    SESSION_S0,
    SESSION_S1,
    SESSION_S2,
    SESSION_S3;

    /**
     * Gets the session with the given number (0 to 3).
     */
    public static SESSION GetSession(int session) {
        return values()[session];
    }
}
