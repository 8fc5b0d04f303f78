/*
 * Exercises the CpuProfiler singleton with fake call trees in which every function opens an
 * ANKI_CPU_PROFILE sample, stops it on exit, and runs inside an ANKI_CPU_TICK. Each test then
 * checks tick numbers, sample counts and sample names for each thread. The fixed tree under
 * SubFuncA yields seven samples, so each FakeMain tick records eight, or 109 for FakeMainC with
 * its extra loop. Test runs five scenarios in turn on the calling thread: one tick, a slow tick,
 * repeated ticks, four worker threads, and three workers running beside the calling thread.
 */
package com.altatec.CpuProfiler;

public class TestCpuProfiler {
  
  /**
   * When true, the two multithreaded tests end by sorting and logging each thread's profile; none
   * of the asserts depend on it.
   */
  private static boolean kLogProfiles = true;
  
  private static void SubFuncQuick()
  {
    ANKI_CPU_PROFILE p = new ANKI_CPU_PROFILE("SubFuncQuick");
    // Stopped right after it is created, so this sample is close to zero length; FakeMainC records
    // a hundred of them.
    p.Stop();
  }
  
  private static void SubFuncsleepShort()
  {
    ANKI_CPU_PROFILE p = new ANKI_CPU_PROFILE("SubFuncsleep50");
    // An interrupt ends the sleep early and is ignored, so the sample is still stopped, only
    // shorter.
    try {
      Thread.sleep(50);
    } catch (InterruptedException e) {
    }
    p.Stop();
  }
  
