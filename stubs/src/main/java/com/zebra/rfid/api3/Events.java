// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader's events and their listeners. Of the events, the stand-in raises tag reads (on the
 * inventory thread), trigger presses and releases, and battery reports (on the thread that causes
 * them: Handheld or Config.getDeviceStatus); each only once enabled. The other events can be
 * enabled but never happen.
 */
public class Events {

    private final CopyOnWriteArrayList<RfidEventsListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean tagReadEvent = false;
    private volatile boolean handheldEvent = false;
    private volatile boolean batteryEvent = false;

    Events() {
    }

    public void setReaderDisconnectEvent(boolean enable) {
    }

    public void setInventoryStartEvent(boolean enable) {
    }

    public void setInventoryStopEvent(boolean enable) {
    }

    public void setTagReadEvent(boolean enable) {
        tagReadEvent = enable;
    }

    public void setHandheldEvent(boolean enable) {
        handheldEvent = enable;
    }

    public void setBatteryEvent(boolean enable) {
        batteryEvent = enable;
    }

    public void setPowerEvent(boolean enable) {
    }

    public void setOperationEndSummaryEvent(boolean enable) {
    }

    /**
     * Adds a listener; one already added is not added again.
     */
    public void addEventsListener(RfidEventsListener listener) {
        listeners.addIfAbsent(listener);
    }

    void notifyRead() {
        if (tagReadEvent) {
            for (RfidEventsListener listener : listeners) {
                listener.eventReadNotify(new RfidReadEvents());
            }
        }
    }

    void notifyTrigger(HANDHELD_TRIGGER_EVENT_TYPE type) {
        if (handheldEvent) {
            notifyStatus(new RfidStatusEvents(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT,
                    new RfidStatusEvents.HandheldTriggerEventData(type), null));
        }
    }

    void notifyBattery(BatteryData battery) {
        if (batteryEvent) {
            notifyStatus(new RfidStatusEvents(STATUS_EVENT_TYPE.BATTERY_EVENT, null, battery));
        }
    }

    private void notifyStatus(RfidStatusEvents event) {
        for (RfidEventsListener listener : listeners) {
            listener.eventStatusNotify(event);
        }
    }

    /**
     * The battery state a BATTERY_EVENT reports.
     */
    public static class BatteryData {

        private final int level;
        private final boolean charging;
        private final String cause;

        BatteryData(int level, boolean charging, String cause) {
            this.level = level;
            this.charging = charging;
            this.cause = cause;
        }

        /** Charge in percent. */
        public int getLevel() {
            return level;
        }

        public boolean getCharging() {
            return charging;
        }

        public String getCause() {
            return cause;
        }
    }
}
