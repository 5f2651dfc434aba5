package com.fendatro.android.assetcontrol.helpers;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Builds the progress dialogs of the sync flows. The caller shows, updates and dismisses them.
 */
public class DialogsHelper {

    /**
     * style is a ProgressDialog style: 0 (STYLE_SPINNER) or 1 (STYLE_HORIZONTAL). The dialog is
     * not cancelable, so a sync cannot be left half way by Back.
     */
    public static ProgressDialog getDialog(Context context, int style, int messageId) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(style);
        dialog.setMessage(context.getString(messageId));
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * As above, with max as the number of steps a horizontal dialog counts to.
     */
    public static ProgressDialog getDialog(Context context, int style, int messageId, int max) {
        ProgressDialog dialog = getDialog(context, style, messageId);
        dialog.setMax(max);
        return dialog;
    }
}