  private static void SubFuncsleepLong()
  {
    ANKI_CPU_PROFILE p = new ANKI_CPU_PROFILE("SubFuncsleep100");
    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
    }
    p.Stop();
  }
  
  private static void SubFuncB(int num)
  {
    ANKI_CPU_PROFILE p = new ANKI_CPU_PROFILE("SubFuncB");
    // With num 0 the loop never runs. With num 1 it gives one 100 ms sleep, since (1+0)%2 is odd.
    // With num 2 it gives 50 ms then 100 ms, since (2+0) is even and (2+1) is odd. So SubFuncB(n)
    // records 1 + n samples.
    for (int i=0;i<num;i++) {
      if ((num + i)%2 == 0) {
        SubFuncsleepShort();
      } else {
        SubFuncsleepLong();
      }
    }
    p.Stop();
  }
  
  private static void SubFuncA()
  {
    ANKI_CPU_PROFILE p = new ANKI_CPU_PROFILE("SubFuncA");
    // Calls SubFuncB with 0, 1 and 2, giving 1+2+3 = 6 samples plus this one, so 7, and 250 ms of
    // sleep in all.
    for (int i=0;i<3;i++) {
      SubFuncB(i);
    }
    p.Stop();
  }
  
  private static void FakeMainConfig(float maxTickTime, long logFrequency)
  {
    // The tick takes its limits from the caller: TestOneSlowTickProfile passes 0.0f, which the 250
    // ms tick exceeds, and TestMultiTicksFreqProfile passes Float.MAX_VALUE with a log frequency
    // of 3.
    ANKI_CPU_TICK tick = new ANKI_CPU_TICK("MainConfig", maxTickTime, logFrequency);
    ANKI_CPU_PROFILE p = new ANKI_CPU_PROFILE("MainConfig");
    SubFuncA();
    // Stops run in reverse order of creation, so the profile closes inside the tick and its
    // samples belong to that tick.
    p.Stop();
    tick.Stop();
  }
  
  private static void FakeMainA()
  {
    // FakeMainA, B, C and D share these limits but each uses its own tick name, which becomes the
    // thread profiler's name, as TestMultiThreadedWithMain checks.
    ANKI_CPU_TICK tick = new ANKI_CPU_TICK("MainThreadA", Float.MAX_VALUE, CpuThreadProfiler.kLogFrequencyNever);
    ANKI_CPU_PROFILE p = new ANKI_CPU_PROFILE("FakeMainA");
    SubFuncA();
    p.Stop();
    tick.Stop();
  }
  
  private static void FakeMainB()
  {
    ANKI_CPU_TICK tick = new ANKI_CPU_TICK("MainThreadB", Float.MAX_VALUE, CpuThreadProfiler.kLogFrequencyNever);
    ANKI_CPU_PROFILE p = new ANKI_CPU_PROFILE("FakeMainB");
    SubFuncA();
    p.Stop();
    tick.Stop();
  }
  
  private static void FakeMainC()
  {
    ANKI_CPU_TICK tick = new ANKI_CPU_TICK("MainThreadC", Float.MAX_VALUE, CpuThreadProfiler.kLogFrequencyNever);
    ANKI_CPU_PROFILE p = new ANKI_CPU_PROFILE("FakeMainC");
    SubFuncA();
    
    // Nested inside FakeMainC around 100 near-empty samples, giving 8 + 1 + 100 = 109 samples in
    // this tick, with LotsOfQuick at sorted index 8 and SubFuncQuick at 9 to 108.
    ANKI_CPU_PROFILE pp = new ANKI_CPU_PROFILE("LotsOfQuick");
    for (int i = 0;i<100;i++) {
      SubFuncQuick();
    }
    pp.Stop();
    p.Stop();
    tick.Stop();
  }
  
  private static void FakeMainD()
  {
    ANKI_CPU_TICK tick = new ANKI_CPU_TICK("MainThreadD", Float.MAX_VALUE, CpuThreadProfiler.kLogFrequencyNever);
    ANKI_CPU_PROFILE p = new ANKI_CPU_PROFILE("FakeMainD");
    SubFuncA();
    p.Stop();
    tick.Stop();
  }
  
  private static String SafeGetSampleName(CpuThreadProfile profile, int index)
  {
    // Returns an empty string past the end, so a short profile fails the following equals check
    // instead of throwing; negative indexes are not guarded.
    return index < profile.GetSampleCount() ? profile.GetSample(index).GetName() : "";
  }
  
  private static void ASSERT_NE(CpuThreadProfiler lhs, CpuThreadProfiler rhs)
  {
    // A Java assert only checks when the JVM runs with assertions enabled (-ea); without that,
    // this helper and every EXPECT_EQ do nothing.
    assert (lhs != rhs);
  }
  
  private static void EXPECT_EQ(CpuThreadProfiler lhs, CpuThreadProfiler rhs)
  {
    // Compares references with ==, so both lookups must return the very same profiler object.
    assert (lhs == rhs);
  }
  
  private static void EXPECT_EQ(int lhs, int rhs)
  {
    assert (lhs == rhs);
  }
  
  private static void EXPECT_EQ(boolean lhs, boolean rhs)
  {
    assert (lhs == rhs);
  }
  
  private static void TestOneTickProfile()
  {
    CpuProfiler cpuProfiler = CpuProfiler.GetInstance();
    // Each test resets the shared singleton before its first tick; the tick and sample counts
    // asserted below assume nothing is left over from an earlier test.
    cpuProfiler.Reset();
    // A threshold below zero, so the counts asserted here assume no sample is dropped for being
    // short, not even the near-zero SubFuncQuick ones.
    CpuThreadProfiler.SetMinSampleDuration_ms(-0.01f);
    FakeMainA();
    CpuThreadProfiler threadProfMain = cpuProfiler.GetThreadProfiler(CpuThreadId.GetCurrentThreadId());
    ASSERT_NE(threadProfMain, null);
    // The mixed-case name must find the profiler registered under the tick name MainThreadA, so
    // lookup by name ignores letter case.
    EXPECT_EQ(cpuProfiler.GetThreadProfilerByName("maiNtHReadA"), threadProfMain);
    CpuThreadProfile profile = threadProfMain.GetCurrentProfile();
    EXPECT_EQ(profile.GetTickNum(), 1);
    // 8 = FakeMainA + SubFuncA + the six samples under it; checking the count before and after
    // sorting shows that sorting only reorders.
    EXPECT_EQ(profile.GetSampleCount(), 8);
    threadProfMain.SortProfile();
    EXPECT_EQ(profile.GetSampleCount(), 8);
    
    // The expected order is the order the samples were opened: depth first, parent before child.
    // For example, SubFuncB(1) is at 3 and its sleep100 is at 4.
    EXPECT_EQ(SafeGetSampleName(profile, 0).equals("FakeMainA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 1).equals("SubFuncA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 2).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 3).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 4).equals("SubFuncsleep100"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 5).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 6).equals("SubFuncsleep50"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 7).equals("SubFuncsleep100"), true);
  }
  
  private static void TestOneSlowTickProfile()
  {
    // A static setting that stays on for the rest of Test; later ticks pass Float.MAX_VALUE as
    // their limit.
    CpuProfilerSettings.kProfilerLogSlowTicks = true;
    CpuProfiler cpuProfiler = CpuProfiler.GetInstance();
    cpuProfiler.Reset();
    
    // No min sample duration is set here, so the value from TestOneTickProfile carries over; only
    // the existence of the current thread's profiler is checked, not what is logged.
    FakeMainConfig(0.0f, CpuThreadProfiler.kLogFrequencyNever);
    ASSERT_NE(cpuProfiler.GetThreadProfiler(CpuThreadId.GetCurrentThreadId()), null);
  }
  
  private static void TestMultiTicksFreqProfile()
  {
    CpuProfiler cpuProfiler = CpuProfiler.GetInstance();
    cpuProfiler.Reset();
    
    CpuThreadProfiler.SetMinSampleDuration_ms(-0.01f);
    // Four ticks on the same thread with a log frequency of 3, so the loop runs past the third
    // tick.
    for (int i = 0;i < 4;i ++) {
      FakeMainConfig(Float.MAX_VALUE, 3);
      CpuThreadProfiler threadProfMain = cpuProfiler.GetThreadProfiler(CpuThreadId.GetCurrentThreadId());
      ASSERT_NE(threadProfMain, null);
      CpuThreadProfile profile = threadProfMain.GetCurrentProfile();
      // Tick numbers keep counting across the calls, 1 to 4, on one profiler.
      EXPECT_EQ(profile.GetTickNum(), i+1);
      // Still 8 every time, so samples from earlier ticks do not pile up in the current profile.
      EXPECT_EQ(profile.GetSampleCount(), 8);
    }
  }
  
  private static void TestMultiThreaded()
  {
    CpuProfiler cpuProfiler = CpuProfiler.GetInstance();
    cpuProfiler.Reset();
    CpuThreadProfiler.SetMinSampleDuration_ms(-0.01f);
    
    Thread threadA = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        FakeMainA();
      }
    });
    Thread threadB = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        FakeMainB();
      }
    });
    Thread threadC = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        FakeMainC();
      }
    });
    Thread threadD = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        FakeMainD();
      }
    });
    // getId is valid before start; these ids are the keys used to find each thread's profiler
    // after join.
    long threadA_id = threadA.getId();
    long threadB_id = threadB.getId();
    long threadC_id = threadC.getId();
    long threadD_id = threadD.getId();
    
    // All four start before any join, so their ticks overlap in time and each must land in its own
    // thread profiler.
    threadA.start();
    threadB.start();
    threadC.start();
    threadD.start();
    
    try {
      threadA.join();
      threadB.join();
      threadC.join();
      threadD.join();
    } catch (InterruptedException e) {
    }
    
    // Lookup by Thread.getId relies on the profiler keying threads by the same id that
    // CpuThreadId.GetCurrentThreadId reports inside each thread.
    CpuThreadProfiler threadProfA = cpuProfiler.GetThreadProfiler(threadA_id);
    CpuThreadProfiler threadProfB = cpuProfiler.GetThreadProfiler(threadB_id);
    CpuThreadProfiler threadProfC = cpuProfiler.GetThreadProfiler(threadC_id);
    CpuThreadProfiler threadProfD = cpuProfiler.GetThreadProfiler(threadD_id);
    ASSERT_NE(threadProfA, null);
    ASSERT_NE(threadProfB, null);
    ASSERT_NE(threadProfC, null);
    ASSERT_NE(threadProfD, null);
    
    threadProfA.SortProfile();
    CpuThreadProfile profile = threadProfA.GetCurrentProfile();
    EXPECT_EQ(profile.GetSampleCount(), 8);
    
    EXPECT_EQ(SafeGetSampleName(profile, 0).equals("FakeMainA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 1).equals("SubFuncA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 2).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 3).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 4).equals("SubFuncsleep100"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 5).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 6).equals("SubFuncsleep50"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 7).equals("SubFuncsleep100"), true);
    
    threadProfB.SortProfile();
    profile = threadProfB.GetCurrentProfile();
    EXPECT_EQ(profile.GetSampleCount(), 8);
    
    EXPECT_EQ(SafeGetSampleName(profile, 0).equals("FakeMainB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 1).equals("SubFuncA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 2).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 3).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 4).equals("SubFuncsleep100"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 5).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 6).equals("SubFuncsleep50"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 7).equals("SubFuncsleep100"), true);
    
    threadProfC.SortProfile();
    profile = threadProfC.GetCurrentProfile();
    // 109 = the usual 8 plus LotsOfQuick plus its 100 SubFuncQuick samples.
    EXPECT_EQ(profile.GetSampleCount(), 109);
    
    EXPECT_EQ(SafeGetSampleName(profile, 0).equals("FakeMainC"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 1).equals("SubFuncA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 2).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 3).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 4).equals("SubFuncsleep100"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 5).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 6).equals("SubFuncsleep50"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 7).equals("SubFuncsleep100"), true);
    
    EXPECT_EQ(SafeGetSampleName(profile, 8).equals("LotsOfQuick"), true);
    for (int i = 0;i<100;i++) {
      EXPECT_EQ(SafeGetSampleName(profile, i+9).equals("SubFuncQuick"), true);
    }
    
    threadProfD.SortProfile();
    profile = threadProfD.GetCurrentProfile();
    EXPECT_EQ(profile.GetSampleCount(), 8);
    
    EXPECT_EQ(SafeGetSampleName(profile, 0).equals("FakeMainD"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 1).equals("SubFuncA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 2).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 3).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 4).equals("SubFuncsleep100"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 5).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 6).equals("SubFuncsleep50"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 7).equals("SubFuncsleep100"), true);
    
    // Sorting again is harmless here because the asserts above have already run.
    if (kLogProfiles) {
      threadProfA.SortAndLogProfile();
      threadProfB.SortAndLogProfile();
      threadProfC.SortAndLogProfile();
      threadProfD.SortAndLogProfile();
    }
  }
  
  private static void TestMultiThreadedWithMain()
  {
    CpuProfiler cpuProfiler = CpuProfiler.GetInstance();
    cpuProfiler.Reset();
    CpuThreadProfiler.SetMinSampleDuration_ms(-0.01f);
    
    Thread threadB = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        FakeMainB();
      }
    });
    Thread threadC = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        FakeMainC();
      }
    });
    Thread threadD = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        FakeMainD();
      }
    });
    long threadB_id = threadB.getId();
    long threadC_id = threadC.getId();
    long threadD_id = threadD.getId();
    
    threadB.start();
    threadC.start();
    threadD.start();
    
    // FakeMainA runs on the calling thread while the three workers run, so its profiler is looked
    // up by CpuThreadId.GetCurrentThreadId rather than by a Thread id.
    FakeMainA();
    
    try {
      threadB.join();
      threadC.join();
      threadD.join();
    } catch (InterruptedException e) {
    }
    
    // B, C and D run on their own threads while A runs on the current thread; each profiler
    // must be found and carry its own name.
    CpuThreadProfiler threadProfMain = cpuProfiler.GetThreadProfiler(CpuThreadId.GetCurrentThreadId());
    CpuThreadProfiler threadProfB = cpuProfiler.GetThreadProfiler(threadB_id);
    CpuThreadProfiler threadProfC = cpuProfiler.GetThreadProfiler(threadC_id);
    CpuThreadProfiler threadProfD = cpuProfiler.GetThreadProfiler(threadD_id);
    ASSERT_NE(threadProfMain, null);
    ASSERT_NE(threadProfB, null);
    ASSERT_NE(threadProfC, null);
    ASSERT_NE(threadProfD, null);
    
    // Each profiler's name is the tick name its thread used first.
    EXPECT_EQ(threadProfMain.GetThreadName().equals("MainThreadA"), true);
    EXPECT_EQ(threadProfB.GetThreadName().equals("MainThreadB"), true);
    EXPECT_EQ(threadProfC.GetThreadName().equals("MainThreadC"), true);
    EXPECT_EQ(threadProfD.GetThreadName().equals("MainThreadD"), true);
    
    threadProfMain.SortProfile();
    CpuThreadProfile profile = threadProfMain.GetCurrentProfile();
    EXPECT_EQ(profile.GetSampleCount(), 8);
    
    EXPECT_EQ(SafeGetSampleName(profile, 0).equals("FakeMainA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 1).equals("SubFuncA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 2).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 3).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 4).equals("SubFuncsleep100"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 5).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 6).equals("SubFuncsleep50"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 7).equals("SubFuncsleep100"), true);
    
    threadProfB.SortProfile();
    profile = threadProfB.GetCurrentProfile();
    EXPECT_EQ(profile.GetSampleCount(), 8);
    
    EXPECT_EQ(SafeGetSampleName(profile, 0).equals("FakeMainB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 1).equals("SubFuncA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 2).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 3).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 4).equals("SubFuncsleep100"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 5).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 6).equals("SubFuncsleep50"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 7).equals("SubFuncsleep100"), true);
    
    threadProfC.SortProfile();
    profile = threadProfC.GetCurrentProfile();
    EXPECT_EQ(profile.GetSampleCount(), 109);
    
    EXPECT_EQ(SafeGetSampleName(profile, 0).equals("FakeMainC"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 1).equals("SubFuncA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 2).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 3).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 4).equals("SubFuncsleep100"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 5).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 6).equals("SubFuncsleep50"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 7).equals("SubFuncsleep100"), true);
    
    EXPECT_EQ(SafeGetSampleName(profile, 8).equals("LotsOfQuick"), true);
    for (int i = 0;i<100;i++) {
      EXPECT_EQ(SafeGetSampleName(profile, i+9).equals("SubFuncQuick"), true);
    }
    
    threadProfD.SortProfile();
    profile = threadProfD.GetCurrentProfile();
    EXPECT_EQ(profile.GetSampleCount(), 8);
    
    EXPECT_EQ(SafeGetSampleName(profile, 0).equals("FakeMainD"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 1).equals("SubFuncA"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 2).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 3).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 4).equals("SubFuncsleep100"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 5).equals("SubFuncB"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 6).equals("SubFuncsleep50"), true);
    EXPECT_EQ(SafeGetSampleName(profile, 7).equals("SubFuncsleep100"), true);
    
    if (kLogProfiles) {
      threadProfMain.SortAndLogProfile();
      threadProfB.SortAndLogProfile();
      threadProfC.SortAndLogProfile();
      threadProfD.SortAndLogProfile();
    }
  }
  
  /**
   * Runs in this order on the calling thread; TestOneSlowTickProfile relies on the min sample
   * duration set by TestOneTickProfile, and it leaves kProfilerLogSlowTicks on for the tests after
   * it.
   */
  public static void Test()
  {
    TestOneTickProfile();
    TestOneSlowTickProfile();
    TestMultiTicksFreqProfile();
    TestMultiThreaded();
    TestMultiThreadedWithMain();
  }
}
