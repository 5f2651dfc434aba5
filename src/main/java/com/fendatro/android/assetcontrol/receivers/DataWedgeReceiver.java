package com.fendatro.android.assetcontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;

/**
 * Receives the barcodes DataWedge broadcasts with the action com.fendatro.DWBARCODE (the intent
 * output of the device's DataWedge profile) and hands them to the listener.
 */
public class DataWedgeReceiver extends BroadcastReceiver {

    private static final String EXTRA_DATA_STRING = "com.symbol.datawedge.data_string";

    private final BarcodeListener listener;

    public DataWedgeReceiver(BarcodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String barcode = intent.getStringExtra(EXTRA_DATA_STRING);
        if (barcode != null) {
            // DataWedge names the symbology only as text (com.symbol.datawedge.label_type), so no
            // numeric type is passed.
            listener.onBarcodeListened(barcode, 0);
        }
    }
}
