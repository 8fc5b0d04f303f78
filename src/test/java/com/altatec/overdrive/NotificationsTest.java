/*
 * Robolectric tests of local notifications along two paths: the adapter the activity hands to the
 * engine, and the static AnkiNotifications object. Each schedules an alarm on the shadow
 * AlarmManager, fires it and reads the posted notification back from the shadow
 * NotificationManager.
 */
package com.altatec.overdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.altatec.AnkiActivity;
import com.altatec.AnkiNotificationAdapter;

import anki.com.libankinotifications.AnkiNotifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Sends the next alarm's PendingIntent, then idles the main looper so its receiver can post
     * the notification before the test reads it.
     */
    private void fireNextAlarm() throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theEngineSchedulesANotificationThatOpensTheGame() throws Exception {
        OverDriveActivity activity = Robolectric.buildActivity(OverDriveActivity.class).setup().get();
        // The adapter the activity hands to the engine.
        Field adapter = AnkiActivity.class.getDeclaredField("mNotificationAdapter");
        adapter.setAccessible(true);
        long deliveryTime = System.currentTimeMillis() + 60000;

        ((AnkiNotificationAdapter) adapter.get(activity)).scheduleNotification("n0", "Replaced", "Not shown", deliveryTime);
        ((AnkiNotificationAdapter) adapter.get(activity)).scheduleNotification("n1", "Race day", "Your cars are charged", deliveryTime);
        // Both are scheduled for the same time; the alarm fired next posts n1's "Race day" as the
        // first notification.
        assertEquals(deliveryTime, alarms.peekNextScheduledAlarm().triggerAtTime);
        fireNextAlarm();

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Race day", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens OverDriveActivity.
        assertEquals(OverDriveActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void unityNotificationsAreScheduledPostedWithTheAppIconAndCancelled() throws Exception {
        AnkiNotifications unity = AnkiNotifications.GetInstance();
        // The context is set before anything is scheduled.
        unity.SetContext(context);

        unity.ScheduleNotification(7, "Daily race", "Come back", 1000, 0);
        fireNextAlarm();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Daily race", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.icon, notification.icon);
        assertEquals(context.getPackageName(),
                shadowOf(notification.contentIntent).getSavedIntent().getPackage());

        // Notification 7 has already fired, so cancelling 8 leaves no alarm scheduled at all.
        unity.ScheduleNotification(8, "Later", "Soon", 5000, 0);
        unity.CancelNotification(8);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
