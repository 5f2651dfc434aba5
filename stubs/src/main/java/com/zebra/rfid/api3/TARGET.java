// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * Gen2 select target.
 */
public enum TARGET {
    TARGET_INVENTORIED_STATE_S0,
    TARGET_INVENTORIED_STATE_S1,
    TARGET_INVENTORIED_STATE_S2,
    TARGET_INVENTORIED_STATE_S3,
    TARGET_SL
}
