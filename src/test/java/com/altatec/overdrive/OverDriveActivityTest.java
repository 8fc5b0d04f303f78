/*
 * End-to-end Robolectric tests of OverDriveActivity: unpacking the expansion files, the dialogs at
 * startup, deep links, the keyboard bridge, the life cycle, pushes, crash reporting, wifi and
 * device facts, and payment. The engine and DAS are observed as log lines under the tags
 * "DriveEngine" and "DAS". A loading thread prepares the engine in the background, so tests pump
 * the main looper in timed polls through Host.runUntilShown and runUntilEngineHears.
 */
package com.altatec.overdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.altatec.AnkiActivity;
import com.altatec.hockeyappandroid.NativeCrashManager;
import com.altatec.payment.PaymentAdapter;
import com.pushio.manager.PushIOManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOError;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OverDriveActivityTest {

    @Before
    public void freshCrashManager() throws Exception {
        // The crash manager is one per process; each test here is a new run of the app.
        Field instance = NativeCrashManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Delivers the files, runs the activity through setup and waits up to ten seconds for the
     * game's root view; a null intent is a plain launch.
     */
    private static ActivityController<OverDriveActivity> start(Intent intent) throws Exception {
        Host.deliverExpansionFiles(RuntimeEnvironment.getApplication());
        ActivityController<OverDriveActivity> controller = Robolectric.buildActivity(OverDriveActivity.class, intent).setup();
        Host.runUntilShown(controller.get(), R.id.root);
        return controller;
    }

    private static List<String> engine() {
        return ShadowLog.getLogsForTag("DriveEngine").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static List<String> das() {
        return ShadowLog.getLogsForTag("DAS").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Waits until at least the given number of engine lines start with call, pumping the main
     * looper and failing after ten seconds.
     */
    private static void runUntilEngineHears(String call, long times) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (engine().stream().filter(line -> line.startsWith(call)).count() < times) {
            assertTrue(call + " never reached the engine", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static File expansionDir(OverDriveActivity activity) {
        return activity.getExternalFilesDir(AnkiActivity.EXPANSION_DIR);
    }

    @Test
    public void startUnpacksTheExpansionFilesAndShowsTheGame() throws Exception {
        OverDriveActivity activity = start(null).get();

        File expansion = expansionDir(activity);
        assertTrue(new File(expansion, Host.PLAIN_ENTRY).isFile());
        // The sound entry is not written out.
        assertFalse("sound entries are only counted", new File(expansion, Host.SOUND_ENTRY).exists());
        // The version and size files are what a later start compares; 1502 is also the value
        // getAppVersion returns.
        assertEquals("1502", new String(Files.readAllBytes(new File(expansion, "version").toPath())).trim());
        assertEquals(String.valueOf(BuildConfig.MAIN_OBB_FILE_SIZE),
                new String(Files.readAllBytes(new File(expansion, "size").toPath())).trim());

        ViewGroup root = activity.findViewById(R.id.root);
        assertTrue(root.getChildAt(0) instanceof UnityPlayer);
        assertTrue(activity.findViewById(R.id.keyboardEditText) instanceof EditText);
        assertTrue(engine().contains("NativeContextCreate()"));
        // The engine is handed the vehicle controller, the notification adapter and the payment
        // adapter, in that order.
        assertTrue(engine().stream().anyMatch(line -> line.startsWith("NativeDriveEngineCreate(com.altatec.VehicleController, "
                + "com.altatec.overdrive.notifications.NotificationAdapter, com.altatec.payment.PaymentAdapter")));
    }

    @Test
    public void secondStartKeepsTheUnpackedFilesAndTheDeviceId() throws Exception {
        OverDriveActivity first = start(null).get();
        String deviceId = AnkiActivity.DEVICE_ID;
        File unpacked = new File(expansionDir(first), Host.PLAIN_ENTRY);
        // Deleting an unpacked file shows whether a second start unpacks again.
        assertTrue(unpacked.delete());

        start(null);
        assertFalse("a second start does not unpack again", unpacked.exists());
        // The second start logs that version and size match and skips the unpack.
        assertTrue(das().stream().anyMatch(line -> line.startsWith("android.expansion_version_and_size_match")));
        assertEquals(deviceId, AnkiActivity.DEVICE_ID);

        File dasLog = new File(first.getExternalCacheDir(), "DASLogs/das.log");
        assertTrue(new String(Files.readAllBytes(dasLog.toPath())).contains("loadDriveEngine.run: started"));

        // Without the device id file, the next start makes a new id.
        assertTrue(new File(AnkiActivity.DEVICE_ID_FILENAME).delete());
        start(null);
        assertNotEquals(deviceId, AnkiActivity.DEVICE_ID);
    }

    @Test
    public void anEntryLeadingOutOfTheExpansionFolderFailsTheUnpack() throws Exception {
        // The loader's failure is an uncaught exception on its own thread, so the default handler
        // catches it; finally puts the previous handler back.
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        CompletableFuture<Throwable> crash = new CompletableFuture<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.complete(e));
        try {
            // The entry's path climbs out of the target folder, so unpacking must stop with an
            // IOError and write nothing next to the expansion folder.
            Host.deliverExpansionFiles(RuntimeEnvironment.getApplication(), "../outside.txt");
            OverDriveActivity activity = Robolectric.buildActivity(OverDriveActivity.class).setup().get();
            assertTrue(crash.get(10, TimeUnit.SECONDS) instanceof IOError);
            assertFalse(new File(activity.getExternalFilesDir(null), "outside.txt").exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
    }

    @Test
    public void aLoaderStoppedByAPauseLeavesTheEngineToTheNextOne() throws Exception {
        Host.deliverExpansionFiles(RuntimeEnvironment.getApplication());
        ActivityController<OverDriveActivity> controller = Robolectric.buildActivity(OverDriveActivity.class);
        OverDriveActivity activity = controller.get();
        Thread first;
        // Holding the activity keeps the loaders from unpacking until the pause and the new intent are in.
        synchronized (activity) {
            controller.setup();
            // The first loading thread is kept so the test can wait for it to end after the pause.
            first = ReflectionHelpers.getField(activity, "mLoadingThread");
            controller.pause();
            controller.newIntent(new Intent(Intent.ACTION_MAIN));
        }
        first.join(10000);
        Host.runUntilShown(activity, R.id.root);
        // The first loader, stopped by the pause, leaves the engine to the next, so the engine is
        // created once.
        assertEquals(1, engine().stream().filter(line -> line.startsWith("NativeDriveEngineCreate")).count());
    }

    @Test
    public void missingExpansionFilesShowADialogWhoseExitFinishes() {
        // No expansion files are delivered here, so the activity shows a dialog instead of
        // loading.
        OverDriveActivity activity = Robolectric.buildActivity(OverDriveActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game files missing", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("expansion files"));
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(engine().stream().anyMatch(line -> line.startsWith("NativeDriveEngineCreate")));
    }

    private static OverDriveActivity startOnKitKat() {
        // Pretends to run on API level 19, and sets 35 back even if setup throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            return Robolectric.buildActivity(OverDriveActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void artOnKitKatAsksFirstThenContinuesOrOpensTheDeveloperSettings() throws Exception {
        Host.deliverExpansionFiles(RuntimeEnvironment.getApplication());
        OverDriveActivity activity = startOnKitKat();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ART runtime detected", shadowOf(dialog).getTitle().toString());
        assertEquals("Continue", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Continue goes on with loading until the game shows; Exit below finishes and opens the
        // developer settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runUntilShown(activity, R.id.root);
        assertTrue(((ViewGroup) activity.findViewById(R.id.root)).getChildAt(0) instanceof UnityPlayer);

        OverDriveActivity leaving = startOnKitKat();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(leaving.isFinishing());
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(leaving).getNextStartedActivity().getAction());
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void deepLinksReachTheEngineAtStartAndThroughNewIntents() throws Exception {
        ActivityController<OverDriveActivity> controller = start(link("overdrive://settings/ramsUrl?http://localhost:8080/"));
        // The whole query after "?" is passed on as the URL.
        assertTrue(engine().contains("NativeSetRamsUrlForOverDriveProject(http://localhost:8080/)"));

        controller.newIntent(link("overdrive://settings/dev?enabled=true"));
        controller.newIntent(link("overdrive://settings/abtesting?enabled=false"));
        // The query is passed on raw, "url=x" included.
        controller.newIntent(link("overdrive://settings/abtesting/force?url=x"));
        controller.newIntent(link("overdrive://settings/webservice"));
        controller.newIntent(link("overdrive://settings/location?country=fr"));
        controller.newIntent(link("overdrive://store/redeem?guid=g-42"));
        controller.newIntent(link("overdrive://store/redeem?code=g-43"));
        List<String> engine = engine();
        assertTrue(engine.contains("NativeEnableDevMenu()"));
        assertTrue(engine.contains("NativeEnableABTesting(false)"));
        assertTrue(engine.contains("NativeHandleABTestingForceURL(url=x)"));
        assertTrue(engine.contains("NativeStartWebService()"));
        assertTrue(engine.contains("NativeHandleLocationCountryOverride(fr)"));
        assertTrue(engine.contains("NativeReceiveStoreRedeemGUID(g-42)"));
        // A redeem link with a code instead of a guid reaches the engine with nothing.
        assertFalse("only a guid is redeemed", engine.contains("NativeReceiveStoreRedeemGUID(g-43)"));
    }

    @Test
    public void keyboardBridgeEditsTheFieldAndReportsToTheEngine() throws Exception {
        OverDriveActivity activity = start(null).get();
        EditText field = activity.findViewById(R.id.keyboardEditText);

        // Opening posts work to the main thread, hence the idle. The field gets "ab" and a limit
        // of 3 characters.
        AnkiActivity.openKeyboard("ab", 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ab", field.getText().toString());
        AnkiActivity.receiveNumberEvent(7);
        // With "ab7" the field is full at 3 characters, so the 8 is dropped.
        AnkiActivity.receiveNumberEvent(8);
        assertEquals("the field holds at most 3 characters", "ab7", field.getText().toString());
        AnkiActivity.receiveBackspaceEvent();
        assertEquals("ab", field.getText().toString());
        // Each change in the text is reported to the engine.
        assertTrue(engine().contains("NativeOnTextChanged(ab7)"));
        assertTrue(engine().contains("NativeOnTextChanged(ab)"));

        field.setText("");
        // A backspace on an empty field leaves it empty and does not throw.
        AnkiActivity.receiveBackspaceEvent();
        assertEquals("", field.getText().toString());

        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(engine().contains("NativeOnSubmit()"));
        int submits = engine().size();
        // Only the done action submits; this action and closing the keyboard add no engine calls.
        field.onEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
        AnkiActivity.closeKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("closing the keyboard tells the engine nothing", submits, engine().size());
    }

    @Test
    public void lifeCycleReachesTheEngineAndAPauseBeforeUnityIsUpTearsUnityDown() throws Exception {
        ActivityController<OverDriveActivity> controller = start(null);
        OverDriveActivity activity = controller.get();
        View unity = ((ViewGroup) activity.findViewById(R.id.root)).getChildAt(0);

        activity.onLowMemory();
        // Both memory callbacks, including a trim at RUNNING_CRITICAL, tell the engine memory is
        // low.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(2, engine().stream().filter("NativeNotifyLowMemory()"::equals).count());

        controller.pause();
        assertTrue(engine().contains("NativeOnPause()"));
        // Pausing before setUnityGLContextInitialized tears the engine down.
        assertTrue("Unity never got its GL context", engine().contains("NativeDriveEngineDestroy()"));
        controller.resume().pause();

        // A new intent after the teardown puts a fresh Unity player in place and creates the
        // engine a second time.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue("a new intent brings Unity back", content.getChildAt(0) instanceof UnityPlayer);
        assertNotSame("the torn down player is replaced", unity, content.getChildAt(0));
        runUntilEngineHears("NativeDriveEngineCreate", 2);

        controller.resume();
        activity.setUnityGLContextInitialized();
        controller.pause().stop().destroy();
        assertEquals("with Unity up a pause keeps the engine", 2, engine().stream().filter("NativeDriveEngineDestroy()"::equals).count());
        assertTrue(engine().contains("NativeOnStop()"));
        assertTrue(engine().contains("NativeContextDestroy()"));
    }

    @Test
    public void pushesAreStoredForTheNextEngineLoadOrMarkedHandledWhenDisabled() throws Exception {
        OverDriveActivity activity = start(null).get();
        // The extras "ei" and "alert" become notification_guid and description in the JSON the
        // engine receives.
        Intent push = new Intent("com.altatec.overdrive.PUSHIOPUSH").putExtra("ei", "e1").putExtra("alert", "Race day");
        activity.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isPushNotificationAvailable());

        // A stored push is handed on when the engine loads next.
        activity.reloadDriveEngine();
        runUntilEngineHears("NativeReceivePushNotification({\"notification_guid\":\"e1\",\"description\":\"Race day\"})", 1);
        long deadline = System.currentTimeMillis() + 10000;
        // The push is cleared off the main thread, so the loop only sleeps and does not pump the
        // looper.
        while (activity.isPushNotificationAvailable()) {
            assertTrue("the push is cleared once handed on", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }

        activity.disablePushNotification();
        final Bundle[] result = new Bundle[1];
        // The final receiver reads the result extras, where the activity marks the push handled
        // instead of storing it.
        activity.sendOrderedBroadcast(push, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultExtras(true);
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushIOManager.PUSH_HANDLED_NOTIFICATION, result[0].getInt(PushIOManager.PUSH_STATUS));
        assertFalse(activity.isPushNotificationAvailable());
    }

    @Test
    public void nativeCrashDumpsOfEarlierRunsAreReportedOnce() throws Exception {
        File dumps = new File(NativeCrashManager.getDumpsDirectory(RuntimeEnvironment.getApplication()));
        File earlier = new File(dumps, "run-1.dmp");
        // A dump left by an earlier run; the engine hears its name without ".dmp", and the file is
        // deleted afterwards.
        assertTrue(earlier.createNewFile());
        OverDriveActivity activity = start(null).get();
        assertTrue(engine().contains("NativeReportNativeCrashToDAS(run-1)"));
        assertFalse(earlier.exists());
        // This run's dump goes in the same folder, named after APP_RUN_ID.
        assertTrue(engine().contains("NativeSetupBreakpad(" + dumps + "/" + AnkiActivity.APP_RUN_ID + ".dmp)"));

        File description = new File(dumps, AnkiActivity.APP_RUN_ID + ".description");
        String text = new String(Files.readAllBytes(description.toPath()));
        assertTrue(text.contains("\"apprun\": \"" + AnkiActivity.APP_RUN_ID + "\""));
        assertTrue(text.contains("\"device\": \"" + AnkiActivity.DEVICE_ID + "\""));
        // Storing or removing the game id rewrites the description file at once.
        activity.storeGameIDInPrefs("g1");
        assertTrue(new String(Files.readAllBytes(description.toPath())).contains("\"game\": \"g1\""));
        activity.removeGameIDFromPrefs();
        assertFalse(new String(Files.readAllBytes(description.toPath())).contains("game"));

        freshCrashManager();
        start(null);
        // The earlier dump was deleted, so a new run reports nothing more.
        assertEquals(1, engine().stream().filter(line -> line.startsWith("NativeReportNativeCrashToDAS")).count());
    }

    @Test
    public void javaCrashesReachDasUntilReportingIsDisabled() throws Exception {
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // A collecting handler is put in before start, so it is the handler the activity's own one
        // passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            OverDriveActivity activity = start(null).get();
            Throwable boom = new IllegalStateException("boom");
            // Calls the handler the activity installed; it writes the crash to DAS, then passes it
            // on.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertTrue(das().stream().anyMatch(line -> line.startsWith("crash: java.lang.IllegalStateException: boom at ")));
            assertSame("the earlier handler still hears it", boom, passedOn.get(0));

            assertThrows(NullPointerException.class, activity::Crash);

            // The setting lasts past this activity. The next start sets up no crash dump, so the
            // count stays at the first start's 1, and it disables DAS networking with reason 2.
            activity.setReportingEnabled(false);
            freshCrashManager();
            start(null);
            assertEquals(1, engine().stream().filter(line -> line.startsWith("NativeSetupBreakpad")).count());
            assertTrue(das().contains("DAS.DisableNetwork: reason 2"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
    }

    @Test
    public void wifiAndDeviceFacts() throws Exception {
        OverDriveActivity activity = start(null).get();
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Pit Lane");
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        // The SSID is reported while wifi is on, and "Disconnected" once it is off.
        assertEquals("Pit Lane", AnkiActivity.requestWifiName());
        wifi.setWifiEnabled(false);
        assertEquals("Disconnected", AnkiActivity.requestWifiName());

        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0a01a8c0; // 192.168.1.10, first byte lowest
        dhcp.netmask = 0x00ffffff; // 255.255.255.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The result matches ip | ~netmask: 0x0a01a8c0 | 0xff000000 gives 0xff01a8c0, which is
        // 192.168.1.255.
        assertEquals(0xff01a8c0, AnkiActivity.requestWifiBroadcastAddress());

        activity.onWifiStart();
        // A second start takes no second wifi lock, and one stop releases it.
        activity.onWifiStart();
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        activity.onWifiStop();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());

        assertEquals("", activity.getDeviceName());
        assertEquals("Android " + Build.MODEL + " " + Build.VERSION.RELEASE, AnkiActivity.getAppPlatform());
        assertEquals("1502", AnkiActivity.getAppVersion());
    }

    @Test
    public void paymentAnswersUnpaid() throws Exception {
        // Without the payment library in place, tokenizing only logs to DAS and never calls back
        // to the engine.
        new PaymentAdapter(start(null).get()).tokenizeCreditCard("4111111111111111", "12", "2030", "123");
        assertTrue(das().contains("PaymentAdapter::tokenizeCreditCard: Braintree is null"));
        assertFalse(engine().stream().anyMatch(line -> line.startsWith("NativeCreditCardTokenizedCallback")));
    }
}
