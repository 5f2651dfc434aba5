/*
 * Keeps the shared device handler tied to whichever subclass is in front: the context is set on
 * create and resume, the listener is set on resume and cleared on pause, and pause also removes
 * reader filters and stops a running RFID read. The public visibility and destroyed flags are kept
 * here for subclasses to check before acting on device callbacks. Battery causes from the reader
 * become an in-app dialog when visible or a request to NotificationsService when not. Key events
 * go to an optional KeyListener, and on the emulator model the volume keys start emulated reads.
 */
package com.fendatro.android.assetcontrol.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import com.google.android.material.snackbar.Snackbar;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.Constants;
import com.fendatro.android.assetcontrol.devices.Device;
import com.fendatro.android.assetcontrol.dialogs.BatteryLowDialog;
import com.fendatro.android.assetcontrol.dialogs.CustomProgressDialog;
import com.fendatro.android.assetcontrol.dialogs.PasswordDialog;
import com.fendatro.android.assetcontrol.helpers.ReadEmulatorHelper;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.MessagingListener;
import com.fendatro.android.assetcontrol.services.NotificationsService;

/**
 * <p>
 * Base activity that registers itself with the device handler, forwards key
 * events and displays messages, dialogs and battery notifications.
 * </p>
 */
public abstract class BaseReceiverActivity extends BaseSyncActivity implements MessagingListener, Device.BatteryStatusListener {

    /**
     * Left for subclasses to set; this class itself only reads progressDialog, when a dialog
     * dismissal arrives.
     */
    protected Menu menu;

    protected CustomProgressDialog progressDialog;

    private KeyListener keyListener;

    /**
     * True between onResume and onPause; sendNotification uses it to choose between a dialog and
     * the background service.
     */
    public boolean isActivityVisible;

    /**
     * Set once in onDestroy and never cleared; subclasses check it at the top of device callbacks.
     */
    public boolean isActivityDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here as well as on resume so the handler has this context from creation, before the
        // first resume.
        Application.DEVICE_HANDLER.setContext(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Application.DEVICE_HANDLER.setContext(this);
        Application.DEVICE_HANDLER.setListener(this);

        isActivityVisible = true;

        // Coming to the front clears every notification this app has posted.
        cancelAllNotifications();
    }

    private void cancelAllNotifications() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is dropped first so device messages stop reaching a paused activity.
        Application.DEVICE_HANDLER.unsetListener();

        isActivityVisible = false;

        // Skipped when the reader is not in a valid state; otherwise filters are cleared and an
        // active RFID read is stopped so reading does not continue off-screen.
        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            Application.DEVICE_HANDLER.removeFilters();

            if (Application.IS_RFID_STARTED)
                Application.DEVICE_HANDLER.stopRfid();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isActivityDestroyed = true;
    }

    @Override
    public void onConfigurationUpdate() {

    }

    @Override
    public void onNotification(int resId) {

    }

    /**
     * The reader's low and critical causes are handed on as their battery notifications.
     */
    @Override
    public void onBatteryStatus(int level, boolean charging, String cause) {
        // Causes other than critical and low are ignored; the work is posted to the UI thread
        // because it may show a dialog.
        if (Constants.MESSAGE_BATTERY_CRITICAL.equals(cause))
            runOnUiThread(() -> sendNotification(Constants.ACTION_READER_BATTERY_CRITICAL, cause));
        else if (Constants.MESSAGE_BATTERY_LOW.equals(cause))
            runOnUiThread(() -> sendNotification(Constants.ACTION_READER_BATTERY_LOW, cause));
    }

    /**
     * When visible only the two battery actions produce a dialog and any other action is dropped;
     * when hidden any action is forwarded. Example: a critical cause while paused starts
     * NotificationsService with intent_action ACTION_READER_BATTERY_CRITICAL and intent_data the
     * cause text.
     */
    public void sendNotification(String intentAction, String intentData) {
        if (isActivityVisible) {
            if (intentAction.equalsIgnoreCase(Constants.ACTION_READER_BATTERY_CRITICAL)
                    || intentAction.equalsIgnoreCase(Constants.ACTION_READER_BATTERY_LOW))
                new BatteryLowDialog(this, intentData).show();
        } else {
            Intent intent = new Intent(this, NotificationsService.class);
            intent.putExtra("intent_action", intentAction);
            intent.putExtra("intent_data", intentData);
            startService(intent);
        }
    }

    @Override
    public void onMessage(int resId) {
        // Needs every subclass layout to contain a view with id main_layout as the snackbar
        // anchor.
        Snackbar.make(findViewById(R.id.main_layout), getResources().getText(resId), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onDialog(int resId) {

    }

    @Override
    public void onDialogDismiss() {
        // Null check because subclasses may never create a progress dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPasswordDialog(PasswordDialog.PasswordObtainedListener listener) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listener is told first, and the default result is still returned, so the listener
        // cannot consume the key.
        if (keyListener != null)
            keyListener.onKeyPressed(keyCode, event);

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Emulation applies only on the emulator model, only in activities that listen for EPCs or
        // barcodes, and only to the volume keys.
        if (Application.DEVICE_HANDLER.getModel() == Device.MODEL.EMULATOR &&
                (this instanceof EpcListener || this instanceof BarcodeListener) &&
                (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {

            // Without storage permission a press only requests it under request code 1; reads are
            // emulated on a later press once granted.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

            } else {
                // Volume down emulates reads driven by triggers; volume up emulates reads without
                // them.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                    ReadEmulatorHelper.emulateReadsWithTriggers(this);
                else
                    ReadEmulatorHelper.emulateReadsWithoutTriggers(this);
            }
        }

        // The listener sees every release, including a volume key that just started emulation.
        if (keyListener != null)
            keyListener.onKeyReleased(keyCode, event);

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Only one listener is held; passing null stops forwarding.
     */
    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public interface KeyListener {

        void onKeyPressed(int keyCode, KeyEvent e);

        void onKeyReleased(int keyCode, KeyEvent e);

    }
}
