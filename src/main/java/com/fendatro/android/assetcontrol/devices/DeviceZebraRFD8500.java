/*
 * Specializes DeviceZebraBase for the RFD8500 sled, filling the inherited model fields and
 * returning Bluetooth as the transport, where the other Zebra models use the serial service.
 */
package com.fendatro.android.assetcontrol.devices;

import android.content.Context;

import com.zebra.rfid.api3.ENUM_TRANSPORT;

/**
 * Zebra RFD8500 sled, reached over Bluetooth.
 */
public class DeviceZebraRFD8500 extends DeviceZebraBase {

    DeviceZebraRFD8500(Context context) {
        super(context);
        DEVICE_MODEL = "RFD8500";
        model = MODEL.RFD8500;
    }

    @Override
    protected ENUM_TRANSPORT getTransport() {
        return ENUM_TRANSPORT.BLUETOOTH;
    }
}
