/*
 * Robolectric tests of DAS logging: C-style formats rendered into log lines under the tag "DAS"
 * with the matching log level, and a configured log file that gets lines only between Configure
 * and Close.
 */
package com.altatec.daslib;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DASTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ShadowLog.LogItem last() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DAS");
        return logs.get(logs.size() - 1);
    }

    @Test
    public void formatsTakeCConversionsAndNeverThrow() {
        // C conversions map onto integer and float formatting. 2, 8L and 1500L print as 2, 8 and
        // 1500, and %.1f rounds 1.25f to 1.3.
        DAS.Info("profiler", "Thread %u: %zu samples, %lld ns, %.1f ms", 2, 8L, 1500L, 1.25f);
        assertEquals("profiler: Thread 2: 8 samples, 1500 ns, 1.3 ms", last().msg);
        assertEquals(Log.INFO, last().type);

        DAS.Event("progress", "100% unpacked");
        assertEquals("without arguments the format is the message", "progress: 100% unpacked", last().msg);

        // A string given for %d does not throw: the raw format stays and the arguments follow in
        // brackets.
        DAS.Warn("laps", "%d laps", "many");
        assertEquals("laps: %d laps [many]", last().msg);
        assertEquals(Log.WARN, last().type);

        DAS.Error("crash", "%s", "boom");
        assertEquals(Log.ERROR, last().type);
    }

    @Test
    public void configuredLinesGoToTheLogFolderUntilClose() throws Exception {
        File logDir = new File(folder.getRoot(), "DASLogs");
        // Configure writes its own info line to DASLogs/das.log, and each later line takes the
        // form "level tag: message".
        DAS.Configure("DASConfig.json", logDir.getPath(), folder.getRoot().getPath());
        DAS.Event("race.start", "%d cars", 4);
        DAS.Close();
        // After Close this event reaches no file; the expected contents end with race.start.
        DAS.Event("race.end", "");

        String log = new String(Files.readAllBytes(new File(logDir, "das.log").toPath()));
        assertEquals("info DAS.Configure: config DASConfig.json, game logs " + folder.getRoot().getPath() + "\n"
                + "event race.start: 4 cars\n", log);
    }
}
