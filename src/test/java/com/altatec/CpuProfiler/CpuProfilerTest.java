/*
 * Robolectric tests of the CPU profiler. They cover how long a sample inside a tick lasts, tracing
 * output for a logged tick, a tick and sample ended through finalize on another thread, and
 * finding profiled threads by name or index with a limit on how many threads get a profiler. Every
 * test calls Reset first, because the profiler is reached statically and would otherwise keep
 * thread profilers from earlier tests.
 */
package com.altatec.CpuProfiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CpuProfilerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens a scoped sample, sleeps, then stops it explicitly, so the recorded duration spans
     * about the sleep; callers place it between StartTick and EndTick.
     */
    private static void sleepSample(String name, long ms) throws InterruptedException {
        ScopedCpuProfile profile = new ScopedCpuProfile(new CpuProfileSampleShared(name), true);
        Thread.sleep(ms);
        profile.Stop();
    }

    @Test
    public void ticksTimeTheirSamplesInMillisecondsAndLogToTheTracingFile() throws Exception {
        CpuProfiler.GetInstance().Reset();
        File trace = folder.newFile("trace.json");
        CpuThreadProfiler.SetChromeTracingFile(trace.getPath());
        CpuThreadProfiler thread = CpuProfiler.GetOrAddCurrentThreadProfiler("Main", Float.MAX_VALUE, CpuThreadProfiler.kLogFrequencyNever);

        thread.StartTick();
        sleepSample("sleep50", 50);
        thread.EndTick();
        float duration = thread.GetCurrentProfile().GetSample(0).GetDuration_ms();
        // Sample 0 is the only sample in the tick. The bounds leave 5 ms below 50 for timer
        // granularity and wide room above for a loaded machine.
        assertTrue("about 50 ms: " + duration, duration >= 45 && duration < 1000);

        // The lower-case "main" still finds the thread added as "Main". The next tick's sample
        // "logged" must then show in the trace file as both a begin (B) and an end (E) event.
        CpuProfiler.LogProfile("main");
        thread.StartTick();
        sleepSample("logged", 1);
        thread.EndTick();
        String events = new String(Files.readAllBytes(trace.toPath()));
        assertTrue(events.contains("{\"name\": \"logged\", \"cat\": \"unity\", \"ph\": \"B\""));
        assertTrue(events.contains("{\"name\": \"logged\", \"cat\": \"unity\", \"ph\": \"E\""));
    }

    @Test
    public void aTickAndASampleLeftOnTheirThreadEndThereWhenFinalizedElsewhere() throws Exception {
        CpuProfiler.GetInstance().Reset();
        final ScopedCpuTick[] tick = new ScopedCpuTick[1];
        final ScopedCpuProfile[] sample = new ScopedCpuProfile[1];
        Thread worker = new Thread(() -> {
            tick[0] = new ScopedCpuTick("Worker", Float.MAX_VALUE, CpuThreadProfiler.kLogFrequencyNever, false);
            sample[0] = new ScopedCpuProfile(new CpuProfileSampleShared("left"), true);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // Joining makes sure both objects exist and the worker has finished before finalize runs
        // on this thread; the sample is finalized before the tick, innermost first.
        worker.join();
        // This thread stands in for the finalizer's.
        sample[0].finalize();
        tick[0].finalize();
        // The profile is found by the worker's name, not by the current thread, so these checks
        // prove that finalize here ended the worker's tick and kept its one sample.
        CpuThreadProfile profile = CpuProfiler.GetInstance().GetThreadProfilerByName("Worker").GetCurrentProfile();
        assertFalse("the tick ended", profile.HasStarted());
        assertEquals(1, profile.GetSampleCount());
    }

    @Test
    public void commandsFindAThreadByNameOrIndexAndAFifthThreadGetsNoProfiler() throws Exception {
        CpuProfiler.GetInstance().Reset();
        CpuThreadProfiler main = CpuProfiler.GetOrAddCurrentThreadProfiler("Main", 16, 60);
        // A thread is named by its index as a string ("0" is Main, the first added) or by its name
        // regardless of case. "Engine" matches no thread and leaves Main as it was.
        CpuProfiler.SetThreadMaxTickTime("0", 5);
        CpuProfiler.SetThreadLogFreq("main", 10);
        CpuProfiler.SetThreadLogFreq("Engine", 1);
        assertEquals(5, main.GetMaxTickTime_ms(), 0);
        assertEquals(10, main.GetLogFrequency());
        CpuProfiler.ListProfiledThreads();
        assertTrue(ShadowLog.getLogsForTag("DAS").stream().anyMatch(
                log -> log.msg.equals("CpuProfiler: Thread 0: 'Main', maxTick: 5.000000, LogFreq: 10")));

        // Each worker is a new thread, joined before the next starts, so they are added in order.
        // Main plus Worker0 to Worker2 fill four slots, and Worker3, the fifth thread, gets null.
        final CpuThreadProfiler[] added = new CpuThreadProfiler[4];
        for (int i = 0; i < added.length; i++) {
            final int index = i;
            Thread other = new Thread(() -> added[index] = CpuProfiler.GetOrAddCurrentThreadProfiler("Worker" + index, 16, 0));
            other.start();
            other.join();
        }
        assertNotNull(added[2]);
        assertNull("four threads at most", added[3]);
    }
}
