package com.fendatro.android.assetcontrol.devices;

import android.content.Context;

/**
 * General app settings kept in the private preferences file PREF_GENERAL_CONFIGURATION. Both are
 * off until set.
 */
public class GeneralConfiguration {

    private static final String PREFS_NAME = "PREF_GENERAL_CONFIGURATION";
    private static final String PREF_EXPORT_ASSET_METAS = "PREF_EXPORT_ASSET_METAS";
    private static final String PREF_INVENTORY_REQUIRE_SIGNATURE = "PREF_INVENTORY_REQUIRE_SIGNATURE";

    /**
     * @return True if the stand-alone export appends each asset's additional fields.
     */
    public static boolean getExportAssetMetas(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_EXPORT_ASSET_METAS, false);
    }

    /**
     * @return True if finishing an inventory asks for a signature.
     */
    public static boolean getInventoryRequireSignature(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_INVENTORY_REQUIRE_SIGNATURE, false);
    }
}
