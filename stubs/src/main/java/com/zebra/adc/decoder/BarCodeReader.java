// Stand-in for the vendor's barcode scan-engine SDK (com.zebra.adc.decoder.BarCodeReader), written from
// the calls in com/zebra/adc/decoder/BarcodeScanEngine.java; it is not the vendor's code and has only the
// members BarcodeScanEngine uses. This machine has no scan engine: getNumberOfReaders() is 0 and open()
// refuses every id, so no instance is ever made and the instance methods only say so.
package com.zebra.adc.decoder;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A barcode scan engine.
 */
public class BarCodeReader {

    private BarCodeReader() {
    }

    /**
     * Gets how many scan engines the device has.
     */
    public static int getNumberOfReaders() {
        return 0;
    }

    /**
     * Opens the scan engine with the given id.
     */
    public static BarCodeReader open(int readerId, Context context) {
        throw new RuntimeException("No scan engine with id " + readerId);
    }

    /**
     * Parses parameters given as {@code key=value} pairs separated by {@code ;}.
     */
    public Parameters getParametersFromString(String flattened) {
        return new Parameters(flattened);
    }

    public Parameters getParameters() {
        throw noEngine();
    }

    public int setParameter(int number, int value) {
        throw noEngine();
    }

    public void setDecodeCallback(DecodeCallback callback) {
        throw noEngine();
    }

    public void startDecode() {
        throw noEngine();
    }

    public void stopDecode() {
        throw noEngine();
    }

    public void setNoDisplayMode() {
        throw noEngine();
    }

    public void release() {
        throw noEngine();
    }

    private static IllegalStateException noEngine() {
        return new IllegalStateException("No scan engine is open");
    }

    /**
     * Scan engine parameters by name.
     */
    public static class Parameters {

        private final Map<String, String> values = new HashMap<>();

        Parameters(String flattened) {
            for (String pair : flattened.split(";")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }

        public String get(String key) {
            return values.get(key);
        }
    }

    /**
     * Receives the engine's events and decode results.
     */
    public interface DecodeCallback {
        void onEvent(int event, int info, byte[] data, BarCodeReader reader);

        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);
    }
}
