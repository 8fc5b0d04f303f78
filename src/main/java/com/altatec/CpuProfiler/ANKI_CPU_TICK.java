package com.altatec.CpuProfiler;

public class ANKI_CPU_TICK
{
  private ScopedCpuTick _tick = null;
  
  /**
   * maxTickTime_ms and logFreq are the same settings CpuProfiler.GetOrAddThreadProfiler takes.
   */
  public ANKI_CPU_TICK(String tickName, float maxTickTime_ms, long logFreq)
  {
  }
  
  public void finalize()
  {
  }
  
  public void Stop()
  {
  }
}
