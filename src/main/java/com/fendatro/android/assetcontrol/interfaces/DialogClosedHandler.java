/*
 * Single-method callback, onDialogClosed, taking no arguments and returning nothing.
 */
package com.fendatro.android.assetcontrol.interfaces;

public interface DialogClosedHandler {
    void onDialogClosed();
}
