/*
 * Wraps a ScopedCpuTick built from the tick name, max tick time and log frequency, only when
 * profiling is enabled; Stop or finalization forwards to its Stop.
 */
package com.altatec.CpuProfiler;

public class ANKI_CPU_TICK
{
  private ScopedCpuTick _tick = null;
  
  public ANKI_CPU_TICK(String tickName, float maxTickTime_ms, long logFreq)
  {
    if (CpuProfilerSettings.ANKI_CPU_PROFILER_ENABLED) {
      _tick = new ScopedCpuTick(tickName, maxTickTime_ms, logFreq, false);
    }
  }
  
  public void finalize()
  {
    Stop();
  }
  
  public void Stop()
  {
    if (CpuProfilerSettings.ANKI_CPU_PROFILER_ENABLED && _tick != null) {
      _tick.Stop();
    }
  }
}
