/*
 * Decides at startup whether to offer reconnecting to the last used device before moving on to
 * MainActivity. When DEVICE_HANDLER reports no reconnectable device, it forwards straight away.
 * Otherwise each resume shows a non-cancelable yes/no prompt, and "yes" starts a DeviceConnectTask
 * on the thread-pool executor with a progress dialog. The task reaches the activity and dialog
 * through the DeviceConnectionHandler methods, and both a configuration update and a cancelled
 * connect lead to MainActivity.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.devices.ConnectableDevice;
import com.fendatro.android.assetcontrol.dialogs.CustomProgressDialog;
import com.fendatro.android.assetcontrol.tasks.DeviceConnectTask;

public class PreConnectActivity extends BaseReceiverActivity
        implements DeviceConnectTask.DeviceConnectionHandler {

    private DeviceConnectTask deviceConnectTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_connect);
        if (!Application.DEVICE_HANDLER.canConnectToLastDevice()) {
            goToMainActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so the prompt reappears whenever the screen comes back
        // while a reconnect is still possible.
        if (Application.DEVICE_HANDLER.canConnectToLastDevice()) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_alert_confirm)
                    .setTitle(getString(R.string.connect_to_last_device))
                    .setMessage(R.string.connect_to_last_device_confirm)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, (dialog, which) -> connect())
                    .setNegativeButton(R.string.no, (dialog, which) -> goToMainActivity())
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the connecting dialog does not outlive the activity window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void connect() {
        ConnectableDevice device = Application.DEVICE_HANDLER.getLastConnectedDevice();
        if (device == null) {
            goToMainActivity();
            return;
        }
        // Registers this activity as the device handler's listener before any task is started.
        Application.DEVICE_HANDLER.setListener(this);
        // A running, uncancelled task makes this a no-op, so repeated confirmations do not start a
        // second connection.
        if (deviceConnectTask == null || deviceConnectTask.isCancelled()) {
            Application.IS_CONNECTION_REQUESTED = true;
            progressDialog = new CustomProgressDialog(getActivity(), getResources().getString(R.string.connecting_with) + " " + device.getName());
            deviceConnectTask = new DeviceConnectTask(this, device);
            deviceConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onConfigurationUpdate() {
        super.onConfigurationUpdate();
        goToMainActivity();
    }

    @Override
    public CustomProgressDialog getProgressDialog() {
        return progressDialog;
    }

    @Override
    public void cancelConnectTask() {
        goToMainActivity();
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
