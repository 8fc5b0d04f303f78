/*
 * Relays Bluetooth LE events from LeService to native methods, and passes native requests to scan,
 * connect, disconnect, send data and flash firmware back to LeService. LeService reports
 * peripherals by device id, while the native side uses vehicle unique ids, so every event and
 * request is translated through a lookup that also fills a vehicle-to-device map. onCreate must
 * run before any call that uses mLeService, and events arrive only between onResume and onPause,
 * when the callback is registered. The discovered and disappeared sets, the name map, the scanning
 * flags and the active flasher count are shared between the event callbacks and the public
 * methods, and flashing pauses scanning until every flasher has completed.
 */
package com.altatec;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.altatec.bluetooth.le.AnkiVehicleFlasher;
import com.altatec.bluetooth.le.LePeripheral;
import com.altatec.bluetooth.le.LeService;
import com.altatec.bluetooth.le.LeServiceCallback;
import com.altatec.bluetooth.le.StringUtils;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Each AnkiVehicleFlasher created in flashVehicle gets this object as its listener, so flash
 * progress and completion come back here.
 */
public class VehicleController implements AnkiVehicleFlasher.FlashListener {

    private static final String TAG = "dasJava";

    /**
     * Set only through the constructor flag and read by logv.
     */
    private boolean DBG = false;
    private final Handler mHandler;
    private LeService mLeService;
    /**
     * Scanning state: startDiscoveringVehicles sets running, pauseBLEScanning moves running to
     * paused, resumeBLEScanning moves paused back to running, and stopDiscoveringVehicles clears
     * both, so resume does nothing after a stop.
     */
    private boolean mScanning;
    private boolean mScanningPaused;

    /**
     * Filled only as a side effect of getAnkiVehicleUniqueIdFromDeviceId, so connect, disconnect,
     * sendMessage and flashVehicle can reach a vehicle only after some event for it has been
     * received.
     */
    private ConcurrentHashMap<Long, Long> mAnkiVehicleUniqueIdToDeviceId = new ConcurrentHashMap<>();

    private CopyOnWriteArraySet<Long> mDiscoveredVehicles = new CopyOnWriteArraySet<>();
    /**
     * A vehicle in this set has its next advertisement, name update or proximity event reported as
     * a fresh discovery rather than as an update.
     */
    private CopyOnWriteArraySet<Long> mDisappearedVehicles = new CopyOnWriteArraySet<>();
    /**
     * Last usable name per vehicle; the proximity callback uses it to announce a rediscovered
     * vehicle, since that event carries no name.
     */
    private ConcurrentHashMap<Long, String> mAnkiVehicleUniqueIdToName = new ConcurrentHashMap<>();

    /**
     * Flashers started but not yet completed; scanning is resumed only once this returns to 0.
     */
    private int mActiveFlashers = 0;

    private final Activity mActivity;

    /* --------------------------------------------------------------------------------------------
    Constructor
    --------------------------------------------------------------------------------------------- */
    public VehicleController(Activity activity, boolean ENABLE_VERBOSE_LOGGING) {
        mActivity = activity;
        // new Handler() binds to the looper of the constructing thread; flashVehicle posts its
        // error report there.
        mHandler = new Handler();

        if (ENABLE_VERBOSE_LOGGING) {
            // MIN_LEVEL is static, so this raises LeService verbosity for every user of LeService,
            // not just this controller.
            LeService.MIN_LEVEL = Log.VERBOSE; // make LeService more verbose > debug
            DBG = true;
        }
    }

