/*
 * Holds one finished sample: its start and end times, a precomputed duration in milliseconds, and
 * the shared per-name record that supplies its name. It has no setters after construction.
 */
package com.altatec.CpuProfiler;

public class CpuProfileSample
{
  private float _duration_ms = 0.0F;
  
  private CpuProfileSampleShared _sharedData = null;
  
  private long _startTime_ms = 0L;
  
  private long _endTime_ms = 0L;
  
  public CpuProfileSample() {}
  
  public CpuProfileSample(CpuProfileSampleShared sharedData, long startTime_ms, long endTime_ms, float duration_ms)
  {
    _duration_ms = duration_ms;
    _sharedData = sharedData;
    
    _startTime_ms = startTime_ms;
    _endTime_ms = endTime_ms;
  }
  
  public float GetDuration_ms()
  {
    return _duration_ms;
  }
  
  public CpuProfileSampleShared GetSharedData()
  {
    return _sharedData;
  }
  
  public long GetStartTime()
  {
    return _startTime_ms;
  }
  
  public long GetEndTime()
  {
    return _endTime_ms;
  }
  
  /**
   * Throws NullPointerException for a sample made with the no-argument constructor, because its
   * shared data is null.
   */
  public String GetName()
  {
    return GetSharedData().GetName();
  }
}
