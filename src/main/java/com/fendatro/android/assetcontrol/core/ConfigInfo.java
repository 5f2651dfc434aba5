/*
 * Persists the power level chosen for each app operation in a private SharedPreferences file and
 * reads it back. ConfigInfo opens the file and exposes a PowerConfig, an inner class that uses the
 * outer preferences field, so each power value lives under its own key. save writes all eleven
 * levels in one editor as enum text. Each getter parses its key with POWER_LEVEL.valueOf and falls
 * back to a fixed default when the key is absent.
 */
package com.fendatro.android.assetcontrol.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendatro.android.assetcontrol.enumerators.POWER_LEVEL;

public class ConfigInfo {

    /**
     * Name of the preferences file; changing it leaves previously saved levels behind in the old
     * file.
     */
    private static final String PREFS_NAME = "PREF_CONFIG_INFO";
    private final SharedPreferences preferences;
    public PowerConfig POWER_CONFIG;

    /**
     * Package-private, so only classes in this package create it; Application does so once in
     * onCreate.
     */
    ConfigInfo(Context context) {
        // PowerConfig is created before preferences is assigned, which is fine because its methods
        // read preferences only when they are called.
        POWER_CONFIG = new PowerConfig();
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Non-static so that it can use the enclosing instance's preferences; callers reach it through
     * POWER_CONFIG.
     */
    public class PowerConfig {
        /**
         * These strings are the stored key names; renaming one makes its getter fall back to the
         * default.
         */
        private static final String PREF_POWER_FOR_AUDIT = "PREF_POWER_FOR_AUDIT";
        private static final String PREF_POWER_FOR_CONSULT = "PREF_POWER_FOR_CONSULT";
        private static final String PREF_POWER_FOR_CONTROL_READ = "PREF_POWER_FOR_CONTROL_READ";
        private static final String PREF_POWER_FOR_LOCALIZATION = "PREF_POWER_FOR_LOCALIZATION";
        private static final String PREF_POWER_FOR_QUICK_READ = "PREF_POWER_FOR_QUICK_READ";
        private static final String PREF_POWER_FOR_RECEPTION = "PREF_POWER_FOR_RECEPTION";
        private static final String PREF_POWER_FOR_READING_IN_PICKING = "PREF_POWER_FOR_READING_IN_PICKING";
        private static final String PREF_POWER_FOR_READING_IN_WRITING = "PREF_POWER_FOR_READING_IN_WRITING";
        private static final String PREF_POWER_FOR_SHIPPING = "PREF_POWER_FOR_SHIPPING";
        private static final String PREF_POWER_FOR_READING_IN_BATCH_WRITE_CONTROL = "PREF_POWER_FOR_READING_IN_BATCH_WRITE_CONTROL";
        private static final String PREF_POWER_FOR_READING_IN_BATCH_WRITE_INSPECTION = "PREF_POWER_FOR_READING_IN_BATCH_WRITE_INSPECTION";
        private static final String PREF_POWER_FOR_WRITING = "PREF_POWER_FOR_WRITING";

        /**
         * The parameter order differs from the key order, so callers must pass levels in exactly
         * this sequence. A null argument throws NullPointerException at its toString before apply,
         * so none of the values are saved.
         */
        public void save(POWER_LEVEL auditPower,
                         POWER_LEVEL consultPower,
                         POWER_LEVEL localizationPower,
                         POWER_LEVEL shippingPower,
                         POWER_LEVEL receptionPower,
                         POWER_LEVEL readingInWritingPower,
                         POWER_LEVEL quickReadPower,
                         POWER_LEVEL readingInPickingPower,
                         POWER_LEVEL controlReadPower,
                         POWER_LEVEL readingInBatchWriteControlPower,
                         POWER_LEVEL readingInBatchWriteInspectionPower) {

            SharedPreferences.Editor editor = preferences.edit();
            // Stores the toString of each level; the getters parse it back with valueOf, so that
            // text must be the constant's name.
            editor.putString(PREF_POWER_FOR_AUDIT, auditPower.toString());
            editor.putString(PREF_POWER_FOR_CONSULT, consultPower.toString());
            editor.putString(PREF_POWER_FOR_LOCALIZATION, localizationPower.toString());
            editor.putString(PREF_POWER_FOR_SHIPPING, shippingPower.toString());
            editor.putString(PREF_POWER_FOR_RECEPTION, receptionPower.toString());
            editor.putString(PREF_POWER_FOR_READING_IN_WRITING, readingInWritingPower.toString());
            editor.putString(PREF_POWER_FOR_QUICK_READ, quickReadPower.toString());
            editor.putString(PREF_POWER_FOR_READING_IN_PICKING, readingInPickingPower.toString());
            editor.putString(PREF_POWER_FOR_CONTROL_READ, controlReadPower.toString());
            editor.putString(PREF_POWER_FOR_READING_IN_BATCH_WRITE_CONTROL, readingInBatchWriteControlPower.toString());
            editor.putString(PREF_POWER_FOR_READING_IN_BATCH_WRITE_INSPECTION, readingInBatchWriteInspectionPower.toString());
            // apply updates the in-memory values at once and writes to disk in the background, so
            // the getters see new values immediately.
            editor.apply();
        }

        public POWER_LEVEL getPowerForAudit() {
            // Defaults to MAX when nothing has been saved; a stored string that names no constant
            // makes valueOf throw IllegalArgumentException.
            return POWER_LEVEL.valueOf(preferences.getString(PREF_POWER_FOR_AUDIT, "MAX"));
        }

        public POWER_LEVEL getPowerForConsult() {
            return POWER_LEVEL.valueOf(preferences.getString(PREF_POWER_FOR_CONSULT, "MAX"));
        }

        public POWER_LEVEL getPowerForLocalization() {
            return POWER_LEVEL.valueOf(preferences.getString(PREF_POWER_FOR_LOCALIZATION, "MAX"));
        }

        public POWER_LEVEL getPowerForShipping() {
            return POWER_LEVEL.valueOf(preferences.getString(PREF_POWER_FOR_SHIPPING, "MAX"));
        }

        public POWER_LEVEL getPowerForReception() {
            return POWER_LEVEL.valueOf(preferences.getString(PREF_POWER_FOR_RECEPTION, "MAX"));
        }

        public POWER_LEVEL getPowerForReadingInWriting() {
            // Unlike most getters, this one defaults to MEDIUM.
            return POWER_LEVEL.valueOf(preferences.getString(PREF_POWER_FOR_READING_IN_WRITING, "MEDIUM"));
        }

        public POWER_LEVEL getPowerForReadingInPicking() {
            // Defaults to VERY_LOW, the only getter with that default.
            return POWER_LEVEL.valueOf(preferences.getString(PREF_POWER_FOR_READING_IN_PICKING, "VERY_LOW"));
        }

        public POWER_LEVEL getPowerForQuickRead() {
            return POWER_LEVEL.valueOf(preferences.getString(PREF_POWER_FOR_QUICK_READ, "MAX"));
        }

        public POWER_LEVEL getPowerForControlRead() {
            // Defaults to MEDIUM, like reading in writing.
            return POWER_LEVEL.valueOf(preferences.getString(PREF_POWER_FOR_CONTROL_READ, "MEDIUM"));
        }

        public POWER_LEVEL getPowerForReadingInBatchWriteControl() {
            return POWER_LEVEL.valueOf(preferences.getString(PREF_POWER_FOR_READING_IN_BATCH_WRITE_CONTROL, "MAX"));
        }

        public POWER_LEVEL getPowerForReadingInBatchWriteInspection() {
            // Defaults to LOW.
            return POWER_LEVEL.valueOf(preferences.getString(PREF_POWER_FOR_READING_IN_BATCH_WRITE_INSPECTION, "LOW"));
        }
    }
}
