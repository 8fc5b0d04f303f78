/*
 * Loads the native libraries once, when the class is first initialized, and fails class
 * initialization if any of them cannot be linked. onCreate copies this app's build flags and
 * resource ids into the static holders of AnkiActivity and installs a NotificationAdapter before
 * calling super.onCreate, so they already hold this app's values when the base onCreate runs.
 * Every _Native hook that AnkiActivity defines is overridden here to pass its arguments unchanged
 * to the same-named native method without the underscore. The natives are declared on this class,
 * so their implementations are looked up in the libraries this class loaded.
 */
package com.altatec.overdrive;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import com.altatec.AnkiActivity;
import com.altatec.AnkiNotificationAdapter;
import com.altatec.VehicleController;
import com.altatec.daslib.DAS;
import com.altatec.overdrive.notifications.NotificationAdapter;
import com.altatec.payment.PaymentAdapter;

public class OverDriveActivity extends AnkiActivity {
  static {
    // The static initializer runs once per class loader, before any instance exists. The libraries
    // load in the order written, and a failure skips every load after it.
    try
    {
      // need to explicitly load standard library "libc++_shared.so" before loading our library libDriveEngine.so
      System.loadLibrary("c++_shared");

      // DAS is loaded before DriveEngine. It is also the library the catch block below reports
      // through, so if c++_shared or DAS itself failed, that report can fail as well.
      System.loadLibrary("DAS");
      System.loadLibrary("DriveEngine");
    }
    catch (UnsatisfiedLinkError e)
    {
      // The stack trace is turned into a string once and used twice: it is logged here, and it
      // fills the "%s" in the DAS.Error call.
      String stacktrace = Log.getStackTraceString(e);
      Log.e("dasJava", stacktrace);
      // Anything thrown while reporting, a link error included, is only logged, so it does not
      // replace the link error rethrown below.
      try
      {
        DAS.Error("DriveActivity.UnsatisfiedLinkError", "%s", stacktrace);
      }
      catch (Throwable ee)
      {
        Log.e("dasJava", "DAS not available");
      }
      // Rethrowing from a static initializer makes class initialization fail. Any later use of
      // OverDriveActivity in the process then throws NoClassDefFoundError, so the activity can
      // never run without its native libraries.
      throw e;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // This uses the same "dasJava" tag as the static block, so load failures and lifecycle start
    // share one log stream.
    Log.i("dasJava", "onCreate#OverDrive");

    // These are static fields, so every instance shares them. Each onCreate assigns them again
    // from the same compile-time constants, so recreating the activity leaves them unchanged.
    AnkiActivity.BuildConfigHelper.ENABLE_DEVICE_NAME_REPORTING = BuildConfig.ENABLE_DEVICE_NAME_REPORTING;
    AnkiActivity.BuildConfigHelper.HOCKEYAPP_APP_ID = BuildConfig.HOCKEYAPP_APP_ID;
    AnkiActivity.BuildConfigHelper.ENABLE_VERBOSE_LOGGING = BuildConfig.ENABLE_VERBOSE_LOGGING;
    AnkiActivity.BuildConfigHelper.ENABLE_CRASH_REPORTING = BuildConfig.ENABLE_CRASH_REPORTING;
    AnkiActivity.BuildConfigHelper.ENABLE_DAS_CONFIG_OVERRIDE = BuildConfig.ENABLE_DAS_CONFIG_OVERRIDE;
    AnkiActivity.BuildConfigHelper.MAIN_OBB_FILE_NAME = BuildConfig.MAIN_OBB_FILE_NAME;
    AnkiActivity.BuildConfigHelper.MAIN_OBB_FILE_SIZE = BuildConfig.MAIN_OBB_FILE_SIZE;
    AnkiActivity.BuildConfigHelper.PATCH_OBB_FILE_NAME = BuildConfig.PATCH_OBB_FILE_NAME;
    AnkiActivity.BuildConfigHelper.PATCH_OBB_FILE_SIZE = BuildConfig.PATCH_OBB_FILE_SIZE;

    // AnkiActivity lives in package com.altatec, so this app's layout, id and string resources are
    // handed to it by copying each id from this package's R.
    AnkiActivity.ResourceHelper.layout.overdrive_activity_layout = R.layout.overdrive_activity_layout;
    AnkiActivity.ResourceHelper.layout.please_wait_layout = R.layout.please_wait_layout;
    AnkiActivity.ResourceHelper.id.root = R.id.root;
    AnkiActivity.ResourceHelper.id.keyboardEditText = R.id.keyboardEditText;
    AnkiActivity.ResourceHelper.id.pleaseWaitProgressBar = R.id.pleaseWaitProgressBar;
    AnkiActivity.ResourceHelper.string.missing_obb_dialog_button_exit = R.string.missing_obb_dialog_button_exit;
    AnkiActivity.ResourceHelper.string.missing_obb_dialog_message = R.string.missing_obb_dialog_message;
    AnkiActivity.ResourceHelper.string.missing_obb_dialog_title = R.string.missing_obb_dialog_title;
    AnkiActivity.ResourceHelper.string.art_dialog_button_exit = R.string.art_dialog_button_exit;
    AnkiActivity.ResourceHelper.string.art_dialog_button_continue = R.string.art_dialog_button_continue;
    AnkiActivity.ResourceHelper.string.art_dialog_message = R.string.art_dialog_message;
    AnkiActivity.ResourceHelper.string.art_dialog_title = R.string.art_dialog_title;

    // This assigns a field that is not declared in this class, so it comes from AnkiActivity. The
    // adapter keeps this activity as the Context for scheduling alarms.
    mNotificationAdapter = new NotificationAdapter(this);

    // super.onCreate runs last, after every helper field above and the notification adapter are
    // set.
    super.onCreate(savedInstanceState);
  }

  /**
   * Each override from here on holds no logic of its own. Any argument checking or threading
   * behaviour comes from the native side.
   */
  @Override
  protected void _NativeContextCreate() {
    NativeContextCreate();
  }
  @Override
  protected void _NativeContextDestroy() {
    NativeContextDestroy();
  }

  /**
   * All nine arguments are passed in the same order, because the native method takes exactly the
   * same parameter list.
   */
  @Override
  protected void _NativeDriveEngineCreate(VehicleController controller,
                                          AnkiNotificationAdapter notificationAdapter,
                                          PaymentAdapter paymentAdapter,
                                          String directoryForBackupUserData,
                                          String cachePath,
                                          String dataPath,
                                          String filePath,
                                          String pathToMainObbFile,
                                          AssetManager assetManager) {
    NativeDriveEngineCreate(controller, notificationAdapter, paymentAdapter, directoryForBackupUserData, cachePath, dataPath, filePath, pathToMainObbFile, assetManager);
  }
  @Override
  protected void _NativeDriveEngineDestroy() {
    NativeDriveEngineDestroy();
  }

  @Override
  protected void _NativeNotifyLowMemory() {
    NativeNotifyLowMemory();
  }

  @Override
  protected void _NativeOnPause() {
    NativeOnPause();
  }

  @Override
  protected void _NativeOnResume() {
    NativeOnResume();
  }

  @Override
  protected void _NativeOnStart() {
    NativeOnStart();
  }

  @Override
  protected void _NativeOnStop() {
    NativeOnStop();
  }

  @Override
  protected void _NativeOnWindowFocusChanged(boolean hasFocus) {
    NativeOnWindowFocusChanged(hasFocus);
  }

  /**
   * dumpPath is passed through unchanged. _NativeReportNativeCrashToDAS below also takes a dump
   * path, and the caller supplies both.
   */
  @Override
  protected void _NativeSetupBreakpad(String dumpPath) {
    NativeSetupBreakpad(dumpPath);
  }

  @Override
  protected void _NativeOnTextChanged(String text) {
    NativeOnTextChanged(text);
  }

  @Override
  protected void _NativeOnSubmit() {
    NativeOnSubmit();
  }

  @Override
  protected void _NativeSetRamsUrlForOverDriveProject(String urlForOverDriveProjectProd) {
    NativeSetRamsUrlForOverDriveProject(urlForOverDriveProjectProd);
  }

  @Override
  protected void _NativeEnableDevMenu() {
    NativeEnableDevMenu();
  }

  @Override
  protected void _NativeEnableABTesting(boolean enableABTesting) {
    NativeEnableABTesting(enableABTesting);
  }

  @Override
  protected void _NativeHandleABTestingForceURL(String abTestingForceURL) {
    NativeHandleABTestingForceURL(abTestingForceURL);
  }

  @Override
  protected void _NativeHandleLocationCountryOverride(String countryName) {
    NativeHandleLocationCountryOverride(countryName);
  }

  @Override
  protected void _NativeReceivePushNotification(String notificationPayload) {
    NativeReceivePushNotification(notificationPayload);
  }

  @Override
  protected void _NativeReceiveStoreRedeemGUID(String guid) {
    NativeReceiveStoreRedeemGUID(guid);
  }

  @Override
  protected void _NativeReportNativeCrashToDAS(String dumpPath) {
    NativeReportNativeCrashToDAS(dumpPath);
  }

  @Override
  protected void _NativeStartWebService() {
    NativeStartWebService();
  }

  /**
   * JNI resolves each of these natives when it is first called, using the libraries loaded in the
   * static block. If a symbol is missing, that call throws UnsatisfiedLinkError, not the class
   * load.
   */
  public native void NativeContextCreate();
  public native void NativeContextDestroy();
  /**
   * This takes the same nine parameters as _NativeDriveEngineCreate. Changing either signature
   * requires changing the other and the native implementation.
   */
  public native void NativeDriveEngineCreate(VehicleController controller,
                                             AnkiNotificationAdapter notificationAdapter,
                                             PaymentAdapter paymentAdapter,
                                             String directoryForBackupUserData,
                                             String cachePath,
                                             String dataPath,
                                             String filePath,
                                             String pathToMainObbFile,
                                             AssetManager assetManager);
  public native void NativeDriveEngineDestroy();
  public native void NativeNotifyLowMemory();
  public native void NativeOnPause();
  public native void NativeOnResume();
  public native void NativeOnStart();
  public native void NativeOnStop();
  public native void NativeOnWindowFocusChanged(boolean hasFocus);
  public native void NativeSetupBreakpad(String dumpPath);
  public native void NativeOnTextChanged(String text);
  public native void NativeOnSubmit();
  public native void NativeSetRamsUrlForOverDriveProject(String urlForOverDriveProjectProd);
  public native void NativeEnableDevMenu();
  public native void NativeEnableABTesting(boolean enableABTesting);
  public native void NativeHandleABTestingForceURL(String abTestingForceURL);
  public native void NativeHandleLocationCountryOverride(String countryName);
  public native void NativeReceivePushNotification(String notificationPayload);
  public native void NativeReceiveStoreRedeemGUID(String guid);
  public native void NativeReportNativeCrashToDAS(String dumpPath);
  public native void NativeStartWebService();
}
