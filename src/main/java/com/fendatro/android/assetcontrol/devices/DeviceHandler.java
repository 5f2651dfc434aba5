package com.fendatro.android.assetcontrol.devices;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.enumerators.OPERATING_MODE;
import com.fendatro.android.assetcontrol.enumerators.POWER_LEVEL;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.interfaces.AccessTagListener;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.MessagingListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds the device of the selected model and passes the screens' calls and listeners to it. The
 * last connected device and its model are kept in the private preferences file PREF_DEVICE_INFO,
 * so the app can reconnect to it after a restart.
 */
public class DeviceHandler {

    private static final String PREFS_NAME = "PREF_DEVICE_INFO";
    private static final String PREF_LAST_DEVICE_MODEL = "PREF_LAST_DEVICE_MODEL";
    private static final String PREF_LAST_DEVICE_NAME = "PREF_LAST_DEVICE_NAME";
    private static final String PREF_LAST_DEVICE_ADDRESS = "PREF_LAST_DEVICE_ADDRESS";
    private static final String PREF_LAST_DEVICE_READER_MODEL = "PREF_LAST_DEVICE_READER_MODEL";
    private static final String PREF_LAST_DEVICE_SERIAL = "PREF_LAST_DEVICE_SERIAL";

    private final SharedPreferences preferences;
    private Context context;
    private Device.MODEL model = Device.MODEL.UNKNOWN;
    /**
     * Null for the models without device code (UNKNOWN, ALRH450, EMULATOR). Volatile because
     * connect may create it on a background thread.
     */
    private volatile Device device;
    /**
     * The registered listener, handed to a device created later.
     */
    private Object listener;

