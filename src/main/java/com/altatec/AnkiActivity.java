/*
 * Runs a Unity player and a native drive engine inside one Android activity. onCreate reads
 * package and device data, configures DAS and crash reporting, and checks that the OBB expansion
 * files exist; then startLoadingApp starts a loader thread. That thread unpacks the main OBB under
 * the app's external files directory, writing version and size marker files so later launches skip
 * the unpack. It then creates the engine through the _Native* hooks and has transitionToUnity
 * embed the Unity view. mIsAppStarted gates every lifecycle forward to the engine, and the static
 * helpers work through sContext, which onCreate sets before anything else.
 */
package com.altatec;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.altatec.CpuProfiler.ANKI_CPU_TICK;
import com.altatec.CpuProfiler.CpuProfiler;
import com.altatec.CpuProfiler.CpuThreadProfiler;
import com.altatec.daslib.DAS;
import com.altatec.hockeyappandroid.NativeCrashManager;
import com.altatec.hockeyappandroid.NativeCrashManagerListener;
import com.altatec.payment.PaymentAdapter;
import com.altatec.ui.FixedBackspaceEditText;
import com.altatec.utils.DeviceUtils;
import com.altatec.utils.FileUtils;
import com.altatec.utils.ThreadUtils;
import com.altatec.utils.WifiLockHolder;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * mUnityPlayer is inherited from UnityPlayerActivity. This class quits it and sets it to null in
 * onPause when no GL context was reported, and onNewIntent builds a fresh one when it finds it
 * null.
 */
public class AnkiActivity extends UnityPlayerActivity {

    /**
     * Used as the Log tag and as the event name for many DAS.Info calls.
     */
    protected static final String TAG = "dasJava";

    /**
     * Directory under getExternalFilesDir(null) that removeOldExpansionFiles deletes whenever it
     * finds it.
     */
    private static final String OLD_RESOURCES_DIR = "resources";

    /**
     * Subdirectory of the external files directory that receives the unpacked main OBB zip, along
     * with the version and size marker files.
     */
    public static final String EXPANSION_DIR = "expansion";
    public static final String EXPANSION_ASSETS_DIR = EXPANSION_DIR + "/assets";
    public static final String EXPANSION_RES_DIR = EXPANSION_DIR + "/res";
    /**
     * Both marker files are written only after a successful unpack. Their first integers must
     * equal APP_VERSION_CODE and the int-cast MAIN_OBB_FILE_SIZE, or the whole expansion directory
     * is deleted and unpacked again.
     */
    private static final String EXPANSION_VERSION_FILE_NAME = "version";
    private static final String EXPANSION_SIZE_FILE_NAME = "size";
    private static final float DESIRED_ASPECT_RATIO = 16.0f / 9.0f;

    /**
     * Copied from the APK assets into getFilesDir() on every configureDAS call; a copy of the same
     * name at the external storage root can replace it when the build allows overrides.
     */
    private static final String DAS_CONFIG_FILE_NAME = "DASConfig.json";
    private static final String GAME_LOGS_DIR = "gameLogs";
    /**
     * migratePrefsValues folds these old keys into REPORTING_DISABLED_PREFS_KEY. The sense is
     * inverted: the old keys meant enabled, the new one means disabled.
     */
    private static final String OLD_DAS_REPORTING_ENABLED_PREFS_KEY = "DasReporting.Enabled";
    private static final String OLD_CRASH_REPORTING_ENABLED_PREFS_KEY = "CrashReporting.Enabled";
    private static final String REPORTING_DISABLED_PREFS_KEY = "ReportingDisabled";
    /**
     * Read by isPushNotificationEnabled with a default of true, so push counts as enabled until
     * disablePushNotification stores false.
     */
    public static final String PUSH_IO_ENABLED = "PUSH.IO.Enabled";

    /**
     * These keys are read from the package-named shared preferences by the getPushNotification*
     * getters and are all removed together by clearPushNotification.
     */
    private static final String PUSH_IO_ACTION_KEY = "NDAlertActionKey";
    private static final String PUSH_IO_ACTION_KEY_DEFAULT_VALUE = "take me!";
    private static final String PUSH_IO_DISMISS_KEY = "NDAlertDismissKey";
    private static final String PUSH_IO_DISMISS_KEY_DEFAULT_VALUE = "OK";
    private static final String PUSH_IO_TRIGGER_KEY = "NDTriggerKey";
    private static final String PUSH_IO_MESSAGE_KEY = "alert";
    private static final String PUSH_IO_TITLE_KEY = "NDAlertTitleKey";
    private static final String PUSH_IO_TRIGGER_SECTION_KEY = "section";
    private static final String PUSH_IO_UPGRADE_POINTS_KEY = "upgradePoints";
    /**
     * Holds the serialized push that the loader thread hands to _NativeReceivePushNotification
     * once the engine exists.
     */
    public static final String PUSH_IO_PENDING_PUSH_KEY = "PendingPush";
    public static final String PUSH_IO_HAS_UNPROCESSED_PUSH_KEY = "HasUnprocessedPush";

    /**
     * A new random UUID on each onCreate. It names the native crash dump file and fills the
     * "apprun" field of the crash description.
     */
    public static String APP_RUN_ID = null;
    public static String DEVICE_ID = null;
    public static String APP_VERSION_NAME = null;
    public static String DAS_VERSION_NAME = null;

    /**
     * Path under the external files directory that is handed to DAS.getDeviceID, which produces
     * DEVICE_ID.
     */
    public static String DEVICE_ID_FILENAME;

    /**
     * Zip entries whose names start with this prefix are not written to disk by unpackZip; their
     * sizes only advance the progress bar.
     */
    private static final String OBB_SOUND_PATH = "assets/rams/overdrive/basestation/sound-";
    /**
     * Stays 1 until loadFromContext reads the package version code, and returns to 1 if that
     * lookup fails. It is used for the expansion version marker and in the external patch OBB file
     * name.
     */
    public static int APP_VERSION_CODE = 1;

    /**
     * getAppPlatform joins these three values with spaces; all three are filled in onCreate from
     * DAS.
     */
    public static String SYSTEM_NAME = null;
    public static String MODEL = null;
    public static String OSVersion = null;

    /**
     * Every default body in this group only writes an error log. Because they are protected and
     * non-final, an overriding subclass is what gives these calls, made from the lifecycle and
     * loading code, any effect.
     */
    protected void _NativeContextCreate() { Log.e(TAG, "_NativeContextCreate not implemented"); }
    protected void _NativeContextDestroy() { Log.e(TAG, "_NativeContextDestroy not implemented"); }
    /**
     * Called once per loader thread after the expansion files are in place; it receives the
     * controllers, the external files, cache, storage-root and internal files paths, the external
     * main OBB path and the AssetManager.
     */
    protected void _NativeDriveEngineCreate(
            VehicleController vehicleController,
            AnkiNotificationAdapter notificationAdapter,
            PaymentAdapter paymentAdapter,
            String externalFilesDirPathname,
            String externalCacheDirPathname,
            String directoryPathToExternalResources,
            String directoryPathToSemipermanentFiles,
            String mainObbFilePathname,
            AssetManager assetManager)
    { Log.e(TAG, "_NativeDriveEngineCreate not implemented"); }
    protected void _NativeDriveEngineDestroy() { Log.e(TAG, "_NativeDriveEngineDestroy not implemented"); }
    protected void _NativeNotifyLowMemory() { Log.e(TAG, "_NativeNotifyLowMemory not implemented"); }
    protected void _NativeOnPause() { Log.e(TAG, "_NativeOnPause not implemented"); }
    protected void _NativeOnResume() { Log.e(TAG, "_NativeOnResume not implemented"); }
    protected void _NativeOnStart() { Log.e(TAG, "_NativeOnStart not implemented"); }
    protected void _NativeOnStop() { Log.e(TAG, "_NativeOnStop not implemented"); }
    protected void _NativeOnWindowFocusChanged(boolean hasFocus) { Log.e(TAG, "_NativeOnWindowFocusChanged not implemented"); }
    protected void _NativeSetupBreakpad(String dumpsPathname) { Log.e(TAG, "_NativeSetupBreakpad not implemented"); }
    protected void _NativeOnTextChanged(String changed) { Log.e(TAG, "_NativeOnTextChanged not implemented"); }
    protected void _NativeOnSubmit() { Log.e(TAG, "_NativeOnSubmit not implemented"); }
    protected void _NativeSetRamsUrlForOverDriveProject(String ramsUrl) { Log.e(TAG, "_NativeSetRamsUrlForOverDriveProject not implemented"); }
    protected void _NativeEnableDevMenu() { Log.e(TAG, "_NativeEnableDevMenu not implemented"); }
    protected void _NativeEnableABTesting(boolean enable) { Log.e(TAG, "_NativeEnableABTesting not implemented"); }
    protected void _NativeHandleABTestingForceURL(String forceUrl) { Log.e(TAG, "_NativeHandleABTestingForceURL not implemented"); }
    protected void _NativeHandleLocationCountryOverride(final String param) { Log.e(TAG, "_NativeHandleLocationCountryOverride not implemented"); }
    protected void _NativeReceivePushNotification(String notification) { Log.e(TAG, "_NativeReceivePushNotification not implemented"); }
    protected void _NativeReceiveStoreRedeemGUID(String guid) { Log.e(TAG, "_NativeReceiveStoreRedeemGUID not implemented"); }
    protected void _NativeReportNativeCrashToDAS(String appRunId) { Log.e(TAG, "_NativeReportNativeCrashToDAS not implemented"); }
    protected void _NativeStartWebService() { Log.e(TAG, "_NativeStartWebService not implemented"); }

