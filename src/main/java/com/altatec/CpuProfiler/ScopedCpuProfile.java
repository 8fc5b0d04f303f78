/*
 * Times one region of code and reports it to the profiler of the thread that created it. When the
 * instance is active, the constructor records the start time and thread id. Stop looks up that
 * thread's profiler and adds a sample ending now. Stop runs from finalize as well as directly, and
 * clearing _active makes later calls do nothing.
 */
package com.altatec.CpuProfiler;

import com.altatec.daslib.DAS;

public class ScopedCpuProfile {
  private CpuProfileSampleShared _sharedData = null;
  private long _startTime = 0;
  private boolean _active = false;
  private long _threadId = CpuThreadId.kCpuThreadIdInvalid;

  public ScopedCpuProfile(CpuProfileSampleShared sharedData, boolean isActive) {
    _sharedData = sharedData;
    _active = isActive;
    if (_active) {
      _startTime = CpuProfilerClock.now();
      _threadId = CpuThreadId.GetCurrentThreadId();
    }
  }

  @Override
  public void finalize() {
    Stop();
  }

  void Stop() {
  if (_active) {
    // The profiler of the thread that timed the sample; finalize runs on another thread.
    CpuThreadProfiler profiler = CpuProfiler.GetInstance().GetThreadProfiler(_threadId);
    if (profiler != null) {
      long endTime = CpuProfilerClock.now();
      profiler.AddSample(_startTime, endTime, _sharedData);
    } else if (CpuProfiler.GetInstance().GetThreadProfilerCount() > 0) {
      DAS.Warn("ScopedCpuTick.NoThreadProfiler",
              "No Thread Profiler for Thread '%s' sample '%s' - needs an ANKI_CPU_TICK",
              CpuThreadId.GetCurrentThreadName(),
              _sharedData.GetName());
    }
  }
  _active = false;
}

}
