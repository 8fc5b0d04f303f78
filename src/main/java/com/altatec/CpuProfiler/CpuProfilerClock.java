package com.altatec.CpuProfiler;

public class CpuProfilerClock
{
  /**
   * nanoTime is monotonic; its values only mean something as differences between two readings.
   */
  public static long now()
  {
    return System.nanoTime();
  }
  
  /**
   * The span between two now() readings, in milliseconds.
   */
  public static float CalcDuration_ms(long start, long finish)
  {
    return (finish - start) / 1000000.0f;
  }
}
