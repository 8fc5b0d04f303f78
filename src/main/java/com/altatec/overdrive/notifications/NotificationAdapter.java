/*
 * Schedules notifications by passing each AnkiNotificationAdapter request to one
 * NotificationAlarm. The activity given at construction serves as the Context, and every
 * notification uses a fixed platform overlay icon.
 */
package com.altatec.overdrive.notifications;

import android.app.Activity;

import com.altatec.AnkiNotificationAdapter;

public class NotificationAdapter extends AnkiNotificationAdapter
{
  private final Activity overdriveActivity;
  private final NotificationAlarm alarm = new NotificationAlarm();

  public NotificationAdapter (Activity activity)
  {
    overdriveActivity = activity;
  }

  @Override
  public void scheduleNotification (String uniqueID, String title, String message, long deliveryTime)
  {
    alarm.setAlarm(
            overdriveActivity,
            uniqueID,
            title,
            message,
            deliveryTime,
            android.R.drawable.ic_notification_overlay);
  }
}
