package com.fendatro.android.assetcontrol.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.fendatro.android.assetcontrol.core.Application;

/**
 * An {@link IntentService} subclass that starts and stops RFID reading through the device handler,
 * one request at a time and in arrival order, on a separate handler thread.
 */
public class RfidService extends IntentService {
    private static final String ACTION_START = "com.fendatro.android.rfidmobile.services.action.START_RFID";
    private static final String ACTION_STOP = "com.fendatro.android.rfidmobile.services.action.STOP_RFID";

    public RfidService() {
        super("RfidService");
    }

    /**
     * Starts reading. Application.IS_RFID_STARTED is set once the reader has started.
     */
    public static void startAction(Context context) {
        Intent intent = new Intent(context, RfidService.class);
        intent.setAction(ACTION_START);
        context.startService(intent);
    }

    /**
     * Stops reading.
     */
    public static void stopAction(Context context) {
        Intent intent = new Intent(context, RfidService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                Application.DEVICE_HANDLER.startRfid();
            } else if (ACTION_STOP.equals(action)) {
                Application.DEVICE_HANDLER.stopRfid();
            }
        }
    }
}
