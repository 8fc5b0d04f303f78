/*
 * Keeps everything recorded for one named sample, split into one CpuSamplePerThreadData slot per
 * profiler thread index so each thread updates its own statistics. Every public accessor takes a
 * thread index and goes through GetThreadData. AddSample feeds a duration into that thread's
 * recent and lifetime accumulators.
 */
package com.altatec.CpuProfiler;

public class CpuProfileSampleShared
{
  private String _name = "";
  
  /**
   * Sized to kCpuProfilerMaxThreads and filled in the constructor, so no slot is null.
   */
  private CpuSamplePerThreadData[] _threadData = new CpuSamplePerThreadData[CpuProfilerSettings.kCpuProfilerMaxThreads];
  
  public CpuProfileSampleShared(String name)
  {
    for (int i = 0; i < _threadData.length; i++)
    {
      _threadData[i] = new CpuSamplePerThreadData();
    }
    
    _name = name;
  }
  
  public void AddSample(int threadIndex, float duration_ms)
  {
    GetSampleStats(threadIndex).AddStat(duration_ms);
  }
  
  public String GetName()
  {
    return _name;
  }
  
  public void ResetForThread(int threadIndex)
  {
    GetThreadData(threadIndex).Reset();
  }
  
  public CpuSampleStats GetSampleStats(int threadIndex)
  {
    return GetThreadData(threadIndex).GetSampleStats();
  }
  
  /**
   * Returns the fuller of the thread's two recent buffers, as chosen by CpuSampleStats.
   */
  public StatsAccumulator GetRecentStats(int threadIndex)
  {
    return GetSampleStats(threadIndex).GetRecentStats();
  }
  
  
   public StatsAccumulator GetLifetimeStats(int threadIndex)
   {
     return GetSampleStats(threadIndex).GetLifetimeStats();
   }

  
   public boolean IsCalledFromThread(int threadIndex)
   {
     return GetThreadData(threadIndex).IsCalledFromThread();
   }
  
   public void SetIsCalledFromThread(int threadIndex, boolean newVal)
   {
     GetThreadData(threadIndex).SetIsCalledFromThread(newVal);
   }
  
  private CpuSamplePerThreadData GetThreadData(int threadIndex)
  {
    // The assert runs only with -ea; otherwise an index of 4 or more, or a negative one, throws
    // ArrayIndexOutOfBoundsException.
    assert threadIndex < CpuProfilerSettings.kCpuProfilerMaxThreads;
    return _threadData[threadIndex];
  }
}
