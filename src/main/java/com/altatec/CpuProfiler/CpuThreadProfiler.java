/*
 * Runs profiling for one thread: it owns a CpuThreadProfile for the current tick and feeds it
 * samples. It also records per-thread stats in shared sample objects and keeps a list of every
 * shared sample this thread has reported. EndTick decides whether to output the tick, on request,
 * by frequency or when the tick is slow. It then rotates the two recent stats windows. When a
 * static Chrome tracing file is set, tick output goes to that file as trace events instead of text
 * logs.
 */
package com.altatec.CpuProfiler;

import com.altatec.daslib.DAS;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Manages a CpuThreadProfile (most recently completed profile)
 */
public class CpuThreadProfiler {
  // Min duration (in ms) for profile samples (faster ones will be culled)
  private static float sMinSampleDuration_ms = 0.0f;

  public static int kThreadIndexInvalid = -1;
  public static String kThreadNameInvalid = "";
  /**
   * kLogFrequencyNever turns off frequency logging; 0 logs every tick and N logs every Nth tick.
   */
  public static int kLogFrequencyNever = -1;

  /**
   * Shared by every thread profiler, so all threads write their events into one file.
   */
  private static FileWriter _chromeTracingFile = null;

  /**
   * Each shared sample is added once per thread, guarded by its called-from-thread flag.
   */
  private ArrayList<CpuProfileSampleShared> _samplesCalledFromThread = new ArrayList<CpuProfileSampleShared>();
  private CpuThreadProfile _currentProfile = new CpuThreadProfile(512);
  private String _threadName = kThreadNameInvalid;
  private long _threadId = CpuThreadId.kCpuThreadIdInvalid;
  private long _baseTimeMs = 0;
  private float _maxTickTime_ms = 0.0f;
  private int _threadIndex = kThreadIndexInvalid;
  private long _logFrequency = kLogFrequencyNever;
  private boolean _hasBeenDeleted = false;
  private boolean _profileRequested = false;
  private boolean _hasStaleSettings = false;



  @Override
  public void finalize() {
  }

  /**
   * Clears this thread's stats and flag on each shared sample before dropping the list, so a later
   * thread using this index starts from empty stats.
   */
  public void Reset() {
    for (CpuProfileSampleShared sample : _samplesCalledFromThread) {
      sample.ResetForThread(_threadIndex);
    }

    _samplesCalledFromThread.clear();

    Init(CpuThreadId.kCpuThreadIdInvalid, kThreadIndexInvalid, kThreadNameInvalid, 0.0f, kLogFrequencyNever, 0L, 512);
  }

  /**
   * Leaves _samplesCalledFromThread untouched; only Reset empties it.
   */
  public void Init(long threadId, int threadIndex, String threadName,
                   float maxTickTime_ms, long logFrequency,
                   long baseTimeMs, int sampleCount) {
    _threadName = threadName;
    _currentProfile.Init(sampleCount);
    _threadId = threadId;
    _baseTimeMs = baseTimeMs;
    _maxTickTime_ms = maxTickTime_ms;
    _threadIndex = threadIndex;
    _logFrequency = logFrequency;
    _hasBeenDeleted = false;
    _profileRequested = false;
    _hasStaleSettings = false;
  }

  public static void SetChromeTracingFile(String tracingFile)
  {
    try
    {
      if (_chromeTracingFile != null)
      {
        _chromeTracingFile.close();
        _chromeTracingFile = null;
      }

      // Opens with append false, so any earlier trace in the file is truncated.
      _chromeTracingFile = new FileWriter(tracingFile, false);
      if (_chromeTracingFile != null)
      {
        _chromeTracingFile.write("{\"displayTimeUnit\": \"ms\",");
        // The profiler clock start and the wall clock time are stored together so event timestamps
        // can be related to real time.
        _chromeTracingFile.write(String.format("\"ts_epoch\": %d,", CpuProfilerClock.now()));
        _chromeTracingFile.write(String.format("\"app_epoch\": %d,\n", System.currentTimeMillis()));
        _chromeTracingFile.write("\"traceEvents\": [");
        _chromeTracingFile.flush();
      }
    } catch (IOException ex) {
      // No trace is written; a writer that failed or was closed is not kept.
      _chromeTracingFile = null;
      DAS.Error("CpuThreadProfiler.SetChromeTracingFile", "%s: %s", tracingFile, ex.getMessage());
    }
  }

