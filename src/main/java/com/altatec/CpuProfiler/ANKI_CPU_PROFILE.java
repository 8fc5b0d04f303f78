package com.altatec.CpuProfiler;

import java.util.HashMap;

public class ANKI_CPU_PROFILE
{
  private ScopedCpuProfile _profile = null;
  /**
   * Sample metadata is shared by every instance, keyed by profile name.
   */
  private static HashMap<String, CpuProfileSampleShared> _sharedData = new HashMap<>();
  
  public ANKI_CPU_PROFILE(String name)
  {
  }
  
  public void finalize()
  {
  }
  
  public static void Reset()
  {
  }
  
  public void Stop()
  {
  }
}
