package com.fendatro.android.assetcontrol.devices;

import android.content.Context;

import com.zebra.rfid.api3.ENUM_TRANSPORT;

/**
 * Zebra RFD40 sled, reached through the handheld's serial service. It keeps its batch mode setting.
 */
public class DeviceZebraRFD40 extends DeviceZebraBase {

    DeviceZebraRFD40(Context context) {
        super(context);
        DEVICE_MODEL = "RFD40";
        model = MODEL.RFD40;
    }

    @Override
    protected ENUM_TRANSPORT getTransport() {
        return ENUM_TRANSPORT.SERVICE_SERIAL;
    }
}