    /* --------------------------------------------------------------------------------------------
    Callbacks to handle events from the LeService "through" this controller
    --------------------------------------------------------------------------------------------- */
    private final LeServiceCallback mLeServiceCallback = new LeServiceCallback() {
        @Override
        public boolean onBluetoothDisabled() {
            NativeOnBluetoothDisabled(); // TODO: Is this in the right order?
            // Turning Bluetooth off reports each discovered vehicle as disappeared and marks it,
            // so its next sighting is announced as a new discovery.
            sendVehicleDisappearedCallbacks(); // TODO: is this in the right order? Seems like vehicle disappearance is linked to BLE disappearance
            return false;
        }

        @Override
        public boolean onBluetoothEnabled() {
            NativeOnBluetoothEnabled();
            return false;
        }

        @Override
        public boolean onPeripheralDiscovered(long deviceId, int rssi, String name) {
            logv("onPeripheralDiscovered(%x, %d, %s)", deviceId, rssi, name);
            long vehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
            // Names that are null or shorter than 2 characters are ignored entirely, with nothing
            // stored and nothing reported.
            if (vehicleUniqueId != 0 && name != null && name.length() >= 2) {
                mAnkiVehicleUniqueIdToName.put(vehicleUniqueId, name);
                mDiscoveredVehicles.add(vehicleUniqueId);
                mDisappearedVehicles.remove(vehicleUniqueId);
                // The name is sent as its bytes in the platform default charset.
                NativeOnVehicleConnectionDiscovered(vehicleUniqueId, rssi, name.getBytes());
            }
            return false;
        }

        @Override
        public boolean onPeripheralNameUpdated(long deviceId, int rssi, String name) {
            logv("onPeripheralNameUpdated(%x, %d, %s)", deviceId, rssi, name);
            long vehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
            if (vehicleUniqueId != 0 && name != null && name.length() >= 2) {
                mAnkiVehicleUniqueIdToName.put(vehicleUniqueId, name);
                // remove returns true only when the vehicle had been marked disappeared; it is
                // then announced again as discovered instead of updated.
                if (mDisappearedVehicles.remove(vehicleUniqueId)) {
                    mDiscoveredVehicles.add(vehicleUniqueId);
                    NativeOnVehicleConnectionDiscovered(vehicleUniqueId, rssi, name.getBytes());
                } else {
                    NativeOnAdvertisementUpdated(vehicleUniqueId, rssi, name.getBytes());
                }
            }
            return false;
        }

        @Override
        public boolean onPeripheralDisappeared(long deviceId) {
            logv("onPeripheralDisappeared(%x)", deviceId);
            long vehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
            if (vehicleUniqueId != 0) {
                mDisappearedVehicles.add(vehicleUniqueId);
                mDiscoveredVehicles.remove(vehicleUniqueId);
                NativeOnVehicleConnectionDisappeared(vehicleUniqueId);
            }
            return false;
        }

        @Override
        public boolean onPeripheralProximityUpdated(long deviceId, int rssi, boolean wasClose, boolean isClose) {
            logv("onPeripheralProximityUpdated(%x, %d, %b, %b)", deviceId, rssi, wasClose, isClose);
            long vehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
            // Reports when the vehicle is close or when closeness changed. Example: wasClose true
            // and isClose false passes, since it moved away; wasClose false and isClose false is
            // skipped.
            if (vehicleUniqueId != 0 && (isClose || isClose != wasClose)) {
                if (mDisappearedVehicles.remove(vehicleUniqueId)) {
                    String name = mAnkiVehicleUniqueIdToName.get(vehicleUniqueId);
                    // The vehicle is announced only when a usable name was stored earlier.
                    if (name != null && name.length() >= 2) {
                        mDiscoveredVehicles.add(vehicleUniqueId);
                        NativeOnVehicleConnectionDiscovered(vehicleUniqueId, rssi, name.getBytes());
                    }
                } else {
                    NativeOnProximityChanged(vehicleUniqueId, rssi, isClose);
                }
                // TODO onProximityChanged shouldn't be called here?
            }
            return false;
        }

        @Override
        public boolean onPeripheralAdvertisementSeen(long deviceId, int rssi, String name) {
            logv("onPeripheralAdvertisementSeen(%x, %d, %s)", deviceId, rssi, name);
            long vehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
            if (vehicleUniqueId != 0 && name != null && name.length() >= 2) {
                mAnkiVehicleUniqueIdToName.put(vehicleUniqueId, name);
                if (mDisappearedVehicles.remove(vehicleUniqueId)) {
                    mDiscoveredVehicles.add(vehicleUniqueId);
                    NativeOnVehicleConnectionDiscovered(vehicleUniqueId, rssi, name.getBytes());
                } else {
                    NativeOnAdvertisementUpdated(vehicleUniqueId, rssi, name.getBytes());
                }
            }
            return false;
        }

        @Override
        public boolean onGattDisconnected(long deviceId) {
            logv("onGattDisconnected(%x)", deviceId);
            long vehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
            if (vehicleUniqueId != 0) {
                NativeOnDisconnected(vehicleUniqueId);
            }
            return false;
        }

        @Override
        public boolean onAnkiVehicleConnected(long deviceId) {
            logv("onAnkiVehicleConnected(%x)", deviceId);
            long vehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
            if (vehicleUniqueId != 0) {
                NativeOnConnected(vehicleUniqueId);
            }
            return false;
        }

        @Override
        public boolean onDataAvailable(long deviceId, UUID characteristicUuid, byte[] data) {
            // forwards car -> phone characteristic data
            long vehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
            // Only data from the car-to-phone characteristic is forwarded; data from any other
            // characteristic is dropped.
            if (vehicleUniqueId != 0 && LeService.UUID_ANKI_TO_PHONE.equals(characteristicUuid)) {
                NativeOnUpdateValueForToPhoneCharacteristic(vehicleUniqueId, data);
            }
            return false;
        }
    };

