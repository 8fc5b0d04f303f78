package anki.com.libankinotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

// The Anki Notifications class. Has a way to get an instance and it can schedule and cancel
// local Notifications.
public class AnkiNotifications extends BroadcastReceiver {

    private static AnkiNotifications _sInstance = null;
    /**
     * These keys are written by ScheduleNotification and read back in onReceive. Renaming one
     * makes alarms that are already pending arrive with that extra missing.
     */
    private final String _PackageAddressKey = "package_address";
    private final String _ContentTitleKey = "content_title";
    private final String _ContentTextKey = "content_text";
    private final String _NotificationIdKey = "notification_id";
    private final String _IconKey = "icon";

    /**
     * Set only through SetContext, which must run before ScheduleNotification or
     * CancelNotification. onReceive runs on an instance the system builds with the default
     * constructor, so it uses the context passed to it instead.
     */
    private Context _Context;


    // Default constructor
    public AnkiNotifications() {

    }


    // Returns the singleton instance of this class
    public static AnkiNotifications GetInstance() {
        if (_sInstance == null) {
            _sInstance = new AnkiNotifications();
        }
        return _sInstance;
    }


    // When the alarm fires, the pending intent calls the BroadcastReceiver
    @Override
    public void onReceive(Context alarmContext, Intent alarmIntent) {

        // Get the arguments
        String packageAddress = alarmIntent.getStringExtra(_PackageAddressKey);
        String contentTitle = alarmIntent.getStringExtra(_ContentTitleKey);
        String contentText = alarmIntent.getStringExtra(_ContentTextKey);
        int notificationId = alarmIntent.getIntExtra(_NotificationIdKey, 0);
        // A missing icon extra reads as 0, which selects R.drawable.icon below.
        int icon = alarmIntent.getIntExtra(_IconKey, 0);

        // Log
        Log.d("AnkiNotifications", "Calling onReceive from BroadcastReceiver\n" +
                " notificationId:" + notificationId + "\n" +
                " contentTitle:" + contentTitle + "\n" +
                " contentText" + contentText + "\n" +
                " packageAddress:" + packageAddress);

        // Construct a new intent from the activity context and launch it once the user selects it
        Intent intent = alarmContext.getPackageManager().getLaunchIntentForPackage(packageAddress);
        // Every notification uses request code 0, so they share one content PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its launch intent each time.
        PendingIntent contentIntent = PendingIntent.getActivity(alarmContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Bulid a bitmap for the large icon (higher res)
        Bitmap largeIcon = BitmapFactory.decodeResource(alarmContext.getResources(),
                R.drawable.icon);

        // Build the NotificationCompat.Builder with our stored variables from unity
        NotificationCompat.Builder b = new NotificationCompat.Builder(alarmContext)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon((icon == 0) ? R.drawable.icon : icon)
                .setLargeIcon(largeIcon)
                .setTicker(contentTitle)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent);

        // Get the notification manager and notify the user of the notification
        NotificationManager notificationManager =
                (NotificationManager) alarmContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under its notificationId, so a notification with another id does not replace it.
        notificationManager.notify(notificationId, b.build());
    }


    // We expect to be provided with a context object
    public void SetContext(Context context) {
        Log.d("AnkiNotifications", "Calling SetContext from Unity");
        this._Context = context;
    }


    // Schedules a local notification.
    public void ScheduleNotification(int notificationId, String contentTitle, String contentText,
                                     long millisecondsInTheFuture, int icon) {

        // Log
        Log.d("AnkiNotifications",
                "Calling ScheduleNotification from Unity\n" +
                        "notificationId: " + notificationId + "\n" +
                        "contentTitle: " + contentTitle + "\n" +
                        "contentText: " + contentText + "\n" +
                        "millisecondsInTheFuture b4: " + millisecondsInTheFuture + "\n" +
                        "millisecondsInTheFuture after: " + (SystemClock.elapsedRealtime() +
                        millisecondsInTheFuture) + "\n" +
                        "packageAddress: " + _Context.getPackageName());

        // Create the AlarmManager and Intent objects
        AlarmManager alarmManager = (AlarmManager) _Context.
                getSystemService(Context.ALARM_SERVICE);

        // Create an intent with this receiver as target
        Intent intent = new Intent(_Context, AnkiNotifications.class);

        // Add the arguments for the notification here
        intent.putExtra(_PackageAddressKey, _Context.getPackageName());
        intent.putExtra(_ContentTitleKey, contentTitle);
        intent.putExtra(_ContentTextKey, contentText);
        intent.putExtra(_NotificationIdKey, notificationId);
        intent.putExtra(_IconKey, icon);

        // Create the PendingIntent and put the AlarmReceiver / BroadcastReceiver listen to it.
        // Use notificationId as the ID so we can cancel a notification with the same ID later on
        PendingIntent alarmIntent = PendingIntent.getBroadcast(_Context, notificationId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the object to fire
        alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, millisecondsInTheFuture +
                        SystemClock.elapsedRealtime(), alarmIntent);
    }


    // Cancels a local notification
    public void CancelNotification(int notificationId) {

        // Create the AlarmManager and Intent objects
        AlarmManager alarmManager = (AlarmManager) _Context.
                getSystemService(Context.ALARM_SERVICE);

        // Create an intent, the PendingIntent, and cancel it
        Intent intent = new Intent(_Context, AnkiNotifications.class);
        // Extras take no part in PendingIntent matching, so the same receiver class and
        // notificationId find the alarm set by ScheduleNotification.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(_Context, notificationId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Just cancel the alarm
        alarmManager.cancel(alarmIntent);
    }
}
