/*
 * Holds one thread's part of a shared sample: its statistics and a flag recording whether that
 * thread has used the sample. Reset clears both.
 */
package com.altatec.CpuProfiler;

public class CpuSamplePerThreadData
{
  private CpuSampleStats _stats = new CpuSampleStats();
  
  private boolean _isCalledFromThread = false;
  
  public CpuSamplePerThreadData()
  {
    _isCalledFromThread = false;
  }
  
  public void Reset()
  {
    _stats.Reset();
    
    _isCalledFromThread = false;
  }
  
  public CpuSampleStats GetSampleStats()
  {
    return _stats;
  }
  
  public boolean IsCalledFromThread()
  {
    return _isCalledFromThread;
  }
  
  public void SetIsCalledFromThread(boolean newVal)
  {
    _isCalledFromThread = newVal;
  }
}
