/*
 * Opens a profiling tick on the creating thread, and Stop closes it. The constructor gets or
 * creates this thread's profiler and starts a tick on it. Stop ends the tick on the profiler found
 * by the saved thread id, and with one-time use it marks the profiler's settings stale. Stop may
 * be called directly or from finalize, and clearing _started makes only the first call take
 * effect.
 */
package com.altatec.CpuProfiler;

import com.altatec.daslib.DAS;

class ScopedCpuTick {
  private String _tickName = "";
  private boolean _started = false;
  private boolean _isOneTimeUse = false;
  private long _threadId = CpuThreadId.kCpuThreadIdInvalid;

  public ScopedCpuTick(String tickName, float maxTickTime_ms, long logFreq, boolean oneTimeUse) {
    _tickName = tickName;
    _started = false;
    _isOneTimeUse = oneTimeUse;
    // Captured here so Stop finds this thread's profiler even when it runs on another thread.
    _threadId = CpuThreadId.GetCurrentThreadId();
    CpuThreadProfiler profiler = CpuProfiler.GetOrAddCurrentThreadProfiler(tickName, maxTickTime_ms, logFreq);
    if (profiler != null) {
      profiler.StartTick();
      _started = true;
    } else {
      DAS.Warn("ScopedCpuTick.FailedToAddProfiler", "Unable To Profile Thread '%s'", tickName);
    }
  }

  @Override
  public void finalize() {
    Stop();
  }

  public void Stop() {
  if (_started) {
    // The profiler of the thread that started the tick; finalize runs on another thread.
    CpuThreadProfiler profiler = CpuProfiler.GetInstance().GetThreadProfiler(_threadId);
    if (profiler != null) {
      profiler.EndTick();
      if (_isOneTimeUse) {
        profiler.SetHasStaleSettings(true);
      }
    } else {
      DAS.Error("ScopedCpuTick.LostProfiler",
              "Profiler for '%s' Removed During Tick?", _tickName);
    }
    _started = false;
  }
}

  public String GetName() { return _tickName; }
}
