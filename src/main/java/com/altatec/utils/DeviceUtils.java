package com.altatec.utils;

import android.bluetooth.BluetoothAdapter;

/**
 * Facts about the device.
 */
public final class DeviceUtils {
    /**
     * The name the device shows over Bluetooth, or "" where there is no Bluetooth adapter.
     */
    public static String getBluetoothDeviceName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getName returns null while the adapter can't report it.
        String name = adapter != null ? adapter.getName() : null;
        return name != null ? name : "";
    }
}