    public DeviceHandler(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates the device of the model. A previous device is disconnected first, and the readers it
     * listed and connected are forgotten.
     */
    public void setModel(Device.MODEL model) {
        if (device != null) {
            if (device.barcodeListener != null) {
                device.setBarcodeListener(null);
            }
            if (device.isInValidState()) {
                device.close();
            }
            Application.CONNECTED_DEVICE = null;
            Application.AVAILABLE_DEVICES.clear();
        }
        this.model = model;
        device = createDevice(model);
        setListener(listener);
    }

    private Device createDevice(Device.MODEL model) {
        switch (model) {
            case RFD8500:
                return new DeviceZebraRFD8500(context);
            case RFD2000:
                return new DeviceZebraRFD2000(context);
            case MC333R:
                return new DeviceZebraMC333R(context);
            case RFD40:
                return new DeviceZebraRFD40(context);
            case MC3300XR:
                return new DeviceZebraMC3300XR(context);
            case TC20:
                return new DeviceZebraTC20(context);
            default:
                return null;
        }
    }

    public Device.MODEL getModel() {
        return model;
    }

    /**
     * Starts loading the readers of the model. Call after setModel.
     */
    public void initialize() {
        if (device != null) {
            device.initialize();
        }
    }

    /**
     * Registers the object as every listener it implements: EPC, trigger, access tag, messaging,
     * battery and barcode.
     */
    public void setListener(Object listener) {
        this.listener = listener;
        if (device == null) {
            return;
        }
        device.epcListener = listener instanceof EpcListener ? (EpcListener) listener : null;
        device.triggerListener = listener instanceof TriggerListener ? (TriggerListener) listener : null;
        device.accessTagListener = listener instanceof AccessTagListener ? (AccessTagListener) listener : null;
        device.messagingListener = listener instanceof MessagingListener ? (MessagingListener) listener : null;
        device.batteryStatusListener = listener instanceof Device.BatteryStatusListener ? (Device.BatteryStatusListener) listener : null;
        // Each call registers a barcode receiver, so the same listener is not set twice.
        if (listener instanceof BarcodeListener && device.barcodeListener != listener) {
            device.setBarcodeListener((BarcodeListener) listener);
        }
    }

    /**
     * Removes every listener.
     */
    public void unsetListener() {
        listener = null;
        if (device == null) {
            return;
        }
        device.epcListener = null;
        device.triggerListener = null;
        device.accessTagListener = null;
        device.messagingListener = null;
        device.batteryStatusListener = null;
        if (device.barcodeListener != null) {
            device.setBarcodeListener(null);
        }
    }

    public void setContext(Context context) {
        this.context = context;
        if (device != null) {
            device.setContext(context);
        }
    }

    /**
     * @return True if the device of the model can attempt a connection.
     */
    public boolean canConnect() {
        return device != null && device.isConnectionReady();
    }

    public Collection<ConnectableDevice> getAvailableDevices() {
        if (device == null) {
            return new ArrayList<>();
        }
        return device.getAvailableReaders();
    }

    /**
     * Connects the reader and, on success, keeps it and the model as the last connected device.
     * With no device yet, as after a restart, the model of the last connected device is restored
     * first. Runs on a background thread.
     *
     * @return True if connected.
     */
    public boolean connect(ConnectableDevice connectableDevice) {
        if (device == null && canConnectToLastDevice()) {
            setModel(Device.MODEL.valueOf(preferences.getString(PREF_LAST_DEVICE_MODEL, Device.MODEL.UNKNOWN.name())));
        }
        if (device == null) {
            return false;
        }
        boolean connected = device.open(connectableDevice);
        if (connected) {
            preferences.edit()
                    .putString(PREF_LAST_DEVICE_MODEL, model.name())
                    .putString(PREF_LAST_DEVICE_NAME, connectableDevice.getName())
                    .putString(PREF_LAST_DEVICE_ADDRESS, connectableDevice.getAddress())
                    .putString(PREF_LAST_DEVICE_READER_MODEL, connectableDevice.getModel())
                    .putString(PREF_LAST_DEVICE_SERIAL, connectableDevice.getSerial())
                    .apply();
        }
        return connected;
    }

    public boolean canConnectToLastDevice() {
        return preferences.contains(PREF_LAST_DEVICE_MODEL);
    }

    /**
     * @return The last connected device, or null if none was connected.
     */
    public ConnectableDevice getLastConnectedDevice() {
        if (!canConnectToLastDevice()) {
            return null;
        }
        ConnectableDevice lastDevice = new ConnectableDevice();
        lastDevice.setName(preferences.getString(PREF_LAST_DEVICE_NAME, null));
        lastDevice.setAddress(preferences.getString(PREF_LAST_DEVICE_ADDRESS, null));
        lastDevice.setModel(preferences.getString(PREF_LAST_DEVICE_READER_MODEL, null));
        lastDevice.setSerial(preferences.getString(PREF_LAST_DEVICE_SERIAL, null));
        return lastDevice;
    }

    /**
     * @return True if a device exists and its reader is connected.
     */
    public boolean isDeviceInValidState() {
        return device != null && device.isValid() && device.isInValidState();
    }

    /* The calls below reach the reader only while it is connected. */

    public void startRfid() {
        if (isDeviceInValidState()) {
            device.startRfid();
        }
    }

    public void stopRfid() {
        if (isDeviceInValidState()) {
            device.stopRfid();
        }
    }

    public void useRfid() {
        if (isDeviceInValidState()) {
            device.setOperatingMode(OPERATING_MODE.MODE_RFID);
        }
    }

    public void useBarcode() {
        if (isDeviceInValidState()) {
            device.setOperatingMode(OPERATING_MODE.MODE_BARCODE);
        }
    }

    public void setSession(RFID_SESSION session) {
        if (isDeviceInValidState()) {
            device.setSession(session);
        }
    }

    public void setPower(POWER_LEVEL level) {
        if (isDeviceInValidState()) {
            device.setPower(level);
        }
    }

    /**
     * Applies the changed values of the configuration to the reader.
     */
    public void configure(Device.Configuration configuration) {
        if (isDeviceInValidState()) {
            device.configure(configuration);
        }
    }

    /**
     * Clears the reader's filters and target.
     */
    public void removeFilters() {
        if (isDeviceInValidState()) {
            device.setTargetEpc("", Application.TAG_POPULATION);
        }
    }

    public void applyHeaderFilter() {
        if (isDeviceInValidState()) {
            device.applyHeaderFilter();
        }
    }

    /**
     * Targets one EPC with the configured tag population. The flag is not used.
     */
    public void setTargetEpc(String epc, boolean useTagPopulation) {
        if (isDeviceInValidState()) {
            device.setTargetEpc(epc, Application.TAG_POPULATION);
        }
    }

    /**
     * Targets a tag by EPC and TID; the TID may be null.
     */
    public void setTargetEpc(String epc, String tid) {
        if (isDeviceInValidState()) {
            device.setTargetEpc(epc, tid);
        }
    }

    public void write(String targetEpc, String targetTid, String epc, boolean lockEpc, boolean lockUserBank) {
        if (isDeviceInValidState()) {
            device.write(targetEpc, targetTid, epc, lockEpc, lockUserBank);
        }
    }
}
