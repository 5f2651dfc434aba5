package com.fendatro.android.assetcontrol.devices;

import android.content.Context;

import com.zebra.rfid.api3.ENUM_TRANSPORT;

/**
 * Zebra MC3300XR handheld with built-in reader, reached through its serial service. It keeps its batch mode setting.
 */
public class DeviceZebraMC3300XR extends DeviceZebraBase {

    DeviceZebraMC3300XR(Context context) {
        super(context);
        DEVICE_MODEL = "MC3300XR";
        model = MODEL.MC3300XR;
    }

    @Override
    protected ENUM_TRANSPORT getTransport() {
        return ENUM_TRANSPORT.SERVICE_SERIAL;
    }
}
