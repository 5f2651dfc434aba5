package com.fendatro.android.assetcontrol.enumerators;

/**
 * Reader power levels, from lowest to highest. The names are stored in preferences
 * (ConfigInfo.PowerConfig), and the declaration order is the order of R.array.power_level_array.
 */
public enum POWER_LEVEL {
    MIN,
    VERY_LOW,
    LOW,
    MEDIUM,
    HIGH,
    VERY_HIGH,
    MAX;

    /**
     * Position of the level in R.array.power_level_array.
     */
    public static int getPosition(POWER_LEVEL level) {
        return level.ordinal();
    }

    /**
     * Level at a position of R.array.power_level_array.
     */
    public static POWER_LEVEL getByPosition(int position) {
        return values()[position];
    }
}
