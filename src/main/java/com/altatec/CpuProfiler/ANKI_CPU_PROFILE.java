/*
 * Times a named scope when profiling is enabled. The constructor finds or creates the
 * CpuProfileSampleShared for the name in a static map and starts a ScopedCpuProfile on it. Stop,
 * or finalization, ends that profile.
 */
package com.altatec.CpuProfiler;

import java.util.HashMap;

public class ANKI_CPU_PROFILE
{
  private ScopedCpuProfile _profile = null;
  /**
   * Keyed by sample name, so every profile with the same name feeds one shared record. Guarded by
   * synchronizing on the map itself, which Reset also does.
   */
  private static HashMap<String, CpuProfileSampleShared> _sharedData = new HashMap<>();
  
  public ANKI_CPU_PROFILE(String name)
  {
    if (CpuProfilerSettings.ANKI_CPU_PROFILER_ENABLED) {
      CpuProfileSampleShared sharedData;
      synchronized (_sharedData) {
        sharedData = _sharedData.get(name);
        if (sharedData == null) {
          sharedData = new CpuProfileSampleShared(name);
          _sharedData.put(name, sharedData);
        }
      }
      _profile = new ScopedCpuProfile(sharedData, true);
    }
  }
  
  public void finalize()
  {
    Stop();
  }
  
  /**
   * Empties the map, so a later constructor with an existing name creates a new record instead of
   * reusing the old one.
   */
  public static void Reset()
  {
    synchronized (_sharedData) {
      _sharedData.clear();
    }
  }
  
  public void Stop()
  {
    if (CpuProfilerSettings.ANKI_CPU_PROFILER_ENABLED && _profile != null) {
      _profile.Stop();
    }
  }
}
