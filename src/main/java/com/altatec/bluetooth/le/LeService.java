/*
 * Sightings from the scan callback are posted to the main thread, filtered by mScanService and
 * kept as LePeripheral entries keyed by device id, while a self-rescheduling check reports those
 * whose advertisements have lapsed. A connection moves through connect, onConnectionState,
 * onServices and onPipeReady; only after the notify descriptor write completes do callbacks hear
 * onAnkiVehicleConnected. Writes from any thread share one queue whose monitor guards the queue,
 * mWriteInFlight and each peripheral's gatt once connected, so a disconnect, a new write and a
 * waiting awaitWrites all see one consistent state. Each GATT completion except characteristic
 * writes is posted to the main thread; characteristic writes advance the queue directly on the
 * callback thread.
 */
package com.altatec.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The vehicles' Bluetooth LE service: scans for peripherals, connects to them, writes to them and
 * reports what happens to the registered callbacks on the main thread.
 */
public class LeService {
    private static final String TAG = "LeService";

    /** The lowest android.util.Log level logged. */
    public static int MIN_LEVEL = Log.DEBUG;

    public static final UUID UUID_ANKI_DRIVE_SERVICE = UUID.fromString("12f7f713-8faa-4ae6-8b11-43f641f93665");
    public static final UUID UUID_ANKI_DRIVE_NETWORK_SERVICE = UUID.fromString("7c4708f9-e98d-466f-80d4-195cdfcd272d");
    /**
     * AnkiVehicleFlasher sends its chunks to UUID_ANKI_TO_CAR; UUID_ANKI_TO_PHONE is the
     * characteristic onServices turns notifications on for.
     */
    public static final UUID UUID_ANKI_TO_CAR = UUID.fromString("72d9b1d9-b3e5-402f-804b-e1872a7b4140");
    public static final UUID UUID_ANKI_TO_PHONE = UUID.fromString("2677da06-9c5c-4891-bd95-a3676fbe7211");
    /**
     * The descriptor onServices writes with ENABLE_NOTIFICATION_VALUE; completion of that write is
     * what leads to onPipeReady.
     */
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Made lazily by getInstance under the class lock, so the process has one instance and one
     * state-change receiver.
     */
    private static LeService sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent because the flasher thread reads it through writeCharacteristic and awaitWrites
     * while the main thread adds to it; entries are only added, never removed.
     */
    private final Map<Long, LePeripheral> mPeripherals = new ConcurrentHashMap<>();
    /**
     * Ids already reported as disappeared; add returning false keeps a peripheral from being
     * reported twice before a new sighting removes it.
     */
    private final Set<Long> mDisappeared = new CopyOnWriteArraySet<>();
    private final Set<LeServiceCallback> mCallbacks = new CopyOnWriteArraySet<>();
    /**
     * Set on each enabling scan; a sighting without this service UUID, or any sighting while it is
     * null, is dropped.
     */
    private UUID mScanService;

    // Writes go out one at a time, each after the last one has completed.
    private final ArrayDeque<PendingWrite> mWriteQueue = new ArrayDeque<>();
    /**
     * The write whose completion is awaited, or null when the queue is idle; read and changed only
     * while holding mWriteQueue.
     */
    private PendingWrite mWriteInFlight;

    /**
     * The gatt is captured when queued, so a write goes to the connection that existed at that
     * moment.
     */
    private static class PendingWrite {
        final long deviceId;
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic characteristic;
        final byte[] value;

        PendingWrite(long deviceId, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            this.deviceId = deviceId;
            this.gatt = gatt;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    public static synchronized LeService getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the long-lived singleton and its receiver from holding
            // an activity.
            sInstance = new LeService(context.getApplicationContext());
        }
        return sInstance;
    }

