/*
 * Schedules a wall-clock alarm that later broadcasts back to this same receiver, which then posts
 * a notification that opens OverDriveActivity. setAlarm packs the title, message, delivery time
 * and icon into intent extras, and onReceive reads them back under the same keys. Both methods
 * catch and log every Exception, so a failure never reaches the caller or the broadcast
 * dispatcher.
 */
package com.altatec.overdrive.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altatec.overdrive.OverDriveActivity;

public class NotificationAlarm extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String title = null, message = null;
    long deliveryTime = 0;
    int icon = 0;

    try {
      title = intent.getStringExtra("title");
      message = intent.getStringExtra("message");
      // If the extra is missing, deliveryTime defaults to 0 and the icon to 0. The time only sets
      // the timestamp the notification displays.
      deliveryTime = intent.getLongExtra("deliveryTime", 0);
      icon = intent.getIntExtra("icon", 0);

      NotificationManager notificationMgr = (NotificationManager) context
              .getSystemService(Context.NOTIFICATION_SERVICE);

      Intent launchOverDriveIntent = new Intent(context, OverDriveActivity.class);

      // With request code 0 and the same target activity, every notification reuses one
      // PendingIntent that simply launches OverDriveActivity.
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchOverDriveIntent,
              PendingIntent.FLAG_UPDATE_CURRENT);

      // Because the ID is fixed, each new notification replaces the one still shown instead of
      // adding another.
      int notificationID = 42;

      Notification notification = new Notification.Builder(context)
              .setContentTitle(title)
              .setContentText(message)
              .setContentIntent(contentIntent)
              .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
              .setSmallIcon(icon)
              .setWhen(deliveryTime)
              .build();

      notificationMgr.notify(notificationID, notification);
    }
    catch ( Exception e )
    {
      Log.e("NotificationAlarm", "error in onReceive");
      e.printStackTrace();
    }
    finally
    {
      // This line runs even after a failure. Any value not yet read is logged as null or 0.
      Log.i("NotificationAlarm", "onReceive; title: " + title + ", message: " + message + ", deliveryTime: " + deliveryTime + ", icon: " + icon);
    }
  }

  public void setAlarm(Context context, String uniqueID, String title, String message, long deliveryTime, int icon)
  {
    try {
      Intent intent = new Intent(context, NotificationAlarm.class);
      intent.putExtra("uniqueId", uniqueID);
      intent.putExtra("title", title);
      intent.putExtra("message", message);
      intent.putExtra("deliveryTime", deliveryTime);
      intent.putExtra("icon", icon);

      // Extras are ignored when PendingIntents are matched. With request code 0, every call gets
      // the same one, so the cancel drops any earlier alarm whatever its uniqueID, and
      // FLAG_UPDATE_CURRENT gives it this call's extras.
      PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      // replace any previously scheduled alarm before setting the new one
      alarmManager.cancel( pendingIntent );
      // RTC_WAKEUP treats deliveryTime as wall-clock milliseconds since the epoch and wakes the
      // device when the alarm fires.
      alarmManager.set(AlarmManager.RTC_WAKEUP, deliveryTime, pendingIntent);
    }
    catch ( Exception e )
    {
      Log.e("NotifcationAlarm", "error in setAlarm");
      e.printStackTrace();
    }
    finally
    {
      Log.i("NotificationAlarm", "setAlarm");
    }
  }
}
