package com.altatec.bluetooth.le;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

/**
 * Flashes a firmware image onto a connected vehicle: off the main thread, the image goes to the
 * vehicle's UUID_ANKI_TO_CAR characteristic in order, in chunks of at most CHUNK_SIZE bytes, each
 * after the last one's write has completed. The listener hears progress and completion on the
 * main thread.
 *
 * The image format is not given anywhere in this program: its version is read as a little-endian
 * 32-bit value from its first four bytes.
 */
public class AnkiVehicleFlasher {
    private static final String TAG = "AnkiVehicleFlasher";
    private static final int CHUNK_SIZE = 20;

    public interface FlashListener {
        boolean onAnkiVehicleFlashProgress(long deviceId, int firmwareVersion, float progress);
        boolean onAnkiVehicleFlashCompleted(long deviceId, int firmwareVersion, int status);
    }

    /** The outcome of a flash, reported by ordinal. */
    public enum OperationStatus {
        SUCCESS,
        ERROR_DISCONNECT
    }

    private final LeService mService;
    private final long mDeviceId;
    private final byte[] mFirmware;
    private final int mFirmwareVersion;
    // Given by the engine and passed along; nothing in this program gives it a meaning.
    private final int mOptions;
    private final FlashListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AnkiVehicleFlasher(LeService service, long deviceId, byte[] firmware, int options, FlashListener listener) {
        mService = service;
        mDeviceId = deviceId;
        mFirmware = firmware;
        mFirmwareVersion = getFirmwareVersion(firmware);
        mOptions = options;
        mListener = listener;
    }

    /**
     * The version the image carries: its first four bytes, little-endian; 0 for a shorter image.
     */
    public static int getFirmwareVersion(byte[] firmware) {
        if (firmware == null || firmware.length < 4) {
            return 0;
        }
        return (firmware[0] & 0xFF) | (firmware[1] & 0xFF) << 8 | (firmware[2] & 0xFF) << 16 | (firmware[3] & 0xFF) << 24;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                flash();
            }
        }, TAG).start();
    }

    private void flash() {
        Log.i(TAG, String.format("flashing %x: %d bytes, version 0x%x, options %d",
                mDeviceId, mFirmware.length, mFirmwareVersion, mOptions));
        try {
            for (int offset = 0; offset < mFirmware.length; offset += CHUNK_SIZE) {
                int end = Math.min(offset + CHUNK_SIZE, mFirmware.length);
                if (!mService.writeCharacteristic(mDeviceId, LeService.UUID_ANKI_TO_CAR, Arrays.copyOfRange(mFirmware, offset, end))
                        || !mService.awaitWrites(mDeviceId)) {
                    complete(OperationStatus.ERROR_DISCONNECT);
                    return;
                }
                final float progress = (float) end / mFirmware.length;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onAnkiVehicleFlashProgress(mDeviceId, mFirmwareVersion, progress);
                    }
                });
            }
            complete(OperationStatus.SUCCESS);
        } catch (InterruptedException e) {
            complete(OperationStatus.ERROR_DISCONNECT);
        }
    }

    private void complete(final OperationStatus status) {
        Log.i(TAG, String.format("flash of %x ended: %s", mDeviceId, status));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAnkiVehicleFlashCompleted(mDeviceId, mFirmwareVersion, status.ordinal());
            }
        });
    }
}