  /**
   * Reattaches a profiler marked deleted to a new thread id, keeping its index and accumulated
   * stats.
   */
  public void ReuseThread(long threadId) {
    assert(_hasBeenDeleted);
    _threadId = threadId;
    _hasBeenDeleted = false;
  }

  public void SortProfile() {
    _currentProfile.SortSamples();
  }

  public void LogProfile() {
    if (_chromeTracingFile != null)
    {
      _currentProfile.SaveChromeTracingProfile(_chromeTracingFile, _threadIndex);
    }
    else
    {
      DAS.Info("CpuProfiler.LogProfile",
              "Thread %u '%s' tick %u [%.3f ms from start %.3f, end %.3f]",
              GetThreadIndex(),
              GetThreadName(),
              _currentProfile.GetTickNum(),
              _currentProfile.GetTickDuration(),
              GetTimeSinceBase_ms(_currentProfile.GetStartTime()),
              GetTimeSinceBase_ms(_currentProfile.GetEndTime()));

      _currentProfile.LogProfile(_threadIndex);
    }
  }

  /**
   * Sorting must come first, since the log and trace writers rebuild nesting from start order.
   */
  public void SortAndLogProfile() {
    SortProfile();
    LogProfile();
  }

  public void LogAllCalledSamples() {
    if (_chromeTracingFile == null)
    {
      DAS.Info("CpuProfiler.LogAllCalledSamples",
              "Thread %u '%s' tick %u",
              GetThreadIndex(),
              GetThreadName(),
              _currentProfile.GetTickNum());


      _currentProfile.LogAllCalledSamples(_threadIndex, _samplesCalledFromThread);
    }
  }

  /**
   * A sample no longer than the minimum duration is left out of the tick profile but still counts
   * toward the shared stats.
   */
  public void AddSample(long start, long end, CpuProfileSampleShared sharedData)
  {
    float duration_ms = CpuProfilerClock.CalcDuration_ms(start, end);

    if (duration_ms > sMinSampleDuration_ms) {
      _currentProfile.AddSample(start, end, duration_ms, sharedData);
    }
    sharedData.AddSample(_threadIndex, duration_ms);
    // The first sample of a given shared entry on this thread registers it, so later stats passes
    // and Reset reach it.
    if (!sharedData.IsCalledFromThread(_threadIndex)) {
      sharedData.SetIsCalledFromThread(_threadIndex, true);
      _samplesCalledFromThread.add(sharedData);
    }
  }

  public void StartTick() {
    _currentProfile.StartTick();
  }

