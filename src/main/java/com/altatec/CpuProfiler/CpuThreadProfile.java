/*
 * Records the timed samples of one tick on one thread and prints or exports them. Init must run
 * first, because _samples stays null until then. StartTick clears the previous samples and opens
 * the tick. AddSample keeps a sample only while a tick is open and below capacity, and EndTick
 * stores the tick's length. SortSamples puts samples in start-time order, and the log and Chrome
 * trace writers both need that order to rebuild nesting with a stack. The two recent tick counters
 * grow together and are reset in turn by the caller, so one of them always spans the longer recent
 * window.
 */
package com.altatec.CpuProfiler;

import com.altatec.daslib.DAS;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Complete profile for a single tick on a single thread.
 */
public class CpuThreadProfile {
  /**
   * Null until Init allocates it with the requested capacity.
   */
  private ArrayList<CpuProfileSample> _samples = null;
  private int _capacity = 0;
  private long _startTimeMs = 0;
  private long _endTimeMs = 0;
  private float _tickDuration = 0.0f;
  private int _tickNum = 0;
  // Number of ticks tracked for each of 2 indexes. Used for calculating stats like average calls per tick.
  private int[] _recentTickCount = new int[2];
  private boolean _started = false;

  public CpuThreadProfile(int capacity) {
  }

  /**
   * Clears all tick state and both recent tick counters; the open-tick flag is left as it is.
   */
  public void Init(int capacity) {
    _samples = new ArrayList<CpuProfileSample>(capacity);
    _capacity = capacity;
    _startTimeMs = 0;
    _endTimeMs = 0;
    _tickDuration = 0.0f;
    _tickNum = 0;
    _recentTickCount[0] = 0;
    _recentTickCount[1] = 0;
  }

  public boolean AddSample(long start, long end, float duration_ms, CpuProfileSampleShared profileStats) {
    boolean added = false;
    // A sample arriving outside StartTick/EndTick or once capacity is reached is dropped and false
    // is returned.
    if (_samples.size() < _capacity & _started) {
      _samples.add(new CpuProfileSample(profileStats, start, end, duration_ms));
      added = true;
    }
    return added;
  }

  public void StartTick() {
    // Checked only when assertions are enabled; otherwise a second StartTick just clears the
    // samples again.
    assert(!_started);
    _samples.clear();
    _started = true;
    ++_tickNum;
    // Both windows count every tick; only ResetRecentTickCount makes them differ.
    ++_recentTickCount[0];
    ++_recentTickCount[1];

    _startTimeMs = CpuProfilerClock.now();
  }

  public void EndTick() {
    _endTimeMs = CpuProfilerClock.now();
    // Measured from the clock readings taken in StartTick and just above.
    _tickDuration = CpuProfilerClock.CalcDuration_ms(GetStartTime(), GetEndTime());

    assert(_started);
    _started = false;
  }

  public void SortSamples() {
    Collections.sort(_samples, new Comparator<CpuProfileSample>() {
          @Override
          public int compare(CpuProfileSample lhs, CpuProfileSample rhs) {
            // Ascending start time with equal starts returning 0; Collections.sort is stable, so
            // ties keep the order they were added in.
            return lhs.GetStartTime() < rhs.GetStartTime() ?  -1 : (lhs.GetStartTime() > rhs.GetStartTime()) ? 1 : 0;
          }
        });
  }

  private static String kPrefixDots = "................................................................";
  private static int kPrefixDotsLen = kPrefixDots.length();

  /**
   * Builds two dots per depth level as a suffix of the constant, e.g. depth 3 gives offset 64-6=58
   * and six dots; depth 32 or more clamps the offset to 0, giving all 64 dots.
   */
  private String depthToPrefix(int depth) {
    int desiredIndent = depth * 2;
    int desiredOffset = kPrefixDotsLen - desiredIndent;
    final int offset = Math.max(0, Math.min(kPrefixDotsLen, desiredOffset));
    return kPrefixDots.substring(offset);
  }