    /* --------------------------------------------------------------------------------------------
    Callbacks from AnkiVehicleFlasher. Called on flashing progress and when flashing of a vehicle is completed
    --------------------------------------------------------------------------------------------- */
    @Override
    public boolean onAnkiVehicleFlashProgress(long deviceId, int firmwareVersion, float progress) {
        logv("onAnkiVehicleFlashProgress(%x, 0x%x, %f)", deviceId, firmwareVersion, progress);
        long vehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
        if (vehicleUniqueId != 0) {
            // The firmware version is narrowed to short, keeping only the low 16 bits: 0x12345
            // becomes 0x2345.
            NativeOnVehicleFlashProgress(vehicleUniqueId, (short) firmwareVersion, progress);
        }
        return false;
    }

    @Override
    public boolean onAnkiVehicleFlashCompleted(long deviceId, int firmwareVersion, int status) {
        logv("onAnkiVehicleFlashCompleted(%x, 0x%x, %d)", deviceId, firmwareVersion, status);
        long vehicleUniqueId = getAnkiVehicleUniqueIdFromDeviceId(deviceId);
        if (vehicleUniqueId != 0) {
            NativeOnVehicleFlashCompleted(vehicleUniqueId, (short) firmwareVersion, status);
        }

        // Decremented even when the vehicle id is unknown, balancing the increment in
        // flashVehicle; scanning restarts only if it was paused and this reaches 0.
        --mActiveFlashers;
        resumeBLEScanning();

        return false;
    }

    // Looks up the vehicle id of a peripheral and remembers its device id; 0 if unknown
    private long getAnkiVehicleUniqueIdFromDeviceId(long deviceId) {
        // Returns 0 when LeService has no peripheral for the id or the peripheral reports 0;
        // callers treat 0 as "not a vehicle" and skip the event.
        LePeripheral p = mLeService.getPeripheral(deviceId);
        if (p == null) {
            return 0;
        } else {
            final long key = p.getAnkiVehicleUniqueId();
            if (key != 0) {
                mAnkiVehicleUniqueIdToDeviceId.put(key, deviceId);
            }
            return key;
        }
    }

    /**
     * Returns 0 when the vehicle has not been seen; connect, disconnect and sendMessage pass that
     * 0 on to LeService unchecked, and only flashVehicle tests it.
     */
    private long getDeviceIdFromAnkiVehicleUniqueId(long ankiVehicleUniqueId) {
        Long deviceId = 0L;
        if (mAnkiVehicleUniqueIdToDeviceId.containsKey(ankiVehicleUniqueId)) {
            deviceId = mAnkiVehicleUniqueIdToDeviceId.get(ankiVehicleUniqueId);
        }
        return deviceId;
    }

