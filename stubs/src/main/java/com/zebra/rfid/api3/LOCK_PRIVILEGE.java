// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * Lock applied to a field.
 */
public enum LOCK_PRIVILEGE {
    LOCK_PRIVILEGE_PERMA_LOCK
}
