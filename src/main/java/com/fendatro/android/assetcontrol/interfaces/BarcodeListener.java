/*
 * Callback that receives each scanned barcode text with its type code.
 */
package com.fendatro.android.assetcontrol.interfaces;

/**
 * Receives scanned barcodes.
 */
public interface BarcodeListener {
    void onBarcodeListened(String barcode, int type);
}
