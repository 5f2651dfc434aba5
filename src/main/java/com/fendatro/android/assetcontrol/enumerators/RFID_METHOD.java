package com.fendatro.android.assetcontrol.enumerators;

/**
 * What started the current RFID read on a screen: nothing yet, its button or the reader's trigger.
 */
public enum RFID_METHOD {
    UNDEFINED,
    BUTTON,
    TRIGGER
}
