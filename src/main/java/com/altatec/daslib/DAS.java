package com.altatec.daslib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Logging and analytics. Each line goes to android.util.Log as "name: message" and, once Configure
 * has run, to a log file in the DAS log folder. The analytics server is not part of this program:
 * nothing is sent over the network.
 */
public final class DAS {
    private static final String TAG = "DAS";
    private static final String LOG_FILE_NAME = "das.log";
    // A printf conversion with C's length modifiers, which Java's formatter does not take.
    private static final Pattern C_CONVERSION =
            Pattern.compile("%(%|[-#+ 0,(]*\\d*(?:\\.\\d+)?)(?:hh|h|ll|l|z|j|t|L)?([a-zA-Z])?");

    private static Context sContext;
    private static String sConfigFile;
    private static String sDasLogDir;
    private static String sGameLogDir;
    private static int sNetworkDisabledReason;
    private static FileWriter sLogFile;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static synchronized void Configure(String configFile, String dasLogDir, String gameLogDir) {
        sConfigFile = configFile;
        sDasLogDir = dasLogDir;
        sGameLogDir = gameLogDir;
        closeLogFile();
        File logDir = new File(dasLogDir);
        logDir.mkdirs();
        try {
            sLogFile = new FileWriter(new File(logDir, LOG_FILE_NAME), true);
        } catch (IOException e) {
            Log.w(TAG, "Cannot open the DAS log file in " + dasLogDir, e);
        }
        Info("DAS.Configure", "config %s, game logs %s", configFile, gameLogDir);
    }

    public static void DisableNetwork(int reason) {
        sNetworkDisabledReason = reason;
        Info("DAS.DisableNetwork", "reason %d", reason);
    }

    public static synchronized void Close() {
        closeLogFile();
    }

    private static void closeLogFile() {
        if (sLogFile != null) {
            try {
                sLogFile.close();
            } catch (IOException e) {
                Log.w(TAG, "Cannot close the DAS log file", e);
            }
            sLogFile = null;
        }
    }

    /**
     * The id stored in fileName; where there is none yet, a new random one is stored there first.
     */
    public static String getDeviceID(String fileName) {
        File idFile = new File(fileName);
        String id = null;
        if (idFile.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(idFile))) {
                id = reader.readLine();
            } catch (IOException e) {
                Log.w(TAG, "Cannot read the device id from " + fileName, e);
            }
        }
        if (id == null || id.trim().isEmpty()) {
            id = UUID.randomUUID().toString();
            try (FileWriter writer = new FileWriter(idFile)) {
                writer.write(id);
            } catch (IOException e) {
                Log.w(TAG, "Cannot store the device id in " + fileName, e);
            }
        }
        return id.trim();
    }

    public static String getSystemName() {
        return "Android";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAndroidOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * ART reports VM version 2 and up; Dalvik reports 1.x.
     */
    public static boolean isUsingART() {
        String vmVersion = System.getProperty("java.vm.version");
        Matcher major = Pattern.compile("^(\\d+)").matcher(vmVersion != null ? vmVersion : "");
        return major.find() && Integer.parseInt(major.group(1)) >= 2;
    }

    public static void Event(String name, String format, Object... args) {
        log(Log.INFO, "event", name, format, args);
    }

    public static void Info(String name, String format, Object... args) {
        log(Log.INFO, "info", name, format, args);
    }

    public static void Warn(String name, String format, Object... args) {
        log(Log.WARN, "warn", name, format, args);
    }

    public static void Error(String name, String format, Object... args) {
        log(Log.ERROR, "error", name, format, args);
    }

    private static void log(int priority, String level, String name, String format, Object... args) {
        String line = name + ": " + message(format, args);
        Log.println(priority, TAG, line);
        synchronized (DAS.class) {
            if (sLogFile != null) {
                try {
                    sLogFile.write(level + " " + line + "\n");
                    sLogFile.flush();
                } catch (IOException e) {
                    Log.w(TAG, "Cannot write the DAS log file", e);
                }
            }
        }
    }

    /**
     * Fills a printf-style format. C's integer conversions (%u, %zu, %lld, ...) are read as %d.
     * Without arguments the format is the message as it stands; a format that still fails is
     * given as it is, followed by its arguments.
     */
    static String message(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        Matcher m = C_CONVERSION.matcher(format);
        StringBuffer javaFormat = new StringBuffer();
        while (m.find()) {
            String conversion = m.group(2) == null ? "" : m.group(2);
            if (m.group(1).equals("%")) {
                m.appendReplacement(javaFormat, "%%" + conversion);
            } else {
                if (conversion.equals("u") || conversion.equals("i")) {
                    conversion = "d";
                }
                m.appendReplacement(javaFormat, Matcher.quoteReplacement("%" + m.group(1) + conversion));
            }
        }
        m.appendTail(javaFormat);
        try {
            return String.format(javaFormat.toString(), args);
        } catch (RuntimeException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