  /**
   * Ends the tick, outputs it when needed, then checks whether the recent stats windows should
   * switch.
   */
  public void EndTick() {
    _currentProfile.EndTick();

    float tickDuration  = _currentProfile.GetTickDuration();

    boolean isSlowTick = tickDuration > _maxTickTime_ms;
    boolean shouldLogTickFreq = false;
    if (_logFrequency != kLogFrequencyNever) {
      if (_logFrequency == 0) {
        shouldLogTickFreq = true;
      } else {
        long tickNum = _currentProfile.GetTickNum();
        // E.g. a frequency of 60 logs ticks 60, 120 and so on.
        shouldLogTickFreq = (tickNum % _logFrequency) == 0;
      }
    }

    // A slow tick triggers output on its own only when kProfilerLogSlowTicks is set; otherwise it
    // is logged only alongside a request or a frequency match.
    if (_profileRequested || shouldLogTickFreq || (isSlowTick && CpuProfilerSettings.kProfilerLogSlowTicks)) {
      if (isSlowTick) {
        DAS.Info("CpuProfiler.SlowTick", "Thread %u '%s' Took %.3f ms (> %.3f ms)",
                 GetThreadIndex(), GetThreadName(), tickDuration, _maxTickTime_ms);
      }

      SortAndLogProfile();
      LogAllCalledSamples();
      // A request covers one tick only.
      _profileRequested = false;
    }

    // Update which indexed recent tick count to use, then clear the skipped index.  We keep 2
    // sets of recent stats - so every time we switch over to the index storing the newer stats,
    // we clear out the other one (so it ends up with roughly between 100-200 ticks recent ticks)
    final int kMaxTicksForRecentStats = 100;
    final int smallestTickCountIndex = _currentProfile.GetIndexForSmallestRecentTickCount();
    final int smallestTickCount = _currentProfile.GetRecentTickCount(smallestTickCountIndex);
    // E.g. counts 101 and 201: index 0 has 101 > 100, so index 1 and its stats reset to 0, and
    // index 0 is used for averages from now on.
    if (smallestTickCount > kMaxTicksForRecentStats) {
      final int largestTickCountIndex = smallestTickCountIndex == 0 ? 1 : 0;
      // Now we've switched over to using the smaller recent stats, clear out the larger ones
      for (CpuProfileSampleShared sample : _samplesCalledFromThread) {
        CpuSampleStats sampleStats = sample.GetSampleStats(_threadIndex);
        sampleStats.ResetRecent(largestTickCountIndex);
      }
      _currentProfile.ResetRecentTickCount(largestTickCountIndex);
    }
  }

  public CpuThreadProfile GetCurrentProfile() {
    return _currentProfile;
  }

  /**
   * Compared with CpuThreadId.AreCpuThreadIdsEqual rather than ==.
   */
  public Boolean IsSameThread(long threadId) {
    return CpuThreadId.AreCpuThreadIdsEqual(_threadId, threadId);
  }

  public String GetThreadName() { return _threadName; }
  public int GetThreadIndex() { return _threadIndex; }

  public float GetMaxTickTime_ms() {
    return _maxTickTime_ms;
  }

  public void SetMaxTickTime_ms(float newVal) {
    _maxTickTime_ms = newVal;
  }

  public long GetLogFrequency() {
    return _logFrequency;
  }

  public void SetLogFrequency(long newVal) {
    _logFrequency = newVal;
  }

  public float GetTimeSinceBase_ms(long timeMs) { return CpuProfilerClock.CalcDuration_ms(_baseTimeMs, timeMs); }

  public boolean HasBeenDeleted() { return _hasBeenDeleted; }

  public void SetHasBeenDeleted(boolean newVal) {
    _hasBeenDeleted = newVal;
  }

  public void RequestProfile(boolean newVal) {
    _profileRequested = newVal;
  }

  public static void SetMinSampleDuration_ms(float newVal) {
    sMinSampleDuration_ms = newVal;
  }

  public boolean HasStaleSettings() {
    return _hasStaleSettings;
  }

  public void SetHasStaleSettings(boolean newVal) {
    _hasStaleSettings = newVal;
  }

  /**
   * The message notes an unopened tick and shows the current count against capacity.
   */
  private void WarnOfSkippedProfileSample(CpuProfileSampleShared sharedData, float duration_ms) {
    DAS.Warn("CpuThreadProfiler.SkippedSample",
             "Skipped Sample '%s' took %f ms%s (%zu/%zu samples)",
             sharedData.GetName(),
             duration_ms,
             _currentProfile.HasStarted() ? "" : " TICK NOT STARTED!",
             _currentProfile.GetSampleCount(),
             _currentProfile.GetSampleCapacity());
  }

  private void WarnOfTinyProfileSample(CpuProfileSampleShared sharedData, float duration_ms) {
    DAS.Warn("CpuThreadProfiler.IgnoreTinySample",
             "Ignoring Tiny Sample '%s' took %f ms (<= %f)",
             sharedData.GetName(),
             duration_ms, sMinSampleDuration_ms);
  }


}
