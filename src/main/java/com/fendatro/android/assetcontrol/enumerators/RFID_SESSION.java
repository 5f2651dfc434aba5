package com.fendatro.android.assetcontrol.enumerators;

/**
 * EPC Gen2 inventory session. The enum value is the session number the reader SDK expects.
 */
public enum RFID_SESSION {
    SESSION_S0(0),
    SESSION_S1(1);

    private final int enumValue;

    RFID_SESSION(int enumValue) {
        this.enumValue = enumValue;
    }

    public int getEnumValue() {
        return enumValue;
    }
}
