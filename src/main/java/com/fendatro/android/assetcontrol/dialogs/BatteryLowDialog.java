package com.fendatro.android.assetcontrol.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.fendatro.android.assetcontrol.R;

/**
 * Warns that the reader's battery is low, with the text the reader event gave.
 */
public class BatteryLowDialog extends AlertDialog {

    public BatteryLowDialog(Context context, String data) {
        super(context);
        setIcon(android.R.drawable.ic_dialog_alert);
        setTitle(R.string.battery_low_title);
        setMessage(data);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> dismiss());
    }
}
