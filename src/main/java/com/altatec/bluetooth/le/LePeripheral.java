/*
 * Tracks one Bluetooth LE peripheral found by scanning. Each new scan result replaces the stored
 * one, adds one sample to a smoothed RSSI, re-checks closeness with hysteresis and refreshes
 * whether the advertisement has gone stale. Connection callbacks (setConnectionState,
 * setBluetoothGatt, onServicesDiscovered and the vehicle readiness callbacks) set flags that the
 * readiness queries check in layers. A disconnect clears the discovered services, the cached
 * characteristics and the readiness flags. Characteristic lookups search the discovered services
 * once per UUID and cache what they find.
 */
package com.altatec.bluetooth.le;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LePeripheral {

    /**
     * While disconnected, the peripheral counts as expired after this long without a new
     * advertisement; the millis constant below is the same 5 seconds converted.
     */
    public static final long DEFAULT_DISAPPEAR_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5L);
    
    public static final long DEFAULT_DISAPPEAR_TIMEOUT_MILLIS =
            TimeUnit.NANOSECONDS.toMillis(DEFAULT_DISAPPEAR_TIMEOUT_NANOS);
    
    private enum Proximity {
        UNKNOWN,
        CLOSE
    }
    
    /**
     * Width in dBm of the band below the close threshold: with -56 and 4, a close peripheral stays
     * close until its filtered RSSI drops below -60.
     */
    private static final int DEFAULT_CLOSE_HYSTERESIS = 4;
    
    private static final int DEFAULT_CLOSE_RSSI = -56;
    
    /**
     * Fixed step in dBm that the filtered RSSI moves toward each new sample.
     */
    private static final float MEDIAN_FILTER_LEARNING_RATE = 3;
    
    /**
     * Floor for the filtered RSSI; anything lower is raised to -80.
     */
    private static final float MEDIAN_FILTER_CUTOFF = -80;
    
    private static final float DEFAULT_MEDIAN_RSSI = -56;
    
    private final long mDeviceId;
    
    /**
     * Zero means not yet known; it is set at most once, from an 8-byte manufacturer data field.
     */
    private long mAnkiVehicleUniqueId;
    
    private final BluetoothDevice mDevice;
    
    private LeScanResult mScanResult;
    
    private int mConnectionState;
    
    private boolean mServicesDiscovered;
    
    private boolean mAnkiVehiclePipeReady;
    private boolean mAnkiVehicleFullyConnected;
    private boolean mAnkiVehicleBootFlashUpdated;
    
    /**
     * Starts at -56 and moves in steps of 3, clamped at -80, so it always holds a whole number.
     */
    private float mMedianRSSI;
    
    /**
     * Stays null until the filtered RSSI first rises above the close threshold; isClose treats
     * null the same as UNKNOWN.
     */
    private Proximity mProximity;
    
    private boolean mAdvertisementExpired;
    
    /**
     * Filled lazily by getBluetoothGattCharacteristicByUUID and cleared on disconnect or when the
     * GATT is set to null.
     */
    private HashMap<UUID, BluetoothGattCharacteristic> mUuidToCharacteristic;
    private List<BluetoothGattService> mGattServices;
    
    private BluetoothGatt mGatt;
    
    public LePeripheral(BluetoothDevice device, LeScanResult scanResult) {
        mDevice = device;
        mUuidToCharacteristic = new HashMap<UUID, BluetoothGattCharacteristic>();
        mGattServices = new ArrayList<BluetoothGattService>();
        mMedianRSSI = DEFAULT_MEDIAN_RSSI;
        mDeviceId = getDeviceId(device);
        mAnkiVehicleUniqueId = 0L;
        // This runs before mConnectionState is assigned, but the field's default 0 equals
        // STATE_DISCONNECTED, so the expiration check still uses the scan timestamp.
        updateScanResult(scanResult);
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public void updateScanResult(LeScanResult scanResult) {
        mScanResult = scanResult;
        // The id is read only from an advertisement carrying the drive service UUID and only while
        // it is still zero, so later scans never overwrite it.
        if (mAnkiVehicleUniqueId == 0L && scanResult.getLeScanRecord().hasAnkiDriveServiceUuid()) {
            byte[] data = scanResult.getLeScanRecord().getManufacturerSpecificData();
            if (data != null && data.length == 8) {
                long uniqueId = 0L;
                for (int i = 0; i < data.length && i < 8; ++i) {
                    byte b = data[i];
                    // Bytes are folded big-endian: data 01 02 03 04 05 06 07 08 gives
                    // 0x0102030405060708, and a first byte of 0x80 or more makes the long
                    // negative.
                    uniqueId = (uniqueId << 8) + (0xFF & b);
                }
                mAnkiVehicleUniqueId = uniqueId;
            }
        }
        
        // Proximity reads the filtered value, so the filter must be updated first; expiration then
        // uses the new result's timestamp.
        readRSSI(getLeScanResult().getRssi());
        updateProximity(DEFAULT_CLOSE_RSSI, DEFAULT_CLOSE_HYSTERESIS);
        updateAdvertisementExpiration();
    }
    
    public static long getDeviceId(BluetoothDevice device) {
        // Each colon-separated hex pair becomes one byte, so "AA:BB:CC:DD:EE:FF" yields
        // 0xAABBCCDDEEFF in the low 48 bits; Integer.decode throws NumberFormatException on a pair
        // that is not hex.
        String[] bytesToParse = device.getAddress().split(":");
        byte[] bytesInAddress = new byte[bytesToParse.length];
        for (int i = 0; i < bytesToParse.length; ++i) {
            bytesInAddress[i] = Integer.decode("0x" + bytesToParse[i]).byteValue();
        }

        long uniqueId = 0L;
        for (int i = 0; i < bytesInAddress.length && i < 8; ++i) {
            byte b = bytesInAddress[i];
            uniqueId = (uniqueId << 8) + (0xFF & b);
        }
        
        return uniqueId;
    }
    
    public long getDeviceId() {
        return mDeviceId;
    }
    
    public long getAnkiVehicleUniqueId() {
        return mAnkiVehicleUniqueId;
    }
    
    public BluetoothDevice getDevice() {
        return mDevice;
    }
    
    public int getFilteredRSSI() {
        return (int)mMedianRSSI;
    }
    
    private void readRSSI(int rssi) {
        // Simple median filtering against noise and outlier values from RSSI
        float delta = rssi - mMedianRSSI;
        // Only the sign of the difference counts. A sample of -70 against a filtered -56 moves it
        // to -59, however far off the sample is, so one outlier shifts it by at most 3. An equal
        // sample leaves it unchanged.
        mMedianRSSI += MEDIAN_FILTER_LEARNING_RATE * Math.signum(delta);
        mMedianRSSI = (mMedianRSSI < MEDIAN_FILTER_CUTOFF) ? MEDIAN_FILTER_CUTOFF : mMedianRSSI;
    }
    
    public boolean isClose() {
        return mProximity == Proximity.CLOSE;
    }
    
    public void updateProximity(int closeRSSI, int closeHysteresis) {
        int rssi = getFilteredRSSI();
        // The state becomes CLOSE only above closeRSSI and leaves only below closeRSSI minus
        // closeHysteresis; in between it keeps its current state, so readings near the threshold
        // do not make it flip back and forth.
        if (mProximity != Proximity.CLOSE && rssi > closeRSSI) {
            mProximity = Proximity.CLOSE;
        } else if (mProximity == Proximity.CLOSE && rssi < (closeRSSI - closeHysteresis)) {
            mProximity = Proximity.UNKNOWN;
        }
    }
    
    public LeScanResult getLeScanResult() {
        return mScanResult;
    }
    
    public boolean isAdvertisementExpired() {
        return mAdvertisementExpired;
    }
    
    public void updateAdvertisementExpiration() {
        // Any state other than disconnected, including connecting, counts as not expired.
        if (getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
            // we're talking to the peripheral, so consider it not expired
            mAdvertisementExpired = false;
        } else {
            long timeSinceLastAdvertisement = System.nanoTime() - getLeScanResult().getTimestampNanos();
            // The gap is measured against System.nanoTime; a gap of more than 5 seconds since the
            // last advertisement marks it expired.
            if (timeSinceLastAdvertisement > DEFAULT_DISAPPEAR_TIMEOUT_NANOS) {
                mAdvertisementExpired = true;
            } else {
                mAdvertisementExpired = false;
            }
        }
    }
    
    public boolean isAnkiVehicle() {
        return mScanResult.getLeScanRecord().hasAnkiDriveServiceUuid();
    }
    
    public boolean isAnkiPlayer() {
        return mScanResult.getLeScanRecord().hasAnkiNetworkDriveServiceUuid();
    }
    
    public boolean isFullyConnected() {
        // Needs both the connected state and a finished service discovery; the discovery flag is
        // reset on disconnect.
        return getConnectionState() == BluetoothProfile.STATE_CONNECTED && mServicesDiscovered;
    }
    
    public boolean connectedPipeReady() {
        // Readiness is checked in layers: connected, services discovered, the pipe-ready callback,
        // then both message characteristics present; canSendMessages also needs the
        // fully-connected callback.
        return isAnkiVehicle()
                && isFullyConnected()
                && mAnkiVehiclePipeReady
                && getBluetoothGattCharacteristicByUUID(LeService.UUID_ANKI_TO_CAR) != null
                && getBluetoothGattCharacteristicByUUID(LeService.UUID_ANKI_TO_PHONE) != null;
    }
    
    public boolean canSendMessages() {
        return connectedPipeReady() && mAnkiVehicleFullyConnected;
    }
    
    public boolean isBootloader() {
        // Once the boot flash callback has fired, the peripheral stops reporting bootloader even
        // if its advertisements still match; disconnecting does not reset this flag.
        return !mAnkiVehicleBootFlashUpdated && mScanResult.getLeScanRecord().isAnkiVehicleBootloaderAdvertisement();
    }
    
    public String getDeviceAddress() {
        return mDevice.getAddress();
    }
    
    public String getDeviceName() {
        String deviceName = getLeScanResult().getLeScanRecord().getDeviceName();
        // Falls back to the system device name when the advertised name is null or empty; the
        // result can still be null.
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = getDevice().getName();
        }
        return deviceName;
    }
    
    public BluetoothGatt getBluetoothGatt() {
        return mGatt;
    }
    
    public void setBluetoothGatt(BluetoothGatt gatt) {
        mGatt = gatt;
        // Clearing here stops characteristics from a released GATT being returned;
        // mServicesDiscovered is left as it was.
        if (gatt == null) {
            // clean up all our gattness
            mUuidToCharacteristic.clear();
            mGattServices.clear();
        }
    }
    
    public void onServicesDiscovered(List<BluetoothGattService> gattServices) {
        // Replaces any earlier services; a null list still marks discovery as done, with no
        // services.
        mGattServices.clear();
        if (gattServices != null) {
            mGattServices.addAll(gattServices);
        }
        mServicesDiscovered = true;
    }
    
    public void onAnkiVehiclePipeReady() {
        mAnkiVehiclePipeReady = true;
    }
    
    public void onAnkiVehicleFullyConnected() {
        mAnkiVehicleFullyConnected = true;
    }
    
    public void onAnkiVehicleBootFlashUpdated() {
        mAnkiVehicleBootFlashUpdated = true;
    }
    
    public BluetoothGattCharacteristic getBluetoothGattCharacteristicByUUID(UUID uuid) {
        BluetoothGattCharacteristic gattCharacteristic = null;
        // Returns null until fully connected. On a cache miss the first service holding the UUID
        // wins and is cached, while a UUID that is not found is not cached, so each later call
        // searches again.
        if (!isFullyConnected()) {
            gattCharacteristic = null;
        } else {
            gattCharacteristic = mUuidToCharacteristic.get(uuid);
            if (gattCharacteristic == null) {
                BluetoothGatt gatt = getBluetoothGatt();
                if (gatt != null) {
                    // find the characteristic
                    for (BluetoothGattService service : mGattServices) {
                        gattCharacteristic = service.getCharacteristic(uuid);
                        if (gattCharacteristic != null) {
                            mUuidToCharacteristic.put(uuid, gattCharacteristic);
                            break;
                        }
                    }
                }
            }
        }
        
        return gattCharacteristic;
    }
    
    public BluetoothGattService getBluetoothGattService(UUID uuid) {
        BluetoothGattService gattService = null;
        // A linear search with no connection check; returns null when nothing matches, including
        // before discovery.
        for (BluetoothGattService service : mGattServices) {
            if (service.getUuid().equals(uuid)) {
                gattService = service;
                break;
            }
        }
        return gattService;
    }
    
    public List<BluetoothGattService> getBluetoothGattServices() {
        // Returns a new list, empty unless discovery has finished and a GATT is set, so callers
        // cannot change the internal list.
        List<BluetoothGattService> gattServices = new ArrayList<>();
        BluetoothGatt gatt = getBluetoothGatt();
        if (mServicesDiscovered && gatt != null) {
            gattServices.addAll(mGattServices);
        }
        
        return gattServices;
    }
    
    public int getConnectionState() {
        return mConnectionState;
    }
    
    public void setConnectionState(int connectionState) {
        mConnectionState = connectionState;
        switch (connectionState) {
        // Only a disconnect clears state; the vehicle id and the boot flash flag survive it.
        case BluetoothProfile.STATE_DISCONNECTED:
            mUuidToCharacteristic.clear();
            mGattServices.clear();
            mServicesDiscovered = false;
            mAnkiVehiclePipeReady = false;
            mAnkiVehicleFullyConnected = false;
            break;
        default:
            // Do nothing
        }
        // Recomputed on every change, so a disconnect at once re-checks how old the last
        // advertisement is.
        updateAdvertisementExpiration();
    }
}
