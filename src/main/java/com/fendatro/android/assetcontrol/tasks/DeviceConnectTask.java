/*
 * Connects to a device off the UI thread while a cancelable progress dialog is shown. The caller's
 * DeviceConnectionHandler provides the dialog and receives cancellation. onPreExecute gets the
 * dialog and shows it, and doInBackground then blocks in Application.DEVICE_HANDLER.connect.
 * Dismissing the dialog and cancelling the task both end in the handler's cancelConnectTask.
 */
package com.fendatro.android.assetcontrol.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.devices.ConnectableDevice;
import com.fendatro.android.assetcontrol.dialogs.CustomProgressDialog;

/**
 * Asynchronous task for start connection with the device
 */
public class DeviceConnectTask extends AsyncTask<Void, String, Void> {
    private final ConnectableDevice connectingDevice;
    private DeviceConnectionHandler deviceConnectionHandler;
    private CustomProgressDialog progressDialog;

    public DeviceConnectTask(DeviceConnectionHandler deviceConnectionHandler, ConnectableDevice connectingDevice) {
        this.deviceConnectionHandler = deviceConnectionHandler;
        this.connectingDevice = connectingDevice;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = deviceConnectionHandler.getProgressDialog();

        progressDialog.setCancelable(true);
        // Cancelling the dialog and onCancelled both call cancelConnectTask, so the handler can
        // receive it more than once.
        progressDialog.setOnCancelListener(dialog -> deviceConnectionHandler.cancelConnectTask());


        progressDialog.show();

    }

    @Override
    protected Void doInBackground(Void... params) {
        Application.DEVICE_HANDLER.connect(connectingDevice);
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onCancelled runs on the UI thread after cancel(); the blocking connect call in
        // doInBackground is not interrupted by this.
        deviceConnectionHandler.cancelConnectTask();
    }

    public ConnectableDevice getConnectingDevice() {
        return connectingDevice;
    }

    public interface DeviceConnectionHandler {
        CustomProgressDialog getProgressDialog();

        Activity getActivity();

        void cancelConnectTask();
    }
}
