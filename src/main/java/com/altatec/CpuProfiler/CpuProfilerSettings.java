package com.altatec.CpuProfiler;

public class CpuProfilerSettings
{
  /**
   * Compile-time constant, so code guarded by it is dropped when it is false.
   */
  public static final boolean ANKI_CPU_PROFILER_ENABLED = false;
  
  public static final boolean ANKI_CPU_PROFILER_WARN_ON_NO_PROFILER = false;
  
  public static final boolean ANKI_CPU_PROFILER_WARN_ON_SKIPPED_SAMPLES = false;
  
  public static final boolean ANKI_CPU_PROFILER_WARN_ON_TINY_SAMPLES = false;
  
  public static final boolean ANKI_CPU_PROFILE_TRACK_SAMPLE_STATS = true;
  
  /**
   * The size of the thread profiler slots in CpuProfiler and of each shared sample's per-thread data.
   */
  public static final int kCpuProfilerMaxThreads = 4;
  
  public static boolean kProfilerLogSlowTicks = false;
}
