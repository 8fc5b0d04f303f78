package com.altatec.utils;

import android.net.wifi.WifiManager;

/**
 * Centralizing the tracking of WifiLocks and MulticastLocks
 */
public class WifiLockHolder {

    private final WifiManager mWifiManager;

    /**
     * If non-null, we hold this lock to prevent WiFi from going into power save mode.
     */
    private WifiManager.WifiLock mHighPerfLock;

    /**
     * If non-null, we hold this lock while advertising to enable receiving multicast UDP datagrams.
     */
    private WifiManager.MulticastLock mMulticastLock;

    public WifiLockHolder(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }

    public void onWifiStart() {
        // Repeated starts are a no-op, so the lock is acquired at most once and a single stop
        // releases it.
        if (mHighPerfLock == null) {
            mHighPerfLock = mWifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Anki OverDrive");
            mHighPerfLock.acquire();
        }
    }

    public void onWifiStop() {
        if (mHighPerfLock != null) {
            mHighPerfLock.release();
            // Cleared so the next start creates and acquires a fresh lock.
            mHighPerfLock = null;
        }
    }

    public void onAdvertisingStart() {
        if (mMulticastLock == null) {
            mMulticastLock = mWifiManager.createMulticastLock(WifiLockHolder.class.getSimpleName());
            // Each lock instance is acquired only once, so the single release in onAdvertisingStop
            // balances the count.
            mMulticastLock.setReferenceCounted(true);
            mMulticastLock.acquire();
        }
    }

    public void onAdvertisingStop() {
        if (mMulticastLock != null) {
            mMulticastLock.release();
            mMulticastLock = null;
        }
    }
}