  /**
   * Walks the start-ordered samples and uses a stack of open samples to find each one's nesting
   * depth, logging one indented line per sample with its recent and lifetime stats.
   */
  public void LogProfile(final int threadIndex) {
    // Keep track of currently active sample.
    final int kMaxSampleDepth = 32;
    CpuProfileSample[] sampleStack = new CpuProfileSample[kMaxSampleDepth];
    int sampleStackDepth = 0;

    for (CpuProfileSample sample : _samples) {
      // Pop currently active samples until the top of the stack is a parent of the current sample
      for (; sampleStackDepth > 0; --sampleStackDepth) {
        CpuProfileSample latestSample = sampleStack[sampleStackDepth-1];
        // A sample whose end is after the new sample's start still encloses it; e.g. parent 10..50
        // and child starting at 20 stops the popping, leaving the child one level deeper.
        if (latestSample.GetEndTime() > sample.GetStartTime()) {
          break;
        }
      }

      // At this point sampleStackDepth == current stack depth, so log it and push it.
      CpuSampleStats sampleStats = sample.GetSharedData().GetSampleStats(threadIndex);
      StatsAccumulator lifeTimeStats = sampleStats.GetLifetimeStats();
      StatsAccumulator recentStats = sampleStats.GetRecentStats();

      DAS.Info("CpuProfiler.CPS", "%s%s: %.3fms [Start:%.3f, End:%.3f] (recent: %.3f..%.3f avg: %.3f num: %.0f) (lifetime: %.3f..%.3f avg: %.3f num: %.0f)",
               depthToPrefix(sampleStackDepth),
               sample.GetName(), sample.GetDuration_ms(), CpuProfilerClock.CalcDuration_ms(_startTimeMs, sample.GetStartTime()), CpuProfilerClock.CalcDuration_ms(_startTimeMs, sample.GetEndTime()),
               recentStats.GetMinSafe(), recentStats.GetMaxSafe(), recentStats.GetMean(), recentStats.GetNumDbl(),
               lifeTimeStats.GetMinSafe(), lifeTimeStats.GetMaxSafe(), lifeTimeStats.GetMean(), lifeTimeStats.GetNumDbl());
      // Beyond 32 open levels a sample is logged but not pushed, so its children are shown at
      // depth 32.
      if (sampleStackDepth < kMaxSampleDepth) {
        sampleStack[sampleStackDepth++] = sample;
      }
    }
  }

  /**
   * Calls per tick times mean duration; e.g. 50 calls over 100 ticks is 0.5 calls, times a 2 ms
   * mean gives 1 ms per tick.
   */
  private static float CalcAvgMsPerTick(StatsAccumulator stats, float oneOverTickCount) {
    float callsPerTick = stats.GetNumDbl() * oneOverTickCount;
    float avgMsPerTick = callsPerTick * stats.GetMean();
    return avgMsPerTick;
  }

  /**
   * Read by the comparator in LogAllCalledSamples; they are set just before each sort.
   */
  public static float sortOneOverRecentTickCount = 0;
  public static int sortThreadIndex = 0;

  public void LogAllCalledSamples(final int threadIndex, ArrayList<CpuProfileSampleShared> samplesCalledFromThread) {
    // Same list object as the argument, so the sort reorders the caller's list in place.
    ArrayList<CpuProfileSampleShared> sortedSamples = samplesCalledFromThread;
    // Sort samples based on ms per tick (average time spent in that sample per tick)
    final int recentTickCount = GetLargestRecentTickCount();
    // Calculate divide once
    final float oneOverRecentTickCount = recentTickCount > 0 ? (1.0f / recentTickCount) : 1.0f;
    sortThreadIndex = threadIndex;
    sortOneOverRecentTickCount = oneOverRecentTickCount;

    Collections.sort(sortedSamples, new Comparator<CpuProfileSampleShared>() {
          @Override
          public int compare(CpuProfileSampleShared lhs, CpuProfileSampleShared rhs) {
            final float avgMsPerTickL = CpuThreadProfile.CalcAvgMsPerTick(lhs.GetRecentStats(sortThreadIndex), sortOneOverRecentTickCount);
            final float avgMsPerTickR = CpuThreadProfile.CalcAvgMsPerTick(rhs.GetRecentStats(sortThreadIndex), sortOneOverRecentTickCount);
            // Descending order, so the samples costing the most time per tick are logged first.
            return avgMsPerTickL > avgMsPerTickR ?  -1 : (avgMsPerTickL < avgMsPerTickR) ? 1 : 0;
          }
        });

    for (CpuProfileSampleShared sample : sortedSamples) {
      CpuSampleStats sampleStats = sample.GetSampleStats(threadIndex);
      final StatsAccumulator lifeTimeStats = sampleStats.GetLifetimeStats();
      final StatsAccumulator recentStats = sampleStats.GetRecentStats();
      final float callsPerTick = recentStats.GetNumDbl() * oneOverRecentTickCount;
      final float avgMsPerTick = callsPerTick * recentStats.GetMean();

      DAS.Info("CpuProfiler.CpuProfileList", "[%.3f ms per tick] %s: (recent: %.3f..%.3f avg: %.3f num: %.0f) (lifetime: %.3f..%.3f avg: %.3f num: %.0f) (%.2f calls per tick)",
               avgMsPerTick, sample.GetName(), recentStats.GetMinSafe(), recentStats.GetMaxSafe(), recentStats.GetMean(), recentStats.GetNumDbl(),
               lifeTimeStats.GetMinSafe(), lifeTimeStats.GetMaxSafe(), lifeTimeStats.GetMean(), lifeTimeStats.GetNumDbl(),
               callsPerTick);
    }
  }

