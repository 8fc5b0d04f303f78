/*
 * Starts a one-off tick with no time limit (Float.MAX_VALUE), a never-log frequency and the last
 * ScopedCpuTick argument true; Stop or finalization forwards to it.
 */
package com.altatec.CpuProfiler;

public class ANKI_CPU_TICK_ONE_TIME
{
  private ScopedCpuTick _tick = null;
  
  public ANKI_CPU_TICK_ONE_TIME(String tickName)
  {
    if (CpuProfilerSettings.ANKI_CPU_PROFILER_ENABLED) {
      _tick = new ScopedCpuTick(tickName, Float.MAX_VALUE, CpuThreadProfiler.kLogFrequencyNever, true);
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
