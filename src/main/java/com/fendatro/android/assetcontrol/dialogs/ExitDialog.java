package com.fendatro.android.assetcontrol.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.fendatro.android.assetcontrol.R;

/**
 *
 * Asks whether to close the session or leave the app
 *
 */

public class ExitDialog extends Dialog
{
    private final OnExitListener listener;

    public ExitDialog(Activity activity, OnExitListener listener) {
        super(activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0.5f);
        this.listener = listener;
    }

    /**
     * The dialog dismisses itself before calling the listener, since the caller keeps no
     * reference to it and may finish the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit);

        findViewById(R.id.btn_close_session).setOnClickListener(view -> {
            dismiss();
            listener.OnSessionClose();
        });
        findViewById(R.id.btn_exit_app).setOnClickListener(view -> {
            dismiss();
            listener.OnAppExit();
        });
    }

    public interface OnExitListener {
        void OnSessionClose();

        void OnAppExit();
    }
}
