package com.fendatro.android.assetcontrol.interfaces;

/**
 * Receives each EPC the reader reports during an inventory, with its RSSI in dBm as text. It is
 * called on the reader's thread.
 */
public interface EpcListener {
    void onEpcListened(String epc, String rssi);
}
