// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

/**
 * Thrown when the reader cannot carry out an operation, for example on a tag that is not in its field.
 */
public class OperationFailureException extends Exception {
    public OperationFailureException(String message) {
        super(message);
    }
}