  /**
   * Writes Chrome trace events for this tick: a "B" event when a sample opens and an "E" event
   * when it is popped, using raw clock values as timestamps. Each event ends with a comma.
   */
  public void SaveChromeTracingProfile(FileWriter file, final int threadIndex) {
    // Keep track of currently active sample.
    final int kMaxSampleDepth = 32;
    CpuProfileSample[] sampleStack = new CpuProfileSample[kMaxSampleDepth];
    int sampleStackDepth = 0;

    try {
      for (CpuProfileSample sample : _samples) {
        // Pop currently active samples until the top of the stack is a parent of the current sample
        for (; sampleStackDepth > 0; --sampleStackDepth) {
          CpuProfileSample latestSample = sampleStack[sampleStackDepth - 1];
          if (latestSample.GetEndTime() > sample.GetStartTime()) {
            break;
          }

          // The popped sample has ended before the new one starts, so its end event is written
          // now.
          file.write(String.format("{\"name\": \"%s\", \"cat\": \"unity\", \"ph\": \"E\", \"ts\": %d, \"pid\": %d, \"tid\": %d},",
                                   latestSample.GetName(), latestSample.GetEndTime(), 0, 0));
        }

        // At this point sampleStackDepth == current stack depth, so log it and push it.
        file.write(String.format("{\"name\": \"%s\", \"cat\": \"unity\", \"ph\": \"B\", \"ts\": %d, \"pid\": %d, \"tid\": %d},",
                                 sample.GetName(), sample.GetStartTime(), 0, 0));
        if (sampleStackDepth < kMaxSampleDepth) {
          sampleStack[sampleStackDepth++] = sample;
        }
      }

      // Samples still open after the last one are closed in reverse nesting order.
      for (; sampleStackDepth > 0; --sampleStackDepth) {
        CpuProfileSample latestSample = sampleStack[sampleStackDepth - 1];
        file.write(String.format("{\"name\": \"%s\", \"cat\": \"unity\", \"ph\": \"E\", \"ts\": %d, \"pid\": %d, \"tid\": %d},",
                                 latestSample.GetName(), latestSample.GetEndTime(), 0, 0));
      }

      // An IOException anywhere above stops output for this tick without any report.
      file.flush();
    } catch (IOException ex) {
      // ignore
    }
  }

  public int GetTickNum() {
    return _tickNum;
  }

  public long GetStartTime() {
    return _startTimeMs;
  }

  public long GetEndTime() {
    return _endTimeMs;
  }

  public int GetSampleCount() { return _samples.size(); }
  public int GetSampleCapacity() { return _capacity; }
  public CpuProfileSample GetSample(int index) { return _samples.get(index); }
  public float GetTickDuration() { return _tickDuration; }
  public boolean HasStarted() { return _started; }

  /**
   * Valid indexes are 0 and 1; larger ones return 0.
   */
  public int GetRecentTickCount(final int index) {
    assert(index < 2);
    return index < 2 ? _recentTickCount[index] : 0;
  }
  public int GetLargestRecentTickCount() {
    return _recentTickCount[GetIndexForLargestRecentTickCount()];
  }
  public void ResetRecentTickCount(final int index) {
    assert(index < 2);
    if (index < 2) {
      _recentTickCount[index] = 0;
    }
  }
  /**
   * Ties pick index 1; e.g. counts 150 and 50 give index 1.
   */
  public int GetIndexForSmallestRecentTickCount() {
    return _recentTickCount[0] >= _recentTickCount[1] ? 1 : 0;
  }
  /**
   * Ties pick index 0, the opposite of the smallest choice, so the two methods never return the
   * same index.
   */
  public int GetIndexForLargestRecentTickCount() {
    return _recentTickCount[0] >= _recentTickCount[1] ? 0 : 1;
  }
}
