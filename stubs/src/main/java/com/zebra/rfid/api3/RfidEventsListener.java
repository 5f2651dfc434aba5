// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * Receives the reader's events (see {@link Events} for which thread delivers them).
 */
public interface RfidEventsListener {

    /**
     * Tags were read; fetch them with {@code Actions.getReadTags}.
     */
    void eventReadNotify(RfidReadEvents rfidReadEvents);

    void eventStatusNotify(RfidStatusEvents rfidStatusEvents);
}
