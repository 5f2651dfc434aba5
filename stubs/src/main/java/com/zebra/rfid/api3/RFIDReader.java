// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * A host connection to the reader. Commands are accepted only while connected.
 */
public class RFIDReader {

    public final Config Config = new Config(this);
    public final Actions Actions = new Actions(this);
    public final Events Events = new Events();
    public final ReaderCapabilities ReaderCapabilities = new ReaderCapabilities();

    private volatile boolean connected = false;

    RFIDReader() {
    }

    /**
     * Connects; a connection another host object held is dropped.
     */
    public void connect() throws InvalidUsageException, OperationFailureException {
        connected = true;
        Handheld.connect(this);
    }

    public void disconnect() throws InvalidUsageException, OperationFailureException {
        Handheld.disconnect(this);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Ends this connection and the inventory it runs. */
    void drop() {
        connected = false;
        Actions.Inventory.halt();
    }

    void requireConnected() throws OperationFailureException {
        if (!connected) {
            throw new OperationFailureException("Reader not connected");
        }
    }
}
