package com.fendatro.android.assetcontrol.devices;

import android.content.Context;

import com.zebra.rfid.api3.ENUM_TRANSPORT;

/**
 * Zebra MC333R handheld with built-in reader, reached through its serial service.
 */
public class DeviceZebraMC333R extends DeviceZebraBase {

    DeviceZebraMC333R(Context context) {
        super(context);
        DEVICE_MODEL = "MC333R";
        model = MODEL.MC333R;
    }

    @Override
    protected ENUM_TRANSPORT getTransport() {
        return ENUM_TRANSPORT.SERVICE_SERIAL;
    }
}
