// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * Memory field a lock applies to.
 */
public enum LOCK_DATA_FIELD {
    LOCK_EPC_MEMORY,
    LOCK_TID_MEMORY,
    LOCK_USER_MEMORY,
    LOCK_ACCESS_PASSWORD,
    LOCK_KILL_PASSWORD
}
