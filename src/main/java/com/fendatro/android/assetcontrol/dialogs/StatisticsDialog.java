/*
 * Shows a title-less dialog with two buttons, for sent and for received statistics, and forwards
 * each click to the OnStatisticsListener given at construction. Each button is hidden unless
 * Application.PERMISSIONS grants its module, so a user may see one, both or neither.
 */
package com.fendatro.android.assetcontrol.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.enumerators.SYSTEM_MODULE;

/**
 *
 * Lets the user choose the sent or the received statistics
 *
 */

public class StatisticsDialog extends Dialog
{
    private final OnStatisticsListener listener;

    public StatisticsDialog(Activity activity, OnStatisticsListener listener) {
        super(activity);
        // The transparent background leaves only the layout's views visible, and the activity
        // behind is dimmed to half strength.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0.5f);
        this.listener = listener;
    }

    /**
     * Each choice is offered only with its permission. The caller dismisses the dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the window rejects feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_statistics);

        if (!Application.PERMISSIONS.hasPermission(SYSTEM_MODULE.STATISTICS_SENT))
            findViewById(R.id.btn_statistics_sent).setVisibility(View.GONE);
        if (!Application.PERMISSIONS.hasPermission(SYSTEM_MODULE.STATISTICS_RECEIVE))
            findViewById(R.id.btn_statistics_receive).setVisibility(View.GONE);
        // Click listeners are attached to hidden buttons too, but a GONE button cannot be tapped,
        // so no click reaches the listener without the permission.
        findViewById(R.id.btn_statistics_sent).setOnClickListener(view -> listener.OnStatisticsSent());
        findViewById(R.id.btn_statistics_receive).setOnClickListener(view -> listener.OnStatisticsReceive());
    }

    public interface OnStatisticsListener {
        void OnStatisticsSent();

        void OnStatisticsReceive();
    }
}
