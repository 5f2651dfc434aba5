package com.fendatro.android.assetcontrol.managers;

/**
 * Bluetooth side of reader connections. Application.BLUETOOTH_MANAGER is declared with this type;
 * no code uses a member of it.
 */
public class BluetoothManager {
}
