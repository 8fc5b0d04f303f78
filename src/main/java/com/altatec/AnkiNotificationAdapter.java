package com.altatec;

/**
 * The engine schedules local notifications through this adapter. The base does nothing; the
 * app's subclass does the work.
 */
public class AnkiNotificationAdapter {
    public void scheduleNotification(String uniqueID, String title, String message, long deliveryTime) {
    }
}
