// Stand-in for the HockeyApp SDK's Constants (crash-report service SDK, not served). It fills
// APP_VERSION from the package's versionCode; nothing else of the SDK is rebuilt.
package net.hockeyapp.android;

import android.content.Context;
import android.content.pm.PackageManager;

public class Constants {
    public static String APP_VERSION = null;

    public static void loadFromContext(Context context) {
        try {
            APP_VERSION = String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            APP_VERSION = null;
        }
    }
}
