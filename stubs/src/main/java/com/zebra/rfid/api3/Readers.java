// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;

/**
 * The host's view of the readers it can reach: the stand-in's one reader ({@link Handheld}), whatever
 * the transport.
 */
public class Readers {

    private final ArrayList<ReaderDevice> available = new ArrayList<>();

    public Readers(Context context, ENUM_TRANSPORT transport) {
        available.add(new ReaderDevice(Handheld.NAME, "", new RFIDReader()));
    }

    /**
     * Registers a handler for readers appearing and disappearing. The stand-in's reader is always
     * present, so the handler is never called.
     */
    public static void attach(RFIDReaderEventHandler handler) {
    }

    /**
     * Gets the readers available on this transport.
     */
    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() {
        return available;
    }

    /**
     * Told when a reader appears or disappears.
     */
    public interface RFIDReaderEventHandler {
        void RFIDReaderAppeared(ReaderDevice readerDevice);

        void RFIDReaderDisappeared(ReaderDevice readerDevice);
    }
}
