package com.fendatro.android.assetcontrol.devices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fendatro.android.assetcontrol.enumerators.OPERATING_MODE;
import com.fendatro.android.assetcontrol.enumerators.POWER_LEVEL;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.interfaces.AccessTagListener;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.MessagingListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;

import java.util.ArrayList;

/**
 * A reader the app drives. DeviceHandler creates one per model and sets the listener fields;
 * subclasses report reads, trigger and battery events to them.
 */
public abstract class Device {

    /**
     * Reader models the app knows.
     */
    public enum MODEL {
        UNKNOWN,
        RFD8500,
        RFD2000,
        MC333R,
        RFD40,
        MC3300XR,
        ALRH450,
        TC20,
        EMULATOR
    }

    /**
     * Receives the reader's battery status.
     */
    public interface BatteryStatusListener {
        void onBatteryStatus(int level, boolean charging, String cause);
    }

    /**
     * Reader settings to apply with {@link #configure(Configuration)}. It carries every value, and a
     * flag per value telling whether it changed.
     */
    public static class Configuration {
        public boolean powerChanged;
        public boolean tariChanged;
        public boolean linkProfileIndexChanged;
        public boolean tagPopulationChanged;
        public boolean regionChanged;
        public boolean hoppingEnabledChanged;

        private final int power;
        private final long tari;
        private final int linkProfileIndex;
        private final int tagPopulation;
        private final String region;
        private final boolean hoppingEnabled;

        public Configuration(int power, long tari, int linkProfileIndex, int tagPopulation, String region, boolean hoppingEnabled) {
            this.power = power;
            this.tari = tari;
            this.linkProfileIndex = linkProfileIndex;
            this.tagPopulation = tagPopulation;
            this.region = region;
            this.hoppingEnabled = hoppingEnabled;
        }

        public int getPower() {
            return power;
        }

        public long getTari() {
            return tari;
        }

        public int getLinkProfileIndex() {
            return linkProfileIndex;
        }

        public int getTagPopulation() {
            return tagPopulation;
        }

        public String getRegion() {
            return region;
        }

        public boolean isHoppingEnabled() {
            return hoppingEnabled;
        }
    }

    protected EpcListener epcListener;
    protected TriggerListener triggerListener;
    protected AccessTagListener accessTagListener;
    protected BatteryStatusListener batteryStatusListener;
    protected MessagingListener messagingListener;
    protected BarcodeListener barcodeListener;

    /**
     * Messaging listeners touch the screen, so they are called on the UI thread; open() runs on a
     * background thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts loading the available readers.
     */
    public abstract void initialize();

    /**
     * @return True if a connection can be attempted.
     */
    public abstract boolean isConnectionReady();

    /**
     * @return True if the reader is connected.
     */
    public abstract boolean isInValidState();

    /**
     * Sets the context the device works in, usually the screen in front.
     */
    public abstract void setContext(Context context);

    /**
     * @return The readers that can be connected.
     */
    public abstract ArrayList<ConnectableDevice> getAvailableReaders();

    /**
     * Connects the reader.
     *
     * @return True if connected.
     */
    public abstract boolean open(ConnectableDevice reader);

    /**
     * Disconnects the reader.
     *
     * @return True if disconnected.
     */
    public abstract boolean close();

    /**
     * Sets what the trigger drives.
     */
    public abstract void setOperatingMode(OPERATING_MODE mode);

    /**
     * Starts an inventory.
     */
    public abstract void startRfid();

    /**
     * Stops the inventory.
     */
    public abstract void stopRfid();

    /**
     * Writes a new EPC to the tag addressed by targetEpc or targetTid; the result goes to the
     * AccessTagListener.
     */
    public abstract void write(String targetEpc, String targetTid, String epc, boolean lockEpc, boolean lockUserBank);

    /**
     * Sets the listener of scanned barcodes.
     */
    public void setBarcodeListener(BarcodeListener listener) {
        barcodeListener = listener;
    }

    /**
     * Targets one EPC; an empty target only clears the filters.
     */
    public abstract void setTargetEpc(String target, int tagPopulation);

    /**
     * Targets a tag by EPC and TID.
     */
    public abstract void setTargetEpc(String epc, String tid);

    /**
     * Applies the EPC header filter.
     */
    public abstract void applyHeaderFilter();

    /**
     * Applies the changed values of a configuration.
     */
    public abstract void configure(Configuration newConfig);

    /**
     * Sets the inventory session.
     */
    public abstract void setSession(RFID_SESSION session);

    /**
     * Sets the transmit power index.
     */
    public abstract void setPower(short newPower);

    /**
     * Sets the power level.
     */
    public abstract void setPower(POWER_LEVEL level);

    /**
     * Asks the reader for its battery status; it arrives at the BatteryStatusListener.
     */
    public abstract void updateBattery();

    /**
     * @return True if this device can be used.
     */
    public abstract boolean isValid();

    /**
     * Tells the messaging listener that the configuration was loaded from the reader.
     */
    protected void sendConfigurationUpdate() {
        final MessagingListener listener = messagingListener;
        if (listener != null) {
            uiHandler.post(listener::onConfigurationUpdate);
        }
    }

    /**
     * Asks the messaging listener to dismiss its progress dialog.
     */
    protected void dismissDialog() {
        final MessagingListener listener = messagingListener;
        if (listener != null) {
            uiHandler.post(listener::onDialogDismiss);
        }
    }
}
