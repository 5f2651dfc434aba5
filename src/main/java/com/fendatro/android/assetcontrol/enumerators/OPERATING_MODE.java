package com.fendatro.android.assetcontrol.enumerators;

/**
 * What the reader's trigger drives: the RFID radio or the barcode scanner.
 */
public enum OPERATING_MODE {
    MODE_RFID,
    MODE_BARCODE
}
