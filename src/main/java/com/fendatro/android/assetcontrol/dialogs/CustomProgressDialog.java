package com.fendatro.android.assetcontrol.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner progress dialog showing a message, used while connecting to a reader.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context, String message) {
        super(context);
        setMessage(message);
    }
}
