package com.fendatro.android.assetcontrol.interfaces;

/**
 * Receives presses and releases of the reader's trigger.
 */
public interface TriggerListener {
    void onTriggerPressed();

    void onTriggerReleased();
}
