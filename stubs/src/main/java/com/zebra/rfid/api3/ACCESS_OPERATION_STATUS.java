// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * Outcome of a tag access; the stand-in's accesses always succeed when reported.
 */
public enum ACCESS_OPERATION_STATUS {
    ACCESS_SUCCESS
}