    private LeService(Context context) {
        mContext = context;
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives ERROR, which matches neither branch; intermediate states
                // such as turning on or off are only logged.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                log(Log.INFO, "Bluetooth state %d", state);
                if (state == BluetoothAdapter.STATE_ON) {
                    for (LeServiceCallback callback : mCallbacks) {
                        callback.onBluetoothEnabled();
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    for (LeServiceCallback callback : mCallbacks) {
                        callback.onBluetoothDisabled();
                    }
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void registerCallback(LeServiceCallback callback) {
        mCallbacks.add(callback);
    }

    public void unregisterCallback(LeServiceCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Null for a device never sighted with the scan service.
     */
    public LePeripheral getPeripheral(long deviceId) {
        return mPeripherals.get(deviceId);
    }

    /* --------------------------------------------------------------------------------------------
    Scanning
    --------------------------------------------------------------------------------------------- */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Posting moves the sighting onto the main thread, where onSighting and the
            // disappearance check both run, so they never interleave.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSighting(new LeScanResult(device, rssi, scanRecord), device);
                }
            });
        }
    };

    private final Runnable mDisappearCheck = new Runnable() {
        @Override
        public void run() {
            // Expiration is recomputed on every pass, so a peripheral that stops advertising is
            // found within about two check periods.
            for (LePeripheral peripheral : mPeripherals.values()) {
                peripheral.updateAdvertisementExpiration();
                if (peripheral.isAdvertisementExpired() && mDisappeared.add(peripheral.getDeviceId())) {
                    log(Log.DEBUG, "disappeared %x", peripheral.getDeviceId());
                    for (LeServiceCallback callback : mCallbacks) {
                        callback.onPeripheralDisappeared(peripheral.getDeviceId());
                    }
                }
            }
            // The check reschedules itself until scanLeDevice removes it.
            mHandler.postDelayed(this, LePeripheral.DEFAULT_DISAPPEAR_TIMEOUT_MILLIS);
        }
    };

    public void scanLeDevice(UUID service, boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        log(Log.DEBUG, "scanLeDevice(%s, %b)", service, enable);
        // Removing first keeps repeated enabling calls from stacking two check loops, and stops
        // the loop when scanning is disabled.
        mHandler.removeCallbacks(mDisappearCheck);
        // Without an adapter neither scanning nor the check loop runs.
        if (adapter == null) {
            return;
        }
        if (enable) {
            mScanService = service;
            adapter.startLeScan(mLeScanCallback);
            mHandler.postDelayed(mDisappearCheck, LePeripheral.DEFAULT_DISAPPEAR_TIMEOUT_MILLIS);
        } else {
            adapter.stopLeScan(mLeScanCallback);
        }
    }

    private void onSighting(LeScanResult result, BluetoothDevice device) {
        if (mScanService == null || !result.getLeScanRecord().hasServiceUuid(mScanService)) {
            return;
        }
        long deviceId = LePeripheral.getDeviceId(device);
        // Cleared before the update so a peripheral seen again can later be reported as
        // disappeared once more.
        boolean reappeared = mDisappeared.remove(deviceId);
        LePeripheral peripheral = mPeripherals.get(deviceId);
        // A first sighting is reported only as discovered, with none of the update callbacks.
        if (peripheral == null) {
            peripheral = new LePeripheral(device, result);
            mPeripherals.put(deviceId, peripheral);
            log(Log.DEBUG, "discovered %x '%s'", deviceId, peripheral.getDeviceName());
            for (LeServiceCallback callback : mCallbacks) {
                callback.onPeripheralDiscovered(deviceId, peripheral.getFilteredRSSI(), peripheral.getDeviceName());
            }
            return;
        }
        // Name and proximity are taken before updateScanResult so the change it makes can be
        // detected.
        String oldName = peripheral.getDeviceName();
        boolean wasClose = peripheral.isClose();
        peripheral.updateScanResult(result);
        String name = peripheral.getDeviceName();
        int rssi = peripheral.getFilteredRSSI();
        log(Log.VERBOSE, "seen %x '%s' rssi %d%s", deviceId, name, rssi, reappeared ? " again" : "");
        // Each callback gets exactly one event: a name change wins over a proximity change, which
        // wins over a plain sighting. For example, a name going from null to a string while
        // proximity also changes yields only onPeripheralNameUpdated; a name becoming null is
        // never reported as a name change.
        for (LeServiceCallback callback : mCallbacks) {
            if (name != null && !name.equals(oldName)) {
                callback.onPeripheralNameUpdated(deviceId, rssi, name);
            } else if (wasClose != peripheral.isClose()) {
                callback.onPeripheralProximityUpdated(deviceId, rssi, wasClose, peripheral.isClose());
            } else {
                callback.onPeripheralAdvertisementSeen(deviceId, rssi, name);
            }
        }
    }

    /* --------------------------------------------------------------------------------------------
    Connections
    --------------------------------------------------------------------------------------------- */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionState(gatt, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServices(gatt);
                }
            });
        }

        // Any descriptor write completion counts; onServices is the only place this class writes a
        // descriptor.
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPipeReady(gatt);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Run on the callback thread under the queue lock rather than posted, so the queue
            // advances even while the main thread is busy; the write's status is not looked at.
            synchronized (mWriteQueue) {
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final long deviceId = LePeripheral.getDeviceId(gatt.getDevice());
            final UUID uuid = characteristic.getUuid();
            // Copied on the callback thread so the posted runnable delivers this notification's
            // bytes, not what the characteristic holds later.
            final byte[] value = characteristic.getValue().clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (LeServiceCallback callback : mCallbacks) {
                        callback.onDataAvailable(deviceId, uuid, value);
                    }
                }
            });
        }
    };

    /**
     * False for an id never sighted or when connectGatt yields no gatt; the outcome arrives later
     * through onConnectionState.
     */
    public boolean connect(long deviceId) {
        LePeripheral peripheral = mPeripherals.get(deviceId);
        if (peripheral == null) {
            log(Log.WARN, "connect: unknown peripheral %x", deviceId);
            return false;
        }
        log(Log.DEBUG, "connect %x", deviceId);
        // Recorded as connecting before the call, since callbacks for the new gatt are posted to
        // the main thread and cannot run ahead of it.
        peripheral.setConnectionState(BluetoothProfile.STATE_CONNECTING);
        peripheral.setBluetoothGatt(peripheral.getDevice().connectGatt(mContext, false, mGattCallback));
        return peripheral.getBluetoothGatt() != null;
    }

    public void disconnect(long deviceId) {
        LePeripheral peripheral = mPeripherals.get(deviceId);
        if (peripheral != null && peripheral.getBluetoothGatt() != null) {
            log(Log.DEBUG, "disconnect %x", deviceId);
            peripheral.getBluetoothGatt().disconnect();
        }
    }

    private void onConnectionState(BluetoothGatt gatt, int newState) {
        long deviceId = LePeripheral.getDeviceId(gatt.getDevice());
        LePeripheral peripheral = mPeripherals.get(deviceId);
        log(Log.DEBUG, "connection state of %x: %d", deviceId, newState);
        // A connection for a peripheral this service does not track is closed at once.
        if (peripheral == null) {
            gatt.close();
            return;
        }
        peripheral.setConnectionState(newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Connection alone is not reported; discovery continues in onServices.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // On disconnect the gatt is closed and cleared under the lock, so writeCharacteristic
            // refuses new writes and awaitWrites returns false for this peripheral.
            gatt.close();
            synchronized (mWriteQueue) {
                peripheral.setBluetoothGatt(null);
                for (Iterator<PendingWrite> it = mWriteQueue.iterator(); it.hasNext(); ) {
                    if (it.next().deviceId == deviceId) {
                        it.remove();
                    }
                }
                // Its completion is no longer awaited, so writeNext frees the slot and starts the
                // next queued write for another peripheral.
                if (mWriteInFlight != null && mWriteInFlight.deviceId == deviceId) {
                    writeNext();
                }
                // Wakes any awaitWrites caller, which now finds no pending writes for the
                // peripheral and no gatt.
                mWriteQueue.notifyAll();
            }
            for (LeServiceCallback callback : mCallbacks) {
                callback.onGattDisconnected(deviceId);
            }
        }
    }

    private void onServices(BluetoothGatt gatt) {
        LePeripheral peripheral = mPeripherals.get(LePeripheral.getDeviceId(gatt.getDevice()));
        // A callback from an earlier connection's gatt, or for an unknown device, is ignored.
        if (peripheral == null || peripheral.getBluetoothGatt() != gatt) {
            return;
        }
        peripheral.onServicesDiscovered(gatt.getServices());
        BluetoothGattCharacteristic toPhone = peripheral.getBluetoothGattCharacteristicByUUID(UUID_ANKI_TO_PHONE);
        BluetoothGattDescriptor config = toPhone != null ? toPhone.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG) : null;
        // Without the notifying characteristic and its descriptor the connection stays up but
        // onAnkiVehicleConnected is never sent.
        if (config == null) {
            log(Log.WARN, "%x has no notifying characteristic", peripheral.getDeviceId());
            return;
        }
        // Both the local notification switch and the descriptor write on the peripheral are needed
        // before notifications reach onCharacteristicChanged.
        gatt.setCharacteristicNotification(toPhone, true);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(config);
    }

    private void onPipeReady(BluetoothGatt gatt) {
        long deviceId = LePeripheral.getDeviceId(gatt.getDevice());
        LePeripheral peripheral = mPeripherals.get(deviceId);
        if (peripheral == null || peripheral.getBluetoothGatt() != gatt) {
            return;
        }
        peripheral.onAnkiVehiclePipeReady();
        peripheral.onAnkiVehicleFullyConnected();
        log(Log.DEBUG, "connected %x", deviceId);
        for (LeServiceCallback callback : mCallbacks) {
            callback.onAnkiVehicleConnected(deviceId);
        }
    }

    /* --------------------------------------------------------------------------------------------
    Writes
    --------------------------------------------------------------------------------------------- */
    /**
     * Queues a write to a characteristic of a connected peripheral; false where the peripheral is
     * unknown, not connected or lacks the characteristic.
     */
    public boolean writeCharacteristic(long deviceId, UUID uuid, byte[] value) {
        // Checking the gatt and enqueuing under one lock keeps a disconnect from slipping between
        // them and leaving a write for a cleared connection.
        synchronized (mWriteQueue) {
            LePeripheral peripheral = mPeripherals.get(deviceId);
            BluetoothGattCharacteristic characteristic =
                    peripheral != null ? peripheral.getBluetoothGattCharacteristicByUUID(uuid) : null;
            if (characteristic == null || peripheral.getBluetoothGatt() == null) {
                log(Log.WARN, "cannot write %s to %x", uuid, deviceId);
                return false;
            }
            mWriteQueue.add(new PendingWrite(deviceId, peripheral.getBluetoothGatt(), characteristic, value));
            // A write joins the queue only while another is in flight; that write's completion
            // sends it later.
            if (mWriteInFlight == null) {
                writeNext();
            }
            return true;
        }
    }

    // Called with mWriteQueue held: the last write has completed, so the next one goes out.
    private void writeNext() {
        // Cleared first because this runs both after a completion and from an idle queue.
        mWriteInFlight = null;
        PendingWrite write;
        // A write the gatt refuses is logged and dropped, and the loop tries the next at once, so
        // the queue never stalls on a refusal.
        while (mWriteInFlight == null && (write = mWriteQueue.poll()) != null) {
            mWriteInFlight = write;
            write.characteristic.setValue(write.value);
            if (!write.gatt.writeCharacteristic(write.characteristic) && mWriteInFlight == write) {
                log(Log.WARN, "write to %x failed", write.deviceId);
                mWriteInFlight = null;
            }
        }
        // Every change to the queue wakes awaitWrites waiters so they recheck isWriting.
        mWriteQueue.notifyAll();
    }

    /**
     * Waits until every write queued for the peripheral has completed; false where it is no longer
     * connected.
     */
    boolean awaitWrites(long deviceId) throws InterruptedException {
        synchronized (mWriteQueue) {
            // Rechecked after each wake, since notifyAll wakes waiters for every peripheral.
            while (isWriting(deviceId)) {
                mWriteQueue.wait();
            }
            // The result is the connection state once writes drain: a disconnect while waiting
            // drops the queued chunks, ends the wait and returns false, which the flasher reports
            // as ERROR_DISCONNECT.
            LePeripheral peripheral = mPeripherals.get(deviceId);
            return peripheral != null && peripheral.getBluetoothGatt() != null;
        }
    }

    /**
     * Callers hold mWriteQueue; a write counts whether it is in flight or still queued.
     */
    private boolean isWriting(long deviceId) {
        if (mWriteInFlight != null && mWriteInFlight.deviceId == deviceId) {
            return true;
        }
        for (PendingWrite write : mWriteQueue) {
            if (write.deviceId == deviceId) {
                return true;
            }
        }
        return false;
    }

    private static void log(int level, String format, Object... args) {
        // Log levels rise from VERBOSE to ERROR, so with MIN_LEVEL at DEBUG the per-sighting
        // VERBOSE lines are dropped, and formatting is skipped for them.
        if (level >= MIN_LEVEL) {
            Log.println(level, TAG, String.format(format, args));
        }
    }
}