    /**
     * Set first thing in onCreate. Every static helper below dereferences it, so none of them may
     * run before an activity has been created.
     */
    private static Activity sContext;
    /**
     * Assigned only in transitionToUnity; openKeyboard, receiveBackspaceEvent and
     * receiveNumberEvent need that to have run first.
     */
    private static FixedBackspaceEditText sPlaceHolderEditText;

    private WifiLockHolder mWifiLockHolder;
    private LinearLayout mRootLayout;
    private ProgressBar mPleaseWaitPB;
    private VideoView mSplashVideoView;

    private AssetManager mAssetManager;
    /**
     * Set to true only by the loader thread, after _NativeDriveEngineCreate returns. Until then
     * the lifecycle callbacks skip their _NativeOn* forwards, and onDestroy skips destroying the
     * engine.
     */
    private boolean mIsAppStarted = false;
    /**
     * A Thread can be started only once, so loadDriveEngine must build a new one before each start
     * in startLoadingApp or reloadDriveEngine; a second start of the same object throws
     * IllegalThreadStateException.
     */
    private Thread mLoadingThread;
    /**
     * Created in onCreate only when crash reporting is enabled at that point; otherwise it stays
     * null, which storeGameIDInPrefs checks before use.
     */
    private NativeCrashManager mNativeCrashManager;
    private VehicleController mVehicleController;
    /**
     * Optional game id added as the "game" field of the crash description; null or empty leaves
     * the field out.
     */
    private String mGameId;

    // Focus gained before loading finished; it is forwarded to Unity once its view is in place.
    private boolean mTellUnityItHasWindowFocus = false;
    /**
     * False until the first loader thread finishes creating the engine; while false,
     * onWindowFocusChanged holds back focus gains from the Unity player.
     */
    private boolean mThreadCompleted;

    /**
     * Created during construction on the main thread, so runnables posted here (keyboard hiding,
     * progress bar updates) run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * This class does not assign it; whatever value it holds when the loader runs is passed
     * straight to _NativeDriveEngineCreate.
     */
    protected AnkiNotificationAdapter mNotificationAdapter;
    private PaymentAdapter mPaymentAdapter;

    // Set once Unity reports that its GL context was created. If onPause()
    // arrives before that, the Unity player is torn down so it can be recreated.
    private boolean mIsUnityGLContextInitialized = false;

    /**
     * The order matters. The profiler and sContext come first, preferences are migrated before
     * reporting is checked, and loadFromContext fills APP_VERSION_CODE before the expansion checks
     * use it. loadDriveEngine only builds the loader; it is started later by checkARTAndLoadApp,
     * either directly or through the dialog's Continue button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CpuProfiler.GetInstance();
        // Java-side trace output goes to java_tracing.json in the app's external files directory.
        CpuThreadProfiler.SetChromeTracingFile(getExternalFilesDir(null).getAbsolutePath() + "/java_tracing.json");

        // Do this first, before we start doing anything else.
        sContext = this;

        Log.i(TAG, "onCreate#AnkiActivity");

        super.onCreate(savedInstanceState);

        // Must run before getReportingDisabled below, so that a value stored under the old crash
        // key is honored on this launch.
        migratePrefsValues();
        DAS.setContext(this);

        // DAS.DisableNetwork is applied only here, so a setReportingEnabled change takes effect
        // for DAS at the next onCreate.
        if (getReportingDisabled()) {
            DAS.DisableNetwork(2);
        }
        mAssetManager = getAssets();

        APP_RUN_ID = UUID.randomUUID().toString();
        DEVICE_ID_FILENAME = getExternalFilesDir(null).getAbsolutePath() + "/uniqueDeviceID.dat";
        DEVICE_ID = DAS.getDeviceID(DEVICE_ID_FILENAME);
        SYSTEM_NAME = DAS.getSystemName();
        MODEL = DAS.getModel();
        OSVersion = DAS.getAndroidOsVersion();

        // Fills APP_VERSION_NAME, APP_VERSION_CODE and DAS_VERSION_NAME, which the expansion
        // marker checks and patch OBB name below depend on.
        AnkiActivity.loadFromContext(this);
        // configureDAS reads the config asset through mAssetManager, which is why getAssets() is
        // stored above first.
        configureDAS();

        _NativeContextCreate();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        mThreadCompleted = false;

        // Only builds the loader thread here; nothing runs until startLoadingApp calls start().
        loadDriveEngine();

        if (BuildConfigHelper.ENABLE_DEVICE_NAME_REPORTING) {
            DAS.Event("device.name", "%s", getDeviceName());
        }

        mVehicleController = new VehicleController(this, BuildConfigHelper.ENABLE_VERBOSE_LOGGING);
        mVehicleController.onCreate();
        mPaymentAdapter = new PaymentAdapter(this);
        mWifiLockHolder = new WifiLockHolder((WifiManager)sContext.getSystemService(Context.WIFI_SERVICE));

        // Set up async crash reporting if it's enabled.
        if(crashReportingEnabled()) {
            // Set up breakpad's filesystem minidump writing.
            Constants.loadFromContext(this);

            // The minidump path is the HockeyApp dumps directory plus "<APP_RUN_ID>.dmp", so each
            // run writes its own file, for example "<dumps>/3f2a-....dmp".
            _NativeSetupBreakpad(NativeCrashManager.getDumpsDirectory(this) + File.separator + APP_RUN_ID + ".dmp");
            // When the crash manager uploads a native crash for a run id, that id is passed back
            // to the engine through _NativeReportNativeCrashToDAS.
            mNativeCrashManager = NativeCrashManager.getInstance(this, APP_RUN_ID, BuildConfigHelper.HOCKEYAPP_APP_ID, DEVICE_ID, new NativeCrashManagerListener() {
                @Override
                public void onUploadCrash(String runId) {
                    _NativeReportNativeCrashToDAS(runId);
                }
            });
            // The description is written now without a game id; storeGameIDInPrefs rewrites it
            // whenever the id changes.
            mNativeCrashManager.updateDescriptionFile(getCrashDescriptionJSON());
        }

        // With OBB files missing, a non-cancelable dialog appears whose only button finishes the
        // activity, and the loader thread is never started.
        if (!expansionFilesDelivered()) {
            DAS.Event("android.missing_obb_files", "");
            showMissingOBBDialog();
        } else {
            checkARTAndLoadApp();
        }
    }

    @Override
    public void onLowMemory() {
        DAS.Warn("low_memory_warning", "onLowMemory()");
        _NativeNotifyLowMemory();
    }

    /**
     * Levels below TRIM_MEMORY_UI_HIDDEN are only logged. Levels at or above
     * TRIM_MEMORY_RUNNING_CRITICAL, which include every background level such as
     * TRIM_MEMORY_COMPLETE, are logged and also passed to the engine as low memory.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level < TRIM_MEMORY_UI_HIDDEN)
           DAS.Warn("onTrimMemory", "%d", level);
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            DAS.Warn("onTrimMemory", "%d", level);
            _NativeNotifyLowMemory();
        }
    }

    /**
     * The engine is destroyed only if the loader got as far as creating it. The native context,
     * made unconditionally in onCreate, is always destroyed, and DAS is closed last so the steps
     * before it can still report.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        mVehicleController.onDestroy();
        if (mIsAppStarted) {
            _NativeDriveEngineDestroy();
        }
        _NativeContextDestroy();

        DAS.Close();
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

        // The engine hears about the pause before the GL check below, which may destroy it.
        if (mIsAppStarted) {
            _NativeOnPause();
        }

        // The GL flag is set only by setUnityGLContextInitialized and is never cleared, so this
        // teardown can happen only in pauses before Unity first reports a context.
        if (!mIsUnityGLContextInitialized && mUnityPlayer != null) {
            // Unity never got a GL context: drop the player and the drive engine so
            // that onNewIntent() can start them again from scratch.
            Log.i(TAG, "onPause :: Unity GL Context not initialized: Destroy UnityPlayer");

            DAS.Event("android.onPause.glContextInvalid", "");

            // The loader checks its interrupt flag after extracting the expansion files and
            // returns before creating the engine; extraction itself is synchronized, so a later
            // loader waits for this one to finish unpacking.
            if (mLoadingThread != null) {
                mLoadingThread.interrupt();
                mLoadingThread = null;
            }

            mUnityPlayer.quit();
            mUnityPlayer = null;
            // The engine is destroyed here whether or not mIsAppStarted is set; onNewIntent later
            // builds and starts a new loader.
            _NativeDriveEngineDestroy();


        }

        mVehicleController.onPause();
        closeKeyboard();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        if (mIsAppStarted) {
            _NativeOnResume();
        }
        mVehicleController.onResume();
        checkForCrashes();
        // Keyboard hiding is posted through mHandler to run 200 ms later, and acts on whichever
        // view has focus at that moment.
        closeKeyboard(200);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent");

        // mUnityPlayer is null only after the onPause teardown, so this branch rebuilds the player
        // and restarts loading. Otherwise the new intent is treated as a deep link and handled at
        // once on the UI thread.
        if (mUnityPlayer == null) {
            Log.i(TAG, "onNewIntext :: restart Unity");

            mUnityPlayer = new UnityPlayer(this);
            setContentView(mUnityPlayer);
            mUnityPlayer.requestFocus();
            loadDriveEngine();
            // startLoadingApp starts the thread that loadDriveEngine just built. The first loader
            // already set mIsAppStarted, so this loader does not call transitionToUnity again.
            startLoadingApp();

        } else {
            HandleDeepLink(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged: " + hasFocus);

        // A focus gain that arrives before the loader has finished is recorded rather than passed
        // to super; transitionToUnity replays it once the Unity view is in the layout. Focus
        // losses always reach super.
        if (hasFocus && !mThreadCompleted) {
            mTellUnityItHasWindowFocus = true;
        } else {
            super.onWindowFocusChanged(hasFocus);
        }

        if (!hasFocus) {
            closeKeyboard();
        }

        // The engine hears both gains and losses once it exists, including a gain deferred above.
        if (mIsAppStarted) {
            _NativeOnWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
        if (mIsAppStarted) {
            _NativeOnStart();
        }
        mVehicleController.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mIsAppStarted) {
            _NativeOnStop();
        }
        mVehicleController.onStop();
    }

    /**
     * Destroys the running engine, then builds and starts a new loader. That loader checks the
     * expansion files again and recreates the engine; since mIsAppStarted is already true, the
     * layout is not rebuilt.
     */
    public void reloadDriveEngine() {
        DAS.Info("reloadDriveEngine", "called");
        _NativeDriveEngineDestroy();
        DAS.Info("reloadDriveEngine", "DriveEngine destroyed");
        loadDriveEngine();
        mLoadingThread.start();
    }

