package com.mividex.driver.serial;

import android.bluetooth.BluetoothAdapter;

public class BluetoothConnector {
    /**
     * The phone's adapter, null on a phone with none.
     */
    public static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
}
