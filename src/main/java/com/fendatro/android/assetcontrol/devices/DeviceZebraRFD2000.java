/*
 * Specializes DeviceZebraBase for the RFD2000 sled: the constructor fills the inherited model
 * fields, and getTransport picks the handheld's serial service.
 */
package com.fendatro.android.assetcontrol.devices;

import android.content.Context;

import com.zebra.rfid.api3.ENUM_TRANSPORT;

/**
 * Zebra RFD2000 sled, reached through the handheld's serial service.
 */
public class DeviceZebraRFD2000 extends DeviceZebraBase {

    DeviceZebraRFD2000(Context context) {
        super(context);
        DEVICE_MODEL = "RFD2000";
        model = MODEL.RFD2000;
    }

    @Override
    protected ENUM_TRANSPORT getTransport() {
        return ENUM_TRANSPORT.SERVICE_SERIAL;
    }
}
