// Stand-in for the vendor's device API class com.rscja.deviceapi.b, written from the calls in
// com/zebra/adc/decoder/BarcodeScanEngine.java; it is not the vendor's code and has only the members
// BarcodeScanEngine uses. BarcodeScanEngine calls its instance methods only around an open scan engine,
// and this machine has none (see the BarCodeReader stand-in), so they only say so.
package com.rscja.deviceapi;

public class b {

    private static final b instance = new b();

    private b() {
    }

    public static b a() {
        return instance;
    }

    public void b() {
        throw noEngine();
    }

    public void d() {
        throw noEngine();
    }

    public void e() {
        throw noEngine();
    }

    private static IllegalStateException noEngine() {
        return new IllegalStateException("No scan engine is open");
    }
}