    /* --------------------------------------------------------------------------------------------
    External Public API methods
    --------------------------------------------------------------------------------------------- */
    public void startDiscoveringVehicles() {
        logv("startDiscoveringVehicles(). mScanning = %b", mScanning);
        if (!mScanning) {
            // Scanning is filtered to the drive service UUID.
            mLeService.scanLeDevice(LeService.UUID_ANKI_DRIVE_SERVICE, true);
            mScanning = true;
            mScanningPaused = false;
        }
    }

    public void pauseBLEScanning() {
        logv("pauseBLEScanning(). mScanning = %b, mScanningPaused = %b", mScanning, mScanningPaused);
        // Only a running scan can be paused; the paused flag is what lets resumeBLEScanning
        // restart it later.
        if (mScanning && !mScanningPaused) {
            mLeService.scanLeDevice(LeService.UUID_ANKI_DRIVE_SERVICE, false);
            mScanning = false;
            mScanningPaused = true;
        }
    }

    public void resumeBLEScanning() {
        logv("resumeBLEScanning(). mScanning = %b, mScanningPaused = %b, mActiveFlashers = %d", mScanning, mScanningPaused, mActiveFlashers);
        // Resume only undoes a pause, so it does nothing after a stop or before the first start.
        if (!mScanning && mScanningPaused) {
            /*  Scanning is not resumed while vehicles are being flashed.
            */
            if (mActiveFlashers == 0) {
                mLeService.scanLeDevice(LeService.UUID_ANKI_DRIVE_SERVICE, true);
                mScanning = true;
                mScanningPaused = false;
            }
        }
    }

    public void stopDiscoveringVehicles() {
        logv("stopDiscoveringVehicles(). mScanning = %b", mScanning);
        if (mScanning) {
            // The null check lets a stop arrive before onCreate has set mLeService.
            if (mLeService != null) {
                mLeService.scanLeDevice(LeService.UUID_ANKI_DRIVE_SERVICE, false);
            }
            mScanning = false;
            mScanningPaused = false;
        }
    }

    /**
     * Only logs.
     */
    public void refreshExpiredVehicles() {
        logv("refreshExpiredVehicles()");
    }

    public void connect(long vehicleUniqueId) {
        logv("connect(%x)", vehicleUniqueId);
        final long deviceId = getDeviceIdFromAnkiVehicleUniqueId(vehicleUniqueId);
        mLeService.connect(deviceId);
    }

    public void disconnect(long vehicleUniqueId) {
        logv("disconnect(%x)", vehicleUniqueId);
        final long deviceId = getDeviceIdFromAnkiVehicleUniqueId(vehicleUniqueId);
        mLeService.disconnect(deviceId);
    }

    public void sendMessage(long vehicleUniqueId, byte[] message, int size) {
        logv("sendMessage(%x, '%s', %d)", vehicleUniqueId, StringUtils.bytesToHexWithSpace(message), size);
        final long deviceId = getDeviceIdFromAnkiVehicleUniqueId(vehicleUniqueId);
        mLeService.writeCharacteristic(deviceId, LeService.UUID_ANKI_TO_CAR, message);
    }

