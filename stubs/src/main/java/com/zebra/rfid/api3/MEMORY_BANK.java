// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * Tag memory bank.
 */
public enum MEMORY_BANK {
    MEMORY_BANK_EPC,
    MEMORY_BANK_TID
}
