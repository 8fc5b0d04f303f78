package com.altatec.overdrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The host's part: the store's delivery of the expansion files, and the main thread's loop. */
public final class Host {
    static final String SOUND_ENTRY = "assets/rams/overdrive/basestation/sound-start.ogg";
    static final String PLAIN_ENTRY = "assets/rams/overdrive/track.json";

    /** Puts the main OBB (a small zip grown to its size, with any extra entries) and an empty patch OBB in external storage. */
    public static void deliverExpansionFiles(Context context, String... extraEntries) throws IOException {
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        obbDir.mkdirs();
        File main = new File(obbDir, BuildConfig.MAIN_OBB_FILE_NAME);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(main))) {
            for (String dir : new String[] {"assets/", "assets/rams/", "assets/rams/overdrive/", "assets/rams/overdrive/basestation/"}) {
                zip.putNextEntry(new ZipEntry(dir));
            }
            zip.putNextEntry(new ZipEntry(PLAIN_ENTRY));
            zip.write("{\"pieces\": 8}".getBytes());
            zip.putNextEntry(new ZipEntry(SOUND_ENTRY));
            zip.write(new byte[512]);
            for (String extra : extraEntries) {
                zip.putNextEntry(new ZipEntry(extra));
                zip.write("extra".getBytes());
            }
        }
        grow(main, BuildConfig.MAIN_OBB_FILE_SIZE);
        grow(new File(obbDir, "patch." + BuildConfig.VERSION_CODE + "." + context.getPackageName() + ".obb"),
                BuildConfig.PATCH_OBB_FILE_SIZE);
    }

    // Extends the file past its end; the added part stays sparse on disk.
    private static void grow(File file, long size) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(size);
        }
    }

    /** Runs the main looper until the activity shows the view, or fails after ten seconds. */
    public static void runUntilShown(Activity activity, int viewId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (activity.findViewById(viewId) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("view " + viewId + " not shown; showing " + ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
