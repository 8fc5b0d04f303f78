package com.altatec.bluetooth.le;

import android.bluetooth.BluetoothDevice;

/**
 * One sighting of a device: its signal strength, its scan record and when it arrived.
 */
public class LeScanResult {
    private final int mRssi;
    private final LeScanRecord mLeScanRecord;
    private final long mTimestampNanos;

    public LeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        mRssi = rssi;
        mLeScanRecord = new LeScanRecord(device, scanRecord);
        mTimestampNanos = System.nanoTime();
    }

    public LeScanRecord getLeScanRecord() {
        return mLeScanRecord;
    }

    public int getRssi() {
        return mRssi;
    }

    public long getTimestampNanos() {
        return mTimestampNanos;
    }
}
