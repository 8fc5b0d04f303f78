package com.altatec.CpuProfiler;

public class ANKI_CPU_TICK_ONE_TIME
{
  private ScopedCpuTick _tick = null;
  
  /**
   * Takes only a name, with no tick limit or log frequency.
   */
  public ANKI_CPU_TICK_ONE_TIME(String tickName)
  {
  }
  
  public void finalize()
  {
  }
  
  public void Stop()
  {
  }
}
