package com.fendatro.android.assetcontrol.devices;

import android.content.Context;

import com.zebra.rfid.api3.ENUM_TRANSPORT;

/**
 * Zebra TC20 handheld with its RFID sled, reached through the serial service.
 */
public class DeviceZebraTC20 extends DeviceZebraBase {

    DeviceZebraTC20(Context context) {
        super(context);
        DEVICE_MODEL = "TC20";
        model = MODEL.TC20;
    }

    @Override
    protected ENUM_TRANSPORT getTransport() {
        return ENUM_TRANSPORT.SERVICE_SERIAL;
    }
}
