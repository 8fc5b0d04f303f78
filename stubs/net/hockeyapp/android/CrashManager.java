// Stand-in for the HockeyApp SDK's CrashManager (crash-report service SDK, not served). register
// keeps the app id and listener; the crash-report service itself is not rebuilt, so nothing is
// sent anywhere.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    private static String sAppIdentifier;
    private static CrashManagerListener sListener;

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
        sAppIdentifier = appIdentifier;
        sListener = listener;
    }

}
