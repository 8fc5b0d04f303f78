/*
 * Every duration goes into a lifetime accumulator and into both recent buffers. ResetRecent clears
 * one buffer at a time so the other keeps its history, and GetRecentStats returns whichever holds
 * more.
 */
package com.altatec.CpuProfiler;

public class CpuSampleStats
{
  private StatsAccumulator _lifetimeStats = new StatsAccumulator();
  
  private StatsAccumulator[] _recentStats = new StatsAccumulator[2];
  
  public CpuSampleStats()
  {
    _recentStats[0] = new StatsAccumulator();
    _recentStats[1] = new StatsAccumulator();
  }
  
  public void Reset()
  {
    _lifetimeStats.Clear();
    _recentStats[0].Clear();
    _recentStats[1].Clear();
  }
  
  public void ResetRecent(int bufferIndex)
  {
    assert bufferIndex < 2;
    // With assertions off, an index of 2 or more is ignored instead of failing; a negative index
    // still throws.
    if (bufferIndex < 2) {
      _recentStats[bufferIndex].Clear();
    }
  }
  
  public void AddStat(float newVal)
  {
    _recentStats[0].Add(newVal);
    _recentStats[1].Add(newVal);
    _lifetimeStats.Add(newVal);
  }
  
  // Returns whichever recent buffer holds more samples
  public StatsAccumulator GetRecentStats()
  {
    // Example: buffer 0 is cleared after 10 samples and 3 more arrive, so buffer 0 holds 3 and
    // buffer 1 holds 13, and buffer 1 is returned. On a tie, buffer 1 wins.
    return _recentStats[0].GetNumDbl() > _recentStats[1].GetNumDbl() ? _recentStats[0] : _recentStats[1];
  }
  
  public StatsAccumulator GetLifetimeStats()
  {
    return _lifetimeStats;
  }
}
