package com.fendatro.android.assetcontrol.helpers;

import android.view.View;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.enumerators.SYSTEM_MODULE;

/**
 * Shows or hides the home screen buttons by module permission.
 */
public class MenuHelper {

    /**
     * The button is shown when the current account may use the module and hidden otherwise.
     * NONE is never allowed, so it always hides the button.
     */
    public static void enableMenu(View view, SYSTEM_MODULE systemModule) {
        view.setVisibility(Application.PERMISSIONS.hasPermission(systemModule) ? View.VISIBLE : View.GONE);
    }
}
