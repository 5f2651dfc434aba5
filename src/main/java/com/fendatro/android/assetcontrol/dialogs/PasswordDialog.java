package com.fendatro.android.assetcontrol.dialogs;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.fendatro.android.assetcontrol.R;

/**
 * Asks for a reader password and hands it to the listener.
 */
public class PasswordDialog extends AlertDialog {

    /**
     * True while a password is being asked for, also while the dialog is hidden because its screen
     * is paused; the screen shows it again when it resumes.
     */
    public static boolean isDialogShowing;

    public PasswordDialog(Context context, PasswordObtainedListener listener) {
        super(context);
        EditText password = new EditText(context);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setTitle(R.string.password_dialog_title);
        setView(password);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            isDialogShowing = false;
            listener.onPasswordObtained(password.getText().toString());
        });
        setOnCancelListener(dialog -> isDialogShowing = false);
    }

    @Override
    public void show() {
        isDialogShowing = true;
        super.show();
    }

    public interface PasswordObtainedListener {
        void onPasswordObtained(String password);
    }
}
