package com.altatec.hockeyappandroid;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Native crash dumps: the engine writes this run's minidump as <appRunId>.dmp in the dumps folder.
 * Dumps left there by earlier runs are reported once through the listener and then removed.
 * Sending a dump to the crash-report service is not part of this program.
 */
public class NativeCrashManager {
    private static final String TAG = "NativeCrashManager";
    private static final String DUMPS_DIR = "minidumps";
    private static final String DUMP_EXTENSION = ".dmp";
    private static final String DESCRIPTION_EXTENSION = ".description";

    private static NativeCrashManager sInstance;

    private final File mDumpsDir;
    private final String mAppRunId;

    private NativeCrashManager(Activity activity, String appRunId, String appId, String deviceId,
                               NativeCrashManagerListener listener) {
        mDumpsDir = new File(getDumpsDirectory(activity));
        mAppRunId = appRunId;
        reportEarlierDumps(listener);
    }

    /**
     * The folder the engine writes its minidumps to, created when missing.
     */
    public static String getDumpsDirectory(Context context) {
        File dumpsDir = new File(context.getFilesDir(), DUMPS_DIR);
        dumpsDir.mkdirs();
        return dumpsDir.getAbsolutePath();
    }

    /**
     * The one manager of the process, made on the first call.
     */
    public static synchronized NativeCrashManager getInstance(Activity activity, String appRunId, String appId,
                                                              String deviceId, NativeCrashManagerListener listener) {
        if (sInstance == null) {
            sInstance = new NativeCrashManager(activity, appRunId, appId, deviceId, listener);
        }
        return sInstance;
    }

    private void reportEarlierDumps(NativeCrashManagerListener listener) {
        File[] files = mDumpsDir.listFiles();
        if (files == null) {
            return;
        }
        for (File dump : files) {
            String name = dump.getName();
            if (name.endsWith(DUMP_EXTENSION)) {
                String runId = name.substring(0, name.length() - DUMP_EXTENSION.length());
                if (!runId.equals(mAppRunId)) {
                    listener.onUploadCrash(runId);
                    dump.delete();
                    new File(mDumpsDir, runId + DESCRIPTION_EXTENSION).delete();
                }
            }
        }
    }

    /**
     * Replaces this run's description file, which sits beside this run's dump.
     */
    public void updateDescriptionFile(String description) {
        try (FileWriter writer = new FileWriter(new File(mDumpsDir, mAppRunId + DESCRIPTION_EXTENSION))) {
            writer.write(description);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write the crash description", e);
        }
    }
}
