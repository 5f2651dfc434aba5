// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code. This class has no counterpart in the SDK: it is the
// physical reader and the tags in its field, driven by whoever holds the reader (a test, or a person
// trying the app).
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The one physical reader: the tags in its field, its trigger and its battery.
 * <p>
 * One host connection at a time: an {@link RFIDReader} that connects takes the reader over and a
 * previous connection is dropped. Trigger and battery events are delivered synchronously, on the
 * thread that calls {@link #pressTrigger()}, {@link #releaseTrigger()} or {@link #setBattery}, to the
 * listeners of the connected reader. State is static and outlives a test: call {@link #clearTags()}
 * before each one.
 */
public final class Handheld {

    /** Name the reader is listed under. */
    public static final String NAME = "RFID reader (stand-in)";

    /** A tag in the field. */
    static final class Tag {
        String epc;
        final String tid;
        final int rssi;
        boolean epcLocked;

        Tag(String epc, String tid, int rssi) {
            this.epc = epc;
            this.tid = tid;
            this.rssi = rssi;
        }
    }

    private static final List<Tag> tags = new ArrayList<>();
    private static int batteryLevel = 100;
    private static boolean batteryCharging = false;
    private static String batteryCause = "";
    private static volatile RFIDReader connection;

    private Handheld() {
    }

    /* Tags */

    /**
     * Puts a tag in the field, or replaces the tag with the same TID.
     *
     * @param epc  EPC in hex.
     * @param tid  TID in hex.
     * @param rssi Peak RSSI the reader measures for it, in dBm (negative).
     */
    public static synchronized void putTag(String epc, String tid, int rssi) {
        tags.removeIf(tag -> Objects.equals(tag.tid, tid));
        tags.add(new Tag(epc, tid, rssi));
    }

    /**
     * Takes the tag that now answers with this EPC out of the field.
     */
    public static synchronized void removeTag(String epc) {
        tags.removeIf(tag -> tag.epc.equalsIgnoreCase(epc));
    }

    /**
     * Empties the field.
     */
    public static synchronized void clearTags() {
        tags.clear();
    }

    /**
     * Gets the EPCs the tags in the field now hold, in the order they were put.
     */
    public static synchronized List<String> getEpcs() {
        List<String> epcs = new ArrayList<>();
        for (Tag tag : tags) {
            epcs.add(tag.epc);
        }
        return epcs;
    }

    /** Copies of the tags in the field, for one inventory round. */
    static synchronized List<Tag> tagsInField() {
        List<Tag> copies = new ArrayList<>();
        for (Tag tag : tags) {
            copies.add(new Tag(tag.epc, tag.tid, tag.rssi));
        }
        return copies;
    }

    /**
     * Writes data into the EPC of the tag answering with {@code epc}.
     *
     * @param word First word to write, counted from the start of the EPC.
     */
    static synchronized void writeEpc(String epc, int word, String data) throws InvalidUsageException, OperationFailureException {
        Tag tag = find(epc);
        if (tag.epcLocked) {
            throw new OperationFailureException("EPC memory of tag " + epc + " is locked");
        }
        int start = word * 4;
        if (start < 0 || start > tag.epc.length()) {
            throw new InvalidUsageException("Write outside the EPC of tag " + epc);
        }
        int end = start + data.length();
        tag.epc = tag.epc.substring(0, start) + data + (end < tag.epc.length() ? tag.epc.substring(end) : "");
    }

    /**
     * Locks the EPC memory of the tag answering with {@code epc} when {@code epcMemory} is set.
     */
    static synchronized void lock(String epc, boolean epcMemory) throws OperationFailureException {
        Tag tag = find(epc);
        if (epcMemory) {
            tag.epcLocked = true;
        }
    }

    private static Tag find(String epc) throws OperationFailureException {
        for (Tag tag : tags) {
            if (tag.epc.equalsIgnoreCase(epc)) {
                return tag;
            }
        }
        throw new OperationFailureException("No tag " + epc + " in the field");
    }

    /* Trigger and battery */

    /**
     * Presses the trigger: the connected reader reports HANDHELD_TRIGGER_PRESSED.
     */
    public static void pressTrigger() {
        trigger(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED);
    }

    /**
     * Releases the trigger: the connected reader reports HANDHELD_TRIGGER_RELEASED.
     */
    public static void releaseTrigger() {
        trigger(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
    }

    private static void trigger(HANDHELD_TRIGGER_EVENT_TYPE type) {
        RFIDReader reader = connection;
        if (reader != null) {
            reader.Events.notifyTrigger(type);
        }
    }

    /**
     * Sets the battery state; the connected reader reports it as a BATTERY_EVENT.
     */
    public static void setBattery(int level, boolean charging, String cause) {
        synchronized (Handheld.class) {
            batteryLevel = level;
            batteryCharging = charging;
            batteryCause = cause;
        }
        RFIDReader reader = connection;
        if (reader != null) {
            reader.Events.notifyBattery(battery());
        }
    }

    static synchronized Events.BatteryData battery() {
        return new Events.BatteryData(batteryLevel, batteryCharging, batteryCause);
    }

    /* Connection */

    static void connect(RFIDReader reader) {
        RFIDReader previous;
        synchronized (Handheld.class) {
            previous = connection;
            connection = reader;
        }
        // Dropped outside the lock: stopping its inventory waits for a round that reads the field.
        if (previous != null && previous != reader) {
            previous.drop();
        }
    }

    static void disconnect(RFIDReader reader) {
        synchronized (Handheld.class) {
            if (connection == reader) {
                connection = null;
            }
        }
        reader.drop();
    }
}
