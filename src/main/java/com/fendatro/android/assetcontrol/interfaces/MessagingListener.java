package com.fendatro.android.assetcontrol.interfaces;

import com.fendatro.android.assetcontrol.dialogs.PasswordDialog;

/**
 * Receives what the device has to tell the screen in front: configuration updates, messages and
 * dialog requests. Called on the UI thread.
 */
public interface MessagingListener {
    void onConfigurationUpdate();

    void onNotification(int resId);

    void onMessage(int resId);

    void onDialog(int resId);

    void onDialogDismiss();

    void onPasswordDialog(PasswordDialog.PasswordObtainedListener listener);
}