    public void flashVehicle(long vehicleUniqueId, byte[] firmware, int options) {
        // The version is read from the firmware bytes before the device check so that the error
        // report below can include it too.
        final short fwVersion = (short) AnkiVehicleFlasher.getFirmwareVersion(firmware);
        logv("flashVehicle(%x, firmware.length = %d, firmware.version = 0x%x, opts = %d)", vehicleUniqueId, firmware.length, fwVersion, options);

        final long deviceId = getDeviceIdFromAnkiVehicleUniqueId(vehicleUniqueId);
        if (deviceId != 0) {
            // Scanning is paused and the counter raised before the flasher starts;
            // onAnkiVehicleFlashCompleted lowers the counter and tries to resume.
            pauseBLEScanning();

            ++mActiveFlashers;
            AnkiVehicleFlasher flasher = new AnkiVehicleFlasher(mLeService, deviceId, firmware, options, this);
            flasher.start();
        } else {
            // With no known device, completion is reported as ERROR_DISCONNECT through the
            // handler, so it runs later on the handler's thread rather than inside this call, as a
            // real flash completion would; the counter is left unchanged.
            final int status = AnkiVehicleFlasher.OperationStatus.ERROR_DISCONNECT.ordinal();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeOnVehicleFlashCompleted(vehicleUniqueId, fwVersion, status);
                }
            });
        }
    }

    /* --------------------------------------------------------------------------------------------
    Activity-like life-cycle methods forwarded to the LeService and its callbacks
    --------------------------------------------------------------------------------------------- */
    public void onCreate() {
        // Must run before onResume and the public methods that call mLeService without a null
        // check.
        mLeService = LeService.getInstance(mActivity);
    }
    public void onStart() {
    }
    public void onResume() {
        // Registered here and removed in onPause, so LeService events reach this controller only
        // while resumed.
        mLeService.registerCallback(mLeServiceCallback);
    }
    public void onPause() {
        mLeService.unregisterCallback(mLeServiceCallback);
    }
    public void onStop() {
    }
    public void onDestroy() {
    }

    private void logv(String format, Object ... args) {
        if (DBG) {
            // The message is formatted only when DBG is set.
            Log.v(TAG, String.format(format, args));
        }
    }

    /* --------------------------------------------------------------------------------------------
    Called when onBluetoothDisabled(). Send a callback for each discovered vehicle
    --------------------------------------------------------------------------------------------- */
    private void sendVehicleDisappearedCallbacks() {
        // CopyOnWriteArraySet iterates over a snapshot, so concurrent changes from other callbacks
        // cannot break this loop; entries stay in the discovered set.
        Iterator<Long> itr = mDiscoveredVehicles.iterator();
        while(itr.hasNext()) {
            Long k = itr.next();
            logv("sendVehicleDisappearedCallbacks(%x)", k.longValue());
            mDisappearedVehicles.add(k);
            NativeOnVehicleConnectionDisappeared(k);
        }
    }

    /* --------------------------------------------------------------------------------------------
    Native callback methods for when a Bluetooth and Anki Vehicle event occurs
    --------------------------------------------------------------------------------------------- */
    public native void NativeOnBluetoothEnabled();
    /**
     * Implemented in native code; calling these before the native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public native void NativeOnBluetoothDisabled();

    /**
     * advData carries the vehicle name bytes from the advertisement callbacks.
     */
    public native void NativeOnAdvertisementUpdated(long ankiVehicleUniqueId, int rssi, byte[] advData);
    public native void NativeOnConnected(long ankiVehicleUniqueId);
    public native void NativeOnDisconnected(long ankiVehicleUniqueId);
    public native void NativeOnProximityChanged(long ankiVehicleUniqueId, int rssi, boolean isClose);

    public native void NativeOnUpdateValueForToPhoneCharacteristic(long ankiVehicleUniqueId, byte[] data);

    /**
     * Sent when LeService reports a disappearance and, for every discovered vehicle, when
     * Bluetooth is turned off.
     */
    public native void NativeOnVehicleConnectionDisappeared(long ankiVehicleUniqueId);
    public native void NativeOnVehicleConnectionDiscovered(long ankiVehicleUniqueId, int rssi, byte[] advData);

    /**
     * completionStatus is an OperationStatus ordinal, either from the flasher or ERROR_DISCONNECT
     * when the vehicle has no known device.
     */
    public native void NativeOnVehicleFlashCompleted(long ankiVehicleUniqueId, short firmwareVersion, int completionStatus);
    public native void NativeOnVehicleFlashProgress(long ankiVehicleUniqueId, short firmwareVersion, float progress);
}
