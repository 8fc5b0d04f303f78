/*
 * One method per event LeService reports; LeService discards the boolean each method returns.
 */
package com.altatec.bluetooth.le;

import java.util.UUID;

/**
 * What LeService reports, on the main thread, to each registered callback.
 */
public interface LeServiceCallback {
    boolean onBluetoothDisabled();
    boolean onBluetoothEnabled();
    boolean onPeripheralDiscovered(long deviceId, int rssi, String name);
    boolean onPeripheralNameUpdated(long deviceId, int rssi, String name);
    boolean onPeripheralDisappeared(long deviceId);
    /**
     * wasClose and isClose are the proximity before and after one sighting, and always differ.
     */
    boolean onPeripheralProximityUpdated(long deviceId, int rssi, boolean wasClose, boolean isClose);
    /**
     * Sent when a sighting changed neither the name nor proximity.
     */
    boolean onPeripheralAdvertisementSeen(long deviceId, int rssi, String name);
    boolean onGattDisconnected(long deviceId);
    boolean onAnkiVehicleConnected(long deviceId);
    boolean onDataAvailable(long deviceId, UUID characteristic, byte[] data);
}
