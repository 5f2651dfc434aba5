package com.fendatro.android.assetcontrol.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendatro.android.assetcontrol.core.Application;

/**
 * Keeps the logged-in user's session (token, permissions and name) in the private preferences file
 * ACCOUNT_PREFS. Every getter reads the preferences, so all instances see the same session.
 */
public class AccountManager {

    private static final String PREFS_NAME = "ACCOUNT_PREFS";
    private static final String PREF_USER_TOKEN = "PREF_USER_TOKEN";
    private static final String PREF_PERMISSIONS = "PREF_PERMISSIONS";
    private static final String PREF_USER_NAME = "PREF_USER_NAME";

    private final SharedPreferences preferences;

    public AccountManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return The session token, or null when logged out.
     */
    public String getUserToken() {
        return preferences.getString(PREF_USER_TOKEN, null);
    }

    public void setUserToken(String userToken) {
        preferences.edit().putString(PREF_USER_TOKEN, userToken).apply();
    }

    /**
     * @return The comma-separated SYSTEM_MODULE names the user may open; empty when none were
     * given.
     */
    public String getPermissions() {
        return preferences.getString(PREF_PERMISSIONS, "");
    }

    public void setPermissions(String permissions) {
        preferences.edit().putString(PREF_PERMISSIONS, permissions).apply();
    }

    public String getUserName() {
        return preferences.getString(PREF_USER_NAME, "");
    }

    /**
     * Stores the user name and shows it as the current user.
     */
    public void setUserName(String userName) {
        preferences.edit().putString(PREF_USER_NAME, userName).apply();
        Application.USER_NAME = userName;
    }

    /**
     * Logs out: forgets the token, the permissions and the user name.
     */
    public void reset() {
        preferences.edit()
                .remove(PREF_USER_TOKEN)
                .remove(PREF_PERMISSIONS)
                .remove(PREF_USER_NAME)
                .apply();
        Application.USER_NAME = "";
    }
}