    private void checkARTAndLoadApp() {
        // Only on exactly API level 19, and only when DAS.isUsingART() reports true, does the user
        // see the dialog first; Continue there leads to startLoadingApp.
        if (DAS.isUsingART() && isRunningKitKat()) {
            showARTDialog();
        } else {
            startLoadingApp();
        }
    }

    /**
     * Interrupts any previous loader and replaces it with a new, unstarted thread. Inside the
     * thread, the order is directories, expansion unpack, interrupt check, deep link, engine
     * creation, pending push, and a one-time transition to the Unity layout.
     */
    private void loadDriveEngine() {
        if (mLoadingThread != null) {
            mLoadingThread.interrupt();
            mLoadingThread = null;
        }
        mLoadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                new ANKI_CPU_TICK("loadDriveEngine", Float.MAX_VALUE, 0);
                DAS.Info("loadDriveEngine.run", "started");
                long startTime = System.nanoTime();
                Intent intent = getIntent();

                createDirectories();
                // Throws an Error when the expansion files cannot be prepared; that Error leaves
                // run() uncaught and goes to the thread's uncaught-exception handler.
                extractExpansionFiles();
                // onPause() interrupted this loader and tore the engine down; onNewIntent() starts a new one.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                long expansionCompleteTime = System.nanoTime();
                // Nanoseconds divided by 1,000,000 give milliseconds; for example, 2,500,000,000
                // ns gives 2500.
                long durationMS = (expansionCompleteTime - startTime) / 1000000;

                if(BuildConfigHelper.ENABLE_VERBOSE_LOGGING) {
                    Log.d(TAG, "start_to_expansion_complete_time_milliseconds = " + durationMS);
                }

                // getExternalObbFile returns a file only when the external main OBB exists with
                // exactly MAIN_OBB_FILE_SIZE bytes; a wrong-sized file is deleted on the way.
                final File obbFile = getExternalObbFile(BuildConfigHelper.MAIN_OBB_FILE_NAME, BuildConfigHelper.MAIN_OBB_FILE_SIZE);
                final String obbPath = FileUtils.getAbsolutePath(obbFile, "");
                // The launching intent's deep link is applied on this thread, before the engine is
                // created.
                HandleDeepLink(intent);
                DAS.Info("loadDriveEngine.run", "DriveEngine create");
                String extFilesDirPath = getExternalFilesDir(null).getAbsolutePath();
                String extCacheDirPath = getExternalCacheDir().getAbsolutePath();
                String extResDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String semiPermanentStorageDirPath = getFilesDir().getAbsolutePath();
                _NativeDriveEngineCreate(mVehicleController, mNotificationAdapter, mPaymentAdapter, extFilesDirPath, extCacheDirPath, extResDirPath, semiPermanentStorageDirPath, obbPath, mAssetManager);

                // A push stored while the app was not running is delivered once the engine exists,
                // and then every push key is cleared so the next load does not deliver it again.
                if (isPushNotificationAvailable()) {
                    String pendingPush = getSharedPrefs().getString(AnkiActivity.PUSH_IO_PENDING_PUSH_KEY, "");
                    if (pendingPush != null && !pendingPush.isEmpty()) {
                        _NativeReceivePushNotification(pendingPush);
                    }
                    clearPushNotification();
                }

                // when engine is done loading call transition screen
                if (!mIsAppStarted) {
                    mIsAppStarted = true;
                    mThreadCompleted = true;
                    transitionToUnity();
                }
            }
        });
    }


    private void HandleDeepLink(Intent intent) {
        // Grab the scheme/host/path data
        String action = intent.getAction();
        Uri data = intent.getData();

        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            String scheme = data.getScheme(); // "overdrive"
            if (scheme != null && scheme.equals("overdrive")) {
                String host = data.getHost();

                if (host != null && host.equals("settings")) {
                    String path = data.getPath();
                    if (path != null) {
                        String query = data.getQuery();

                        if (path.equals("/ramsUrl")) {
                            if (query != null) {
                                _NativeSetRamsUrlForOverDriveProject(query);
                            }
                        } else if (path.equals("/dev")) {
                            if (query != null && query.equals("enabled=true")) {
                                _NativeEnableDevMenu();
                            }
                        } else if (path.equals("/abtesting")) {
                            if (query != null) {
                                if (query.equals("enabled=true")) {
                                    DAS.Info(TAG, "Enabling A/B Testing");
                                    _NativeEnableABTesting(true);
                                } else if (query.equals("enabled=false")) {
                                    DAS.Info(TAG, "Disabling A/B Testing");
                                    _NativeEnableABTesting(false);
                                }
                            }
                        } else if (path.startsWith("/abtesting/force")) {
                            if (query != null) {
                                DAS.Info(TAG, "A/B Testing force URL Query : '" + query + "'");
                                _NativeHandleABTestingForceURL(query);
                            }
                        } else if (path.equals("/webservice")) {
                            _NativeStartWebService();
                        } else if (path.equals("/location")) {
                            // The value after the last "="; for example, "country=US" splits into
                            // ["country", "US"] and passes "US".
                            if (query != null && query.startsWith("country=")) {
                                String[] pairComponents = query.split("=");
                                String value = pairComponents[pairComponents.length - 1];
                                _NativeHandleLocationCountryOverride(value);
                            }
                        }
                    }
                } else if (host != null && host.equals("store")) {
                    String path = data.getPath();
                    if (path != null) {
                        String query = data.getQuery();

                        if (path.equals("/redeem")) {
                            if (query != null) {
                                // Needs exactly one "=" with text on both sides; "guid=abc" passes
                                // "abc", while "guid=a=b" splits into three parts and is ignored.
                                String[] splitString = query.split("=");
                                if (splitString.length == 2) {
                                    String key = splitString[0];
                                    String value = splitString[1];

                                    if (key.equals("guid")) {
                                        _NativeReceiveStoreRedeemGUID(value);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    // DO NOT ADD ANY CALLS TO DAS IN THIS FUNCTION!
    private void startLoadingApp() {
        // Runs on the UI thread. It copies the bundled patch OBB out first, applies fullscreen
        // when Unity's settings ask for it (the default is yes), then starts the loader. The
        // loader must be a fresh, unstarted thread from loadDriveEngine.
        Log.i(TAG, "startLoadingApp");
        extractPatchObbFile();
        if( mUnityPlayer == null ) {
            Log.w(TAG, "startLoadingApp: UnityPlayer is null. Can not hide status bar");
        } else {
            if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        mLoadingThread.start();
    }

    /**
     * Does nothing until the loader has set mThreadCompleted. It then swaps in the activity layout
     * on the UI thread, wires the hidden edit text to the engine, inserts the Unity view and
     * replays any deferred focus gain.
     */
    private void transitionToUnity() {
        if (mThreadCompleted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ANKI_CPU_TICK("transitionToUnity", Float.MAX_VALUE, 0);
                    DAS.Info(TAG, "transitionToUnity::run");
                    setContentView(ResourceHelper.layout.overdrive_activity_layout);
                    mRootLayout = (LinearLayout)findViewById(ResourceHelper.id.root);
                    sPlaceHolderEditText = (FixedBackspaceEditText)findViewById(ResourceHelper.id.keyboardEditText);
                    sPlaceHolderEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            DAS.Info(TAG, "onTextChanged: %s", s.toString());
                            // Each edit sends the edit text's whole current content to the engine,
                            // not just the changed characters; for example, typing "ab" sends "a"
                            // and then "ab".
                            _NativeOnTextChanged(s.toString());
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    sPlaceHolderEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                            DAS.Info(TAG, "onEditorAction actionId: " + actionId);

                            // PREVIOUS hides the keyboard and DONE submits. Returning false leaves
                            // the event unconsumed, so the editor's default action handling still
                            // runs.
                            if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                                closeKeyboard();
                            } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                                _NativeOnSubmit();
                            }

                            return false;
                        }
                    });

                    // Index 0 places the Unity view ahead of the children already in the root
                    // layout, filling it in both directions.
                    mRootLayout.addView(mUnityPlayer.getView(), 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    if (mTellUnityItHasWindowFocus) {
                        mTellUnityItHasWindowFocus = false;
                        // mThreadCompleted is now true, so this call reaches super and Unity
                        // receives the focus it missed; the flag is cleared first so the replay
                        // happens once.
                        sContext.onWindowFocusChanged(true);
                    }
                }
            });
        }
    }

    /**
     * One preferences file named after the package holds reporting, push and migration keys. It
     * goes through getAppPackage and therefore needs sContext.
     */
    private SharedPreferences getSharedPrefs()
    {
        return getApplicationContext().getSharedPreferences(getAppPackage(), MODE_PRIVATE);
    }

    private SharedPreferences.Editor getSharedPrefsEditor() {
        return getSharedPrefs().edit();
    }

    /**
     * Runs only when the old crash key exists. For example, CrashReporting.Enabled=false becomes
     * ReportingDisabled=true. The old DAS key is removed without being read, and commit writes
     * synchronously, so the check in onCreate sees the result.
     */
    private void migratePrefsValues() {
        SharedPreferences sharedPrefs = getSharedPrefs();

        if (sharedPrefs.contains(OLD_CRASH_REPORTING_ENABLED_PREFS_KEY)) {
            boolean crashReportingEnabled = sharedPrefs.getBoolean(OLD_CRASH_REPORTING_ENABLED_PREFS_KEY, true);
            boolean reportingDisabled = !crashReportingEnabled;
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putBoolean(REPORTING_DISABLED_PREFS_KEY, reportingDisabled);
            prefsEditor.remove(OLD_DAS_REPORTING_ENABLED_PREFS_KEY);
            prefsEditor.remove(OLD_CRASH_REPORTING_ENABLED_PREFS_KEY);
            prefsEditor.commit();
        }
    }

    /**
     * Despite the name, the id is kept only in mGameId, with null or empty meaning none; the crash
     * description file is regenerated when crash reporting is on and the manager exists.
     */
    public void storeGameIDInPrefs(String gameId) {
        if( gameId != null && !gameId.isEmpty() ) {
            mGameId = gameId;
        } else {
            mGameId = null;
        }
        if( crashReportingEnabled() && mNativeCrashManager != null ) {
            mNativeCrashManager.updateDescriptionFile(getCrashDescriptionJSON());
        }
    }

    public void removeGameIDFromPrefs() {
        storeGameIDInPrefs(null);
    }

    /**
     * Builds a small JSON object by hand in LinkedHashMap insertion order: apprun, device, then
     * game and name when present. Backslashes are escaped before quotes, so a value a"b\ becomes
     * "a\"b\\"; the reverse order would double the backslash added for the quote.
     */
    private String getCrashDescriptionJSON() {
        String jsonDescription = "";

        LinkedHashMap<String, String> kv = new LinkedHashMap<String, String>();
        kv.put("apprun", APP_RUN_ID);
        kv.put("device", DEVICE_ID);
        if( mGameId != null && !mGameId.isEmpty() ) {
            kv.put("game", mGameId);
        }

        if (BuildConfigHelper.ENABLE_DEVICE_NAME_REPORTING) {
            kv.put("name", getDeviceName());
        }

        jsonDescription += "{";
        boolean first = true;
        for (String key : kv.keySet()) {
            if (first) {
                first = false;
                jsonDescription += "\n";
            } else {
                jsonDescription += ",\n";
            }
            jsonDescription += String.format("  \"%s\": \"%s\"", key, kv.get(key).replace("\\", "\\\\").replace("\"", "\\\""));
        }
        jsonDescription += "\n}\n";

        return jsonDescription;
    }

    /**
     * Both the build flag and the user's stored preference must allow reporting.
     */
    private boolean crashReportingEnabled()
    {
        return BuildConfigHelper.ENABLE_CRASH_REPORTING && !getReportingDisabled();
    }

    private boolean getReportingDisabled()
    {
        return getSharedPrefs().getBoolean(REPORTING_DISABLED_PREFS_KEY, false);
    }

    /**
     * Called on every onResume. The instanceof check keeps the DAS-reporting handler from being
     * wrapped around itself again, while the HockeyApp CrashManager is registered on each call,
     * with auto-upload and the current crash description.
     */
    private void checkForCrashes()
    {
        boolean enabled = crashReportingEnabled();
        DAS.Info("OverDriveActivity.CheckForCrashes", "reporting enabled is: " + enabled);
        if(enabled) {
            Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (!(currentHandler instanceof ExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(currentHandler));
            }

            CrashManager.register(this, BuildConfigHelper.HOCKEYAPP_APP_ID, new CrashManagerListener() {
                @Override
                public String getUserID() {
                    return DEVICE_ID;
                }

                @Override
                public String getDescription() {
                    return getCrashDescriptionJSON();
                }

                @Override
                public boolean shouldAutoUploadCrashes() {
                    return true;
                }
            });
        }
    }

    /**
     * The packaged config is copied to internal storage first; a file of the same name at the
     * external storage root replaces it only when ENABLE_DAS_CONFIG_OVERRIDE is set and the file
     * exists. DAS logs and game logs go to two directories under the external cache directory.
     */
    private void configureDAS() {
        copyAssetToInternalStorage(mAssetManager, DAS_CONFIG_FILE_NAME);
        File dasConfigFile = new File(getFilesDir(), DAS_CONFIG_FILE_NAME);
        File dasConfigOverrideFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), DAS_CONFIG_FILE_NAME);
        if (BuildConfigHelper.ENABLE_DAS_CONFIG_OVERRIDE && dasConfigOverrideFile.exists()) {
            dasConfigFile = dasConfigOverrideFile;
            Log.w(TAG, "Using override configuration file at " + dasConfigFile.getAbsolutePath());
        }
        DAS.Configure(
                dasConfigFile.getAbsolutePath(),
                new File(getExternalCacheDir(), "DASLogs").getAbsolutePath(),
                new File(getExternalCacheDir(), GAME_LOGS_DIR).getAbsolutePath());
    }

    private boolean isRunningKitKat() {
        // Matches only API level 19 exactly; later levels do not.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    private void showMissingOBBDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getResources().getString(ResourceHelper.string.missing_obb_dialog_title));
        alertDialogBuilder
                .setMessage(getResources().getString(ResourceHelper.string.missing_obb_dialog_message))
                .setCancelable(false)

                .setPositiveButton(ResourceHelper.string.missing_obb_dialog_button_exit, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * Continue starts the normal loading path; Exit finishes the activity and opens the system
     * developer settings screen.
     */
    private void showARTDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getResources().getString(ResourceHelper.string.art_dialog_title));
        alertDialogBuilder
                .setMessage(getResources().getString(ResourceHelper.string.art_dialog_message))
                .setCancelable(true)

                .setPositiveButton(ResourceHelper.string.art_dialog_button_continue, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        startLoadingApp();
                    }
                })
                .setNegativeButton(ResourceHelper.string.art_dialog_button_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Returns "" unless device name reporting is built in; otherwise it returns the Bluetooth
     * device name.
     */
    public String getDeviceName() {
        String deviceName = "";

        if(BuildConfigHelper.ENABLE_DEVICE_NAME_REPORTING) {
            deviceName = DeviceUtils.getBluetoothDeviceName();
        }
        return deviceName;
    }

    /**
     * Overwrites the target file on each call. If the asset itself cannot be opened, the output
     * stream is never created and an earlier copy stays; any IOException is only logged, so
     * configureDAS carries on.
     */
    private void copyAssetToInternalStorage(AssetManager assetManager, String assetName) {
        File outFile = new File(getFilesDir(), assetName);
        try (InputStream is = assetManager.open(assetName); OutputStream os = new FileOutputStream(outFile)) {
            byte[] data = new byte[is.available()];
            is.read(data);
            os.write(data);
            is.close();
            os.close();
        } catch(IOException e) {
            Log.w("InternalStorage", "Error writing " + outFile, e);
        }
    }

    private void createDirectories() {
        File gameLogRootDir = new File(getExternalCacheDir(), GAME_LOGS_DIR);
        // mkdir creates a single level, so this relies on the external cache directory already
        // existing; its result is not checked.
        gameLogRootDir.mkdir();  // Simply ensure that the GAME_LOGS_DIR exists in the ExternalCacheDir.
    }

    /**
     * Returns -1 when the file is missing or unreadable, or when its first token is not an int;
     * for example, "1234\n" gives 1234 and "abc" gives -1.
     */
    private int readFirstIntFromFile(File intFile) {
        int lineInt = -1;
        try {
            Scanner intScanner = new Scanner(intFile);
            if (intScanner.hasNextInt()) {
                lineInt = intScanner.nextInt();
            }
            intScanner.close();
        } catch (IOException e) {
            // Error reading File, do nothing
        }
        return lineInt;
    }

    /**
     * Replaces the file's content with the decimal number and a newline, for example "42\n"; on
     * IOException it reports the failure and returns false.
     */
    private boolean writeIntToFile(File intFile, int intToWrite) {
        boolean success = true;
        BufferedWriter writer;
        try {
            writer = new BufferedWriter(new FileWriter(intFile));
            writer.write(Integer.toString(intToWrite));
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            DAS.Error("android.write_int_to_file_failed", "Failed to write %d to %s, got exception %s", intToWrite, FileUtils.getAbsolutePath(intFile), e.getMessage());
            Log.e(TAG, Log.getStackTraceString(e));
            success = false;
        }
        return success;
    }

    /**
     * False when the expansion directory is missing, when the version file is missing, or when its
     * first int differs from APP_VERSION_CODE; each case is reported separately.
     */
    private boolean expansionVersionFileMatches() {
        boolean matches = false;
        File expansionDir = getExternalFilesDir(EXPANSION_DIR);
        if (!FileUtils.isDirectory(expansionDir)) {
            DAS.Error("android.expansion_dir_does_not_exist", "%s", FileUtils.getAbsolutePath(expansionDir));
        } else {
            File versionFile = new File(expansionDir, EXPANSION_VERSION_FILE_NAME);
            if (!FileUtils.isFile(versionFile)) {
                DAS.Event("android.expansion_version_file_does_not_exist", "%s", FileUtils.getAbsolutePath(versionFile));
            } else {
                int versionFromFile = readFirstIntFromFile(versionFile);
                if (APP_VERSION_CODE == versionFromFile) {
                    matches = true;
                } else {
                    DAS.Event("android.expansion_version_mismatch", "Expected %d, found %d", APP_VERSION_CODE, versionFromFile);
                }
            }
        }
        return matches;
    }

    /**
     * Both the written and the compared sizes use the same int cast, so they still agree for large
     * files; for example, 3,000,000,000 bytes casts to -1,294,967,296 on both sides.
     */
    private boolean expansionSizeFileMatches() {
        boolean matches = false;
        File expansionDir = getExternalFilesDir(EXPANSION_DIR);
        if (!FileUtils.isDirectory(expansionDir)) {
            DAS.Error("android.expansion_dir_does_not_exist", "%s", FileUtils.getAbsolutePath(expansionDir));
        } else {
            File sizeFile = new File(expansionDir, EXPANSION_SIZE_FILE_NAME);
            if (!FileUtils.isFile(sizeFile)) {
                DAS.Event("android.expansion_size_file_does_not_exist", "%s", FileUtils.getAbsolutePath(sizeFile));
            } else {
                int sizeFromFile = readFirstIntFromFile(sizeFile);
                if ((int)BuildConfigHelper.MAIN_OBB_FILE_SIZE == sizeFromFile) {
                    matches = true;
                } else {
                    DAS.Event("android.expansion_size_mismatch", "Expected %d, found %d", (int)BuildConfigHelper.MAIN_OBB_FILE_SIZE, sizeFromFile);
                }
            }
        }
        return matches;
    }

    /**
     * Deletes the whole expansion directory unless both markers match. A directory left by an
     * interrupted or failed unpack has no version file, so it is wiped as well.
     */
    private void removeOldExpansionFiles() {
        // Remove old resources directory (no longer used)
        File oldResourcesDir = new File(getExternalFilesDir(null), OLD_RESOURCES_DIR);
        if (FileUtils.isDirectory(oldResourcesDir)) {
            DAS.Event("android.remove_old_expansion_files.old_resources_dir", "%s", FileUtils.getAbsolutePath(oldResourcesDir));
            FileUtils.deleteRecursive(oldResourcesDir);
        }

        // Check current resources directory version and size
        File expansionDir = getExternalFilesDir(EXPANSION_DIR);
        if (!FileUtils.isDirectory(expansionDir)) {
            DAS.Error("android.expansion_dir_does_not_exist", FileUtils.getAbsolutePath(expansionDir));
        } else {
            if (!expansionVersionFileMatches() || !expansionSizeFileMatches()) {
                FileUtils.deleteRecursive(expansionDir);
            }
        }
    }

    /**
     * Writes every non-sound entry under path while a separate thread updates a progress bar whose
     * unit is bytes. halfPercentWorth is the byte count for half a percent of the main OBB; for
     * example, a 200,000,000-byte OBB gives 1,000,000, and maxUpdateInOneGo gives 10,000,000.
     */
    private boolean unpackZip(String path, InputStream is) throws IOException {
        UpdateProgressThread progressThread = new UpdateProgressThread();
        progressThread.start();
        // Must come before the first updateProgress, which posts through the handler created here.
        progressThread.waitUntilReady();
        progressThread.updateProgress(0, 0);

        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            int totalRead = 0;
            int previousTotalRead = 0;
            int halfPercentWorth = (int)BuildConfigHelper.MAIN_OBB_FILE_SIZE / 200;
            int maxUpdateInOneGo = 10*halfPercentWorth;

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File directory = entryFile(path, filename);
                    directory.mkdirs();
                } else {
                    // Sound files are not extracted; they only count toward the progress
                    if (filename.startsWith(OBB_SOUND_PATH)) {
                        totalRead += (int) ze.getSize();
                        int diff = totalRead - previousTotalRead;
                        if (diff >= halfPercentWorth) {
                            if (diff > maxUpdateInOneGo) {
                                for (int amountRead = previousTotalRead; amountRead < totalRead; amountRead += halfPercentWorth) {
                                    progressThread.updateProgress(amountRead, 50);
                                }
                            }
                            progressThread.updateProgress(totalRead, 0);
                            previousTotalRead = totalRead;
                        }
                    } else {
                        // Nothing here creates parent directories; they must come from earlier
                        // directory entries in the zip.
                        File f = entryFile(path, filename);
                        try (FileOutputStream fout = new FileOutputStream(f)) {
                            while ((count = zis.read(buffer)) != -1) {
                                fout.write(buffer, 0, count);
                                totalRead += count;
                                // Progress counts uncompressed bytes written and updates at most
                                // once per half percent.
                                if (totalRead - previousTotalRead >= halfPercentWorth) {
                                    previousTotalRead = totalRead;
                                    progressThread.updateProgress(totalRead, 0);
                                }
                            }
                        }
                        zis.closeEntry();
                    }
                }
            }
            zis.close();
        } catch (IOException e) {
            DAS.Event("android.unpack_zip_exception", "%s", e.getMessage());
            Log.e(TAG, Log.getStackTraceString(e));
            // quit() drops queued updates because the unpack failed; the IOException is rethrown
            // for extractExpansionFiles to handle.
            progressThread.quit();
            throw e;
        }

        // The last progress updates reach the screen before the caller moves on to the game.
        progressThread.quitSafely();
        try {
            progressThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the loader's isInterrupted check after extraction
            // still sees an onPause interrupt.
            Thread.currentThread().interrupt();
        }
        return true;
    }

    // An entry's file, which must lie inside the folder it is unpacked to.
    private static File entryFile(String path, String filename) throws IOException {
        File f = new File(path, filename);
        // The separator is appended so that a sibling such as "<path>2/x" does not pass as inside.
        // For example, entry "../x" resolves outside path and throws, and an entry naming the
        // folder itself fails as well.
        if (!f.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
            throw new IOException("Zip entry outside " + path + ": " + filename);
        }
        return f;
    }

    /**
     * Returns null when the asset is absent; callers that get a stream own it and must close it.
     */
    private InputStream getAssetManagerInputStream(String assetName) {
        InputStream is = null;

        try {
            is = mAssetManager.open(assetName);
        } catch (IOException e) {
            // Nothing found
        }

        return is;
    }

    /**
     * Looks in <external storage>/Android/obb/<package>/<obbName>. A file with the wrong length is
     * deleted and null is returned; for example, expecting 1000 bytes and finding 900 deletes the
     * file. Null is also returned when the file is absent.
     */
    private File getExternalObbFile(String obbName, long expectedSize) {
        final File sdDir = Environment.getExternalStorageDirectory();
        File obbFile;
        if (sdDir == null) {
            DAS.Error("android.external_storage_dir_null", "");
            obbFile = null;
        } else {
            obbFile = new File(sdDir, "Android/obb/" + getPackageName() + "/" + obbName);
            if (obbFile != null && obbFile.exists()) {
                if (obbFile.length() == expectedSize) {
                    return obbFile; // return the valid obb file
                } else {
                    DAS.Error("android.external_obb_size_mismatch", "%s : Expected %d, found %d", obbFile.getAbsolutePath(), expectedSize, obbFile.length());
                    // remove the corrupt obb file
                    final boolean success = obbFile.delete();
                    if (!success) {
                        DAS.Error("android.fail_to_delete_corrupt_obb_file", "%s", obbFile.getAbsolutePath());
                    }
                }
            }
            obbFile = null; // return null if not a valid obb file
        }
        return obbFile;
    }

    /**
     * Returns null when there is no valid external main OBB or it cannot be opened; failures are
     * reported, not thrown.
     */
    private InputStream getExternalMainObbInputStream() {
        InputStream is = null;
        File obbFile = getExternalObbFile(BuildConfigHelper.MAIN_OBB_FILE_NAME, BuildConfigHelper.MAIN_OBB_FILE_SIZE);
        if (obbFile != null) {
            try {
                is = new FileInputStream(obbFile);
            } catch (FileNotFoundException e) {
                DAS.Error("android.get_external_main_obb_input_stream.not_found.exception", "%s", e.getMessage());
            } catch (SecurityException e) {
                DAS.Error("android.get_external_main_obb_input_stream.security.exception", "%s", e.getMessage());
            }
        }
        return is;
    }

    /**
     * For example, version code 42 and package com.example.app give
     * "patch.42.com.example.app.obb".
     */
    private String getPatchObbFileName() {
        return "patch." + APP_VERSION_CODE + "." + getPackageName() + ".obb";
    }

    /**
     * True at once when both the main and patch OBBs are bundled as assets. Otherwise both must
     * exist in external storage with their exact expected sizes; the external patch is looked up
     * under getPatchObbFileName, not PATCH_OBB_FILE_NAME.
     */
    private boolean expansionFilesDelivered() {
        boolean delivered = true;
        final InputStream mainAssetStream = getAssetManagerInputStream(BuildConfigHelper.MAIN_OBB_FILE_NAME);
        if (mainAssetStream != null) {
            try {
                mainAssetStream.close();
            } catch (IOException e) {
                // ignore it, we'll reopen it later
            }
            final InputStream patchAssetStream = getAssetManagerInputStream(BuildConfigHelper.PATCH_OBB_FILE_NAME);
            if (patchAssetStream != null) {
                try {
                    patchAssetStream.close();
                } catch (IOException e) {
                    // ignore it, we'll reopen it later
                }
                return delivered;
            }
        }
        // Both files must otherwise be present in external storage
        final File mainObbFile = getExternalObbFile(BuildConfigHelper.MAIN_OBB_FILE_NAME, BuildConfigHelper.MAIN_OBB_FILE_SIZE);
        if (mainObbFile == null) {
            delivered = false;
        } else {
            final File patchObbFile = getExternalObbFile(getPatchObbFileName(), BuildConfigHelper.PATCH_OBB_FILE_SIZE);
            if (patchObbFile == null) {
                delivered = false;
            }
        }
        return delivered;
    }

    /**
     * Skips the copy when a correctly sized external patch OBB already exists. Otherwise it
     * creates the OBB directory if needed and streams the bundled patch asset there in 16 KiB
     * chunks; IOExceptions are reported and the method returns normally.
     */
    private void extractPatchObbFile() {

        File patchFile = getExternalObbFile(getPatchObbFileName(), BuildConfigHelper.PATCH_OBB_FILE_SIZE);
        if (patchFile != null) {
            return;
        }

        final File sdDir = Environment.getExternalStorageDirectory();
        final File obbDir = new File(sdDir, "Android/obb/" + getPackageName());
        if (!obbDir.isDirectory()) {
            boolean obbDirCreated = obbDir.mkdirs();
            if (!obbDirCreated && !obbDir.isDirectory()) {
                DAS.Error("android.extract_patch_obb.mkdirs_error", "Failed to create obbDir %s", obbDir);
            } else {
                DAS.Event("android.extract_patch_obb", "Created obbDir %s", obbDir);
            }
        }
        patchFile = new File(obbDir, getPatchObbFileName());

        try (final InputStream is = mAssetManager.open(BuildConfigHelper.PATCH_OBB_FILE_NAME);
             final OutputStream os = new FileOutputStream(patchFile)) {
            final byte[] buffer = new byte[1024 * 16];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            is.close();
            os.close();
        } catch (IOException e) {
            DAS.Error("android.extract_patch_obb.io_exception", "Could not extract patch obb file from assets to external storage. [%s]", e.getMessage());
        }
    }

    // Synchronized, so that a loader stopped by onPause() finishes its unpack before the next one starts.
    private synchronized void extractExpansionFiles() {
        // Delete out of date expansion files. This includes incomplete
        // expansion files caused by unpack error.
        removeOldExpansionFiles();

        // Expansion version file is only written after successful
        // expansion files unpack. This prevents running with incomplete
        // expansion files.
        if (expansionVersionFileMatches() && expansionSizeFileMatches()) {
            DAS.Info("android.expansion_version_and_size_match", "(%d,%d)", APP_VERSION_CODE, BuildConfigHelper.MAIN_OBB_FILE_SIZE);
        } else {
            // Every failure below deletes the expansion directory and throws an Error, which ends
            // the loader thread; the next launch then finds no markers and unpacks again.
            File expansionDir = getExternalFilesDir(EXPANSION_DIR);

            // getExternalFilesDir() is expected to have created the expansion directory
            if (!FileUtils.isDirectory(expansionDir)) {
                DAS.Error("android.mkdir_expansion_dir.failure", "%s", FileUtils.getAbsolutePath(expansionDir));
                throw new Error("Failed to create expansion directory");
            }
            DAS.Info("android.mkdir_expansion_dir.success", "%s", expansionDir.getAbsolutePath());

            // Run unpack of expansion files
            InputStream expansionIs = getAssetManagerInputStream(BuildConfigHelper.MAIN_OBB_FILE_NAME);
            if (expansionIs == null) {
                expansionIs = getExternalMainObbInputStream();
            }
            if (expansionIs == null) {
                DAS.Error("android.failed_to_get_obb_input_stream", "");
                throw new Error("Failed to read main OBB file");
            }
            boolean success = false;
            IOException ioException = null;
            try {
                success = unpackZip(expansionDir.getAbsolutePath(), expansionIs);
            } catch (IOException e) {
                ioException = e;
            }
            if (!success) {
                DAS.Error("android.failed_to_unpack_obb", "");
                FileUtils.deleteRecursive(expansionDir);
                if (null != ioException) {
                    throw new IOError(ioException);
                } else {
                    throw new Error("Failed to unpack OBB file");
                }
            } else {
                // Write success file to prevent unpacking expansion files
                // every time the app is run.
                if (!writeIntToFile(new File(expansionDir, EXPANSION_VERSION_FILE_NAME), APP_VERSION_CODE)) {
                    DAS.Error("android.failed_to_write_expansion_version_to_file", "");
                    FileUtils.deleteRecursive(expansionDir);
                    throw new Error("Failed to write expansion version info to file");
                } else if (!writeIntToFile(new File(expansionDir, EXPANSION_SIZE_FILE_NAME), (int)BuildConfigHelper.MAIN_OBB_FILE_SIZE)) {
                    DAS.Error("android.failed_to_write_expansion_size_to_file", "");
                    FileUtils.deleteRecursive(expansionDir);
                    throw new Error("Failed to write expansion size to file");
                }
            }
        }
    }

    /**
     * Throws a NullPointerException on the UI thread. It reaches the default uncaught-exception
     * handler, which is the DAS-reporting ExceptionHandler once checkForCrashes has run with
     * reporting enabled.
     */
    public void Crash() {
        runOnUiThread(new Runnable() {
            public void run() {
                throw new NullPointerException();
            }});
    }

    /**
     * A failed package lookup leaves the name "" and the code 1. DAS_VERSION_NAME takes the
     * "dasVersionName" meta-data string when present; if that lookup throws, it falls back to
     * APP_VERSION_NAME, and getDASVersionName covers a value that is still null.
     */
    public static void loadFromContext(Context c) {
        try {
            final PackageInfo pkgInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            APP_VERSION_NAME = pkgInfo.versionName;
            APP_VERSION_CODE = pkgInfo.versionCode;
        } catch(Exception e) {
            APP_VERSION_NAME = "";
            APP_VERSION_CODE = 1;
        }

        try {
            ApplicationInfo app = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            if (app != null) {
                if (app.metaData != null) {
                    String dVersion = app.metaData.getString("dasVersionName");
                    if (dVersion != null) {
                        DAS_VERSION_NAME = dVersion;
                    }
                }
            } else {
                DAS_VERSION_NAME = APP_VERSION_NAME;
            }
        }
        catch (PackageManager.NameNotFoundException e){
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
            DAS_VERSION_NAME = APP_VERSION_NAME;
        }
        catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            DAS_VERSION_NAME = APP_VERSION_NAME;
        }

    }

    /**
     * Comes from HockeyApp Constants, which onCreate loads only when crash reporting is enabled.
     */
    public static String getAppVersion()
    {
        return Constants.APP_VERSION;
    }

    /**
     * For example, "2.5.1.1234" becomes "2.5.1", while "2.5" has fewer than three parts and is
     * returned unchanged.
     */
    public static String getAppDisplayVersionName() {
        // Keep only the first three dot-separated components of the version name.
        final String versionName = APP_VERSION_NAME;
        final String[] versionChunks = versionName.split("\\.");
        String displayVersion = versionName;
        if( versionChunks.length >= 3 ) {
            displayVersion = versionChunks[0] + "." +
                    versionChunks[1] + "." +
                    versionChunks[2];
        }

        return displayVersion;
    }

    public static String getAppVersionName()
    {
        return APP_VERSION_NAME;
    }

    public static String getDASVersionName()
    {
        return DAS_VERSION_NAME != null ? DAS_VERSION_NAME : getAppVersionName();
    }

    public static String getAppPackage()
    {
        return sContext.getPackageName();
    }

    public static String getAppId()
    {
        return BuildConfigHelper.HOCKEYAPP_APP_ID;
    }

    /**
     * For example, values "Android", "Pixel" and "9" give "Android Pixel 9".
     */
    public static String getAppPlatform()
    {
        return SYSTEM_NAME + " " + MODEL + " " + OSVersion;
    }

    /**
     * False when the device has no Bluetooth adapter at all.
     */
    public boolean isBluetoothEnabled()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null) {
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }


    /**
     * Scans every NetworkInfo and stops at the first connected one of Wi-Fi type; false if there
     * is none.
     */
    public boolean isWifiConnected(){
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();

        for(int i=0; i<networks.length; i++){

            NetworkInfo info = networks[i];
            if(info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                connected = true;
                break;
            }
        }
        return connected;
    }

    /*
     * Returns a string of the WiFi connection's SSID
     * - If wifi is connected, SSID is returned
     * - If wifi is NOT connected, "Disconnected" is returned
     */
    public static String requestWifiName() {
        WifiManager wifiManager = (WifiManager)sContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssName;
        if (!wifiManager.isWifiEnabled()) {
            ssName = "Disconnected";
        } else if (wifiInfo != null) {
            ssName = wifiInfo.getSSID();
            if ("0x".equals(ssName)) { // a hidden SSID may be reported as "0x"
                ssName = "Disconnected";
            } else {
                // Strip off leading and ending quotes
                if (ssName.length() > 1) {
                    boolean firstIsQuote = ssName.charAt(0) == '"';
                    boolean lastIsQuote = ssName.charAt(ssName.length() - 1) == '"';
                    if (firstIsQuote && lastIsQuote) {
                        ssName = ssName.substring(1, ssName.length() - 1);
                    }
                }
            }
        } else {
            ssName = "Disconnected";
        }
        return ssName;
    }

    /**
     * 0 when there is no connection info. Otherwise the address is an int whose lowest byte is the
     * first octet, the layout unpackIpAddress expects.
     */
    public static int requestWifiIpAddress() {
        WifiManager wifiManager = (WifiManager)sContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        int conIpAddress;
        if (wifiInfo == null) {
            conIpAddress = 0;
        }
        else {
            conIpAddress = wifiInfo.getIpAddress();
        }

        return conIpAddress;
    }

    /**
     * Returns the first link-local IPv6 address on wlan0, or on eth0 when wlan0 does not exist,
     * and "" when none is found or interface lookup fails.
     */
    public static String requestWifiIpv6LinkLocalAddress() {
        try {
            // We don't particularly care if we pick wlan or eth, so we'll attempt to stick with wlan.
            NetworkInterface netIface = NetworkInterface.getByName("wlan0");
            if (netIface == null) {
                netIface = NetworkInterface.getByName("eth0");
            }
            if (netIface != null) {
                Enumeration<InetAddress> inetAddresses = netIface.getInetAddresses();
                if (inetAddresses != null) {
                    while (inetAddresses.hasMoreElements()) {
                        InetAddress inetAddress = inetAddresses.nextElement();
                        if ((inetAddress instanceof Inet6Address) && inetAddress.isLinkLocalAddress()) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {}

        return "";
    }

    /**
     * For example, 0x0A01A8C0 gives bytes C0, A8, 01, 0A, which InetAddress reads as 192.168.1.10.
     */
    private static byte[] unpackIpAddress(int ipAddress) {
        byte[] bytes = new byte[4];
        // The least significant byte of the int becomes bytes[0].
        bytes[0] = (byte)(ipAddress & 0x000000ff); // 00000000 00000000 00000000 000000XX -> XXXXXXXX
        bytes[1] = (byte)((ipAddress >> 8) & 0x000000ff); // 00000000 00000000 000000XX 00000000 -> XXXXXXXX
        bytes[2] = (byte)((ipAddress >> 16) & 0x000000ff); // 00000000 000000XX 00000000 00000000 -> XXXXXXXX
        bytes[3] = (byte)((ipAddress >> 24) & 0x000000ff); // 000000XX 00000000 00000000 00000000 -> XXXXXXXX
        return bytes;
    }

    private static int packIpAddress(byte[] bytes) {
        // Inverse of unpackIpAddress: bytes[0] becomes the least significant byte.
        return ((bytes[3] & 0x000000ff) << 24) |
                ((bytes[2] & 0x000000ff) << 16) |
                ((bytes[1] & 0x000000ff) << 8) |
                (bytes[0] & 0x000000ff);
    }

    /**
     * Finds the interface holding this address and packs the IPv4 broadcast of the matching
     * interface address; returns -1 when the address, interface or broadcast cannot be found.
     */
    private static int getBroadcastAddressFromIpAddress(int ipAddress) {
        try {
            InetAddress inetAddr = InetAddress.getByAddress(unpackIpAddress(ipAddress));
            if (inetAddr != null) {
                NetworkInterface netIface = NetworkInterface.getByInetAddress(inetAddr);
                if (netIface != null) {
                    List<InterfaceAddress> ifAddresses = netIface.getInterfaceAddresses();
                    if (ifAddresses != null) {
                        for (InterfaceAddress ifAddress : ifAddresses) {
                            if (ifAddress.getAddress().equals(inetAddr)) {
                                InetAddress broadcastInetAddress = ifAddress.getBroadcast();
                                if (broadcastInetAddress != null) {
                                    return packIpAddress(broadcastInetAddress.getAddress());
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (UnknownHostException | SocketException e) {
            // Swallow this exception; -1 is returned below.
        }
        return -1;
    }


    public static int requestWifiBroadcastAddress() {
        WifiManager wifiManager = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp.netmask != 0) {
            return dhcp.ipAddress & dhcp.netmask | ~dhcp.netmask;
        }
        else {
            // No netmask reported, so ask the network interface for its broadcast address (-1 if unknown).
            return getBroadcastAddressFromIpAddress(dhcp.ipAddress);
        }
    }

    /**
     * These four methods pass Wi-Fi and advertising state changes straight to the WifiLockHolder
     * created in onCreate.
     */
    public void onWifiStart() {
        mWifiLockHolder.onWifiStart();
    }

    public void onWifiStop() {
        mWifiLockHolder.onWifiStop();
    }

    public void onAdvertisingStart() {
        mWifiLockHolder.onAdvertisingStart();
    }

    public void onAdvertisingStop() {
        mWifiLockHolder.onAdvertisingStop();
    }

    /**
     * Stores the inverse as ReportingDisabled. crashReportingEnabled reads it on every call, but
     * DAS networking is only switched off in onCreate, so that part applies from the next launch.
     */
    public void setReportingEnabled(boolean enabled) {
        DAS.Info("AnkiActivity", "%s reporting", enabled ? "enabling" : "disabling");
        boolean disabled = !enabled;
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.putBoolean(REPORTING_DISABLED_PREFS_KEY, disabled);
        editor.commit();
    }

    /**
     * This class only reads and clears the flag; the getters below fall back to their defaults
     * while it is unset.
     */
    public boolean isPushNotificationAvailable() {
        return getSharedPrefs().getBoolean(AnkiActivity.PUSH_IO_HAS_UNPROCESSED_PUSH_KEY, false);
    }

    public boolean isPushNotificationEnabled() {
        return getSharedPrefs().getBoolean(AnkiActivity.PUSH_IO_ENABLED, true);
    }

    public void enablePushNotification() {
        DAS.Event("PUSHIO.Enabled", "%s", "TRUE");
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.putBoolean(PUSH_IO_ENABLED, true);
        editor.commit();
    }

    public void disablePushNotification() {
        DAS.Event("PUSHIO.Enabled", "%s", "FALSE");
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.putBoolean(PUSH_IO_ENABLED,false);
        editor.commit();
    }

    public String getPushNotificationMessage() {
        if (isPushNotificationAvailable())
            return getSharedPrefs().getString(AnkiActivity.PUSH_IO_MESSAGE_KEY, "");
        else
            return "";
    }

    public String getPushNotificationTitle() {
        if (isPushNotificationAvailable())
            return getSharedPrefs().getString(AnkiActivity.PUSH_IO_TITLE_KEY, "");
        else
            return "";
    }

    public String getPushNotificationActionButtonText() {
        if (isPushNotificationAvailable())
            return getSharedPrefs().getString(AnkiActivity.PUSH_IO_ACTION_KEY, PUSH_IO_ACTION_KEY_DEFAULT_VALUE);
        else
            return PUSH_IO_ACTION_KEY_DEFAULT_VALUE;
    }

    public String getPushNotificationDismissButtonText() {
        if (isPushNotificationAvailable())
            return getSharedPrefs().getString(AnkiActivity.PUSH_IO_DISMISS_KEY, PUSH_IO_DISMISS_KEY_DEFAULT_VALUE);
        else
            return PUSH_IO_DISMISS_KEY_DEFAULT_VALUE;
    }

    /**
     * The stored value is a string; for example, "12" gives 12, while "abc" or no unprocessed push
     * gives 0.
     */
    public int getPushNotificationUpgradePoints() {
        int points = 0;
        if (isPushNotificationAvailable()) {
            String stringValue = getSharedPrefs().getString(AnkiActivity.PUSH_IO_UPGRADE_POINTS_KEY, "0");
            try {
                points = Integer.valueOf(stringValue);
            } catch (Exception e) {
                // Fails to parse; keep empty
                DAS.Info(TAG, "Exception in parsing push notification points");
            }
        }
        return points;
    }

    /**
     * Removes every push key, including the pending push and its flag, then cancels all of this
     * app's posted notifications.
     */
    public void clearPushNotification() {
        DAS.Info(TAG, "Clearing Push Notifications");
        SharedPreferences.Editor editor = getSharedPrefsEditor();
        editor.remove(PUSH_IO_HAS_UNPROCESSED_PUSH_KEY);
        editor.remove(PUSH_IO_PENDING_PUSH_KEY);
        editor.remove(PUSH_IO_UPGRADE_POINTS_KEY);
        editor.remove(PUSH_IO_DISMISS_KEY);
        editor.remove(PUSH_IO_ACTION_KEY);
        editor.remove(PUSH_IO_TITLE_KEY);
        editor.remove(PUSH_IO_MESSAGE_KEY);
        editor.remove(PUSH_IO_TRIGGER_KEY);
        editor.remove(PUSH_IO_TRIGGER_SECTION_KEY);
        editor.commit();

        // Clear out all notifications posted by this app
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Runs on the UI thread: it sets the text, then either removes all filters when maxLength is 0
     * or caps input at maxLength characters. The soft keyboard is shown only if the edit text
     * gains focus, with the cursor moved to the end.
     */
    public static void openKeyboard(final String initialText, final int maxLength ) {
        DAS.Info(TAG, "request open keyboard: " + initialText + " maxLength: " + maxLength);
        sContext.runOnUiThread(new Runnable() {
            public void run() {
                new ANKI_CPU_TICK("openKeyboard", Float.MAX_VALUE, 0);
                sPlaceHolderEditText.setText(initialText);

                if( maxLength == 0 ) {
                    sPlaceHolderEditText.setFilters(new InputFilter[]{});
                } else {
                   sPlaceHolderEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
                }

                boolean success = sPlaceHolderEditText.requestFocus();
                if (success) {
                    sPlaceHolderEditText.setSelection(sPlaceHolderEditText.getText().length()); // seek to end of line
                    DAS.Info(TAG, "request focus worked, opening keyboard");
                    View view = sContext.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED); // this will show the keyboard (presumably)
                    }
                } else {
                    DAS.Info(TAG, "request focus failed");
                }
            }
        });
    }

    /**
     * Java heap in use in whole MiB; for example, a 64 MiB total with 16 MiB free gives 48.
     */
    public static int getAppMemoryUsage() {
        int usedMemMB;
        Runtime runtime = Runtime.getRuntime();
        if (runtime.totalMemory() <= runtime. freeMemory()) {
            DAS.Info(TAG, "request for app memory usage = 0");
            usedMemMB = 0;
        } else {
            usedMemMB = (int) ((runtime.totalMemory() - runtime.freeMemory()) / (1024l * 1024l));
            DAS.Info(TAG, "request for app memory usage = " + usedMemMB);
        }
        return usedMemMB;
    }

    /**
     * Memory above the system's low-memory threshold in whole MiB; for example, 1500 MiB available
     * with a 200 MiB threshold gives 1300.
     */
    public static int getAvailableMemory() {
        int availableMemoryMB;

        ActivityManager activityManager = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        if(memoryInfo.availMem <= memoryInfo.threshold) {
            // This shouldn't ever occur. Available memory shouldn't ever be <= the memory threshold.
            // But just to be thorough lets consider that possibility.
            DAS.Info(TAG, "request for available memory = 0");
            availableMemoryMB = 0;
        } else {
            availableMemoryMB = (int) ((memoryInfo.availMem - memoryInfo.threshold) / (1024 * 1024));
            DAS.Info(TAG, "request for available memory = " + availableMemoryMB);
        }
        return availableMemoryMB;
    }

    public static void closeKeyboard() {
        DAS.Info(TAG, "request close keyboard");
        ((AnkiActivity)sContext).closeKeyboard(0);
    }

    /**
     * Posts through mHandler so it runs on the UI thread after msDelay ms, and hides the keyboard
     * from whichever view has focus then.
     */
    private void closeKeyboard(long msDelay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = sContext.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // this will close the keyboard
                }
            }
        }, msDelay);
    }

    /**
     * Drops the last character, leaving "" as it is. setText fires the TextWatcher, so the engine
     * receives the shortened text.
     */
    public static void receiveBackspaceEvent() {
        DAS.Info(TAG, "receiveBackspaceEvent");
        String text = sPlaceHolderEditText.getText().toString();
        if(text.length() > 0) {
            text = text.substring(0, text.length() - 1);
            sPlaceHolderEditText.setText(text);
            sPlaceHolderEditText.setSelection(sPlaceHolderEditText.getText().length()); // seek to end of line
        }
    }

    /**
     * Appends the int in decimal, so "12" with value 3 becomes "123"; the change also goes to the
     * engine through the TextWatcher.
     */
    public static void receiveNumberEvent(int value) {
        DAS.Info(TAG, "receiveNumberEvent " + value);
        String text = sPlaceHolderEditText.getText().toString();
        sPlaceHolderEditText.setText(text + value);
        sPlaceHolderEditText.setSelection(sPlaceHolderEditText.getText().length()); // seek to end of line
    }

    /**
     * Called once Unity reports a GL context; from then on onPause no longer tears down the
     * player.
     */
    public void setUnityGLContextInitialized() {
        DAS.Info(TAG, "setUnityGLContextInitialized");
        mIsUnityGLContextInitialized = true;
    }

    public static class BuildConfigHelper {
        // Build configuration values; assigned outside this class.
        public static String HOCKEYAPP_APP_ID;
        public static String MAIN_OBB_FILE_NAME;
        public static String PATCH_OBB_FILE_NAME;
        /**
         * MAIN_OBB_FILE_SIZE serves as the progress bar maximum, the half-percent step base, the
         * size marker value and the exact byte length an external main OBB must have.
         */
        public static long   MAIN_OBB_FILE_SIZE;
        public static long   PATCH_OBB_FILE_SIZE;
        public static boolean ENABLE_CRASH_REPORTING;
        public static boolean ENABLE_DAS_CONFIG_OVERRIDE;
        public static boolean ENABLE_VERBOSE_LOGGING;
        public static boolean ENABLE_DEVICE_NAME_REPORTING;
    }
    /**
     * Holds the layout, view and string resource ids that this activity passes to setContentView,
     * findViewById and its dialog builders.
     */
    public static class ResourceHelper
    {
        public static class layout
        {
            public static int overdrive_activity_layout;
            public static int please_wait_layout;
        }
        public static class id
        {
            public static int keyboardEditText;
            public static int pleaseWaitProgressBar;
            public static int root;
        }
        public static class string
        {
            public static int missing_obb_dialog_title;
            public static int missing_obb_dialog_message;
            public static int missing_obb_dialog_button_exit;
            public static int art_dialog_title;
            public static int art_dialog_message;
            public static int art_dialog_button_continue;
            public static int art_dialog_button_exit;
        }
    }

    /**
     * Progress updates queue on this thread. Each one posts the bar change to the UI thread
     * through mHandler and then optionally sleeps here, which spaces out UI updates without
     * stalling the unpack or the UI thread. The first update replaces the content view with the
     * please-wait layout.
     */
    private class UpdateProgressThread extends HandlerThread {
        private Handler mUpdateHandler;

        public UpdateProgressThread() {
            super("UpdateProgressThread");
        }

        public synchronized void waitUntilReady() {
            // getLooper() blocks until the started thread has prepared its looper, so start() must
            // be called before this.
            mUpdateHandler = new Handler(getLooper());
        }

        public final void updateProgress(final int progress, int sleepDelay) {
            mUpdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPleaseWaitPB == null) {
                                setContentView(ResourceHelper.layout.please_wait_layout);
                                mPleaseWaitPB = (ProgressBar)findViewById(ResourceHelper.id.pleaseWaitProgressBar);
                                mPleaseWaitPB.setMax((int)BuildConfigHelper.MAIN_OBB_FILE_SIZE);
                                mPleaseWaitPB.setVisibility(View.VISIBLE);
                            }
                            mPleaseWaitPB.setProgress(progress);

                        }
                    });
                    // This sleep runs on the progress thread, delaying the next queued update
                    // rather than the unpack.
                    if (sleepDelay > 0) {
                        ThreadUtils.sleep(sleepDelay);
                    }
                }
            });
        }

        @Override
        public void run() {
            super.run();
        }
    }

    /**
     * Reports each uncaught exception to DAS as "<exception> at <top stack frame>", or only the
     * frame if toString is empty. It then passes the exception to the handler it wrapped, or kills
     * the process when there was none.
     */
    private class ExceptionHandler implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler defaultExceptionHandler;

        public ExceptionHandler(Thread.UncaughtExceptionHandler defaultExceptionHandler) {
            this.defaultExceptionHandler = defaultExceptionHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            String crashInfo = exception.toString();
            if( crashInfo == null ) {
                crashInfo = "";
            }
            StackTraceElement[] stackTrace = exception.getStackTrace();
            if( stackTrace.length > 0 ) {
                String crashLocation = stackTrace[0].toString();
                if( crashInfo.isEmpty() ) {
                    crashInfo = crashLocation;
                } else {
                    crashInfo = crashInfo + " at " + crashLocation;
                }
            }
            DAS.Error("crash", "%s", crashInfo);

            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, exception);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        }
    }
}
