// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * A status event: a trigger press or release, or a battery report.
 */
public class RfidStatusEvents {

    public final StatusEventData StatusEventData;

    RfidStatusEvents(STATUS_EVENT_TYPE type, HandheldTriggerEventData trigger, Events.BatteryData battery) {
        StatusEventData = new StatusEventData(type, trigger, battery);
    }

    /**
     * The event's type and, for that type, its data (the other field is null).
     */
    public static class StatusEventData {

        public final HandheldTriggerEventData HandheldTriggerEventData;
        public final Events.BatteryData BatteryData;

        private final STATUS_EVENT_TYPE type;

        StatusEventData(STATUS_EVENT_TYPE type, HandheldTriggerEventData trigger, Events.BatteryData battery) {
            this.type = type;
            HandheldTriggerEventData = trigger;
            BatteryData = battery;
        }

        public STATUS_EVENT_TYPE getStatusEventType() {
            return type;
        }
    }

    /**
     * Whether the trigger was pressed or released.
     */
    public static class HandheldTriggerEventData {

        private final HANDHELD_TRIGGER_EVENT_TYPE event;

        HandheldTriggerEventData(HANDHELD_TRIGGER_EVENT_TYPE event) {
            this.event = event;
        }

        public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() {
            return event;
        }
    }
}
