/*
 * Maps Java threads to a fixed pool of CpuThreadProfiler slots, reached through a lazily created
 * singleton. _threadProfilerCount marks how many slots are in use. GetOrAddThreadProfiler hands
 * out the next slot the first time it sees a thread id, reuses a deleted slot with the same name,
 * and returns null for duplicate names or when the pool is full. The static helpers look a thread
 * up by name or numeric index to change its tick limit or log frequency, request a profile, or
 * list slots through DAS logging.
 */
package com.altatec.CpuProfiler;

import com.altatec.daslib.DAS;

public class CpuProfiler
{
  private static CpuProfiler gProfilerInstance = null;
  
  /**
   * All slots are built up front. Only indices below _threadProfilerCount are live, and Reset just
   * rewinds the count so the same objects are reused.
   */
  private CpuThreadProfiler[] _threadProfilers = new CpuThreadProfiler[CpuProfilerSettings.kCpuProfilerMaxThreads];
  
  private int _threadProfilerCount = 0;

  /**
   * Read from CpuProfilerClock.now in the constructor and passed to every slot's Init.
   */
  private long _creationTimePoint = 0L;
  
  public CpuProfiler()
  {
    _threadProfilerCount = 0;
    for (int i = 0; i < _threadProfilers.length; i++)
    {
      _threadProfilers[i] = new CpuThreadProfiler();
    }
    _creationTimePoint = CpuProfilerClock.now();
  }
  
  public void finalize()
  {}
  
  /**
   * Resets each live slot and then sets the count to zero, so the next new thread gets index 0
   * again.
   */
  public void Reset()
  {
    int threadMax = _threadProfilerCount;
    CpuThreadProfiler threadProfiler;
    for (int threadIt = 0; threadIt < threadMax; threadIt++)
    {
      threadProfiler = _threadProfilers[threadIt];
      threadProfiler.Reset();
    }
    _threadProfilerCount = 0;
  }
  
  /**
   * Synchronized so concurrent first calls create only one instance.
   */
  public static synchronized CpuProfiler GetInstance()
  {
    if (null == gProfilerInstance)
    {
      gProfilerInstance = new CpuProfiler();
    }
    return gProfilerInstance;
  }
  
  /**
   * Linear scan of the live slots by thread id; returns null if none matches.
   */
  public CpuThreadProfiler GetThreadProfiler(long threadId)
  {
    CpuThreadProfiler result = null;
    int threadMax = _threadProfilerCount;
    CpuThreadProfiler threadProfiler;
    for (int threadIt = 0; threadIt < threadMax; threadIt++)
    {
      threadProfiler = _threadProfilers[threadIt];
      
      if (threadProfiler.IsSameThread(threadId)) {
        return threadProfiler;
      }
    }
    return result;
  }
  
  public CpuThreadProfiler GetThreadProfilerByName(String threadName)
  {
    CpuThreadProfiler result = null;
    int threadMax = _threadProfilerCount;
    CpuThreadProfiler threadProfiler;
    for (int threadIt = 0; threadIt < threadMax; threadIt++)
    {
      threadProfiler = _threadProfilers[threadIt];
      
      // The comparison ignores case, so 'Main' and 'main' count as the same thread name.
      if (threadProfiler.GetThreadName().equalsIgnoreCase(threadName)) {
        return threadProfiler;
      }
    }
    return result;
  }
  
  /**
   * Synchronized on the instance so two threads cannot claim the same slot index.
   */
  public synchronized CpuThreadProfiler GetOrAddThreadProfiler(long threadId, String threadName, float maxTickTime_ms, long logFreq)
  {
    CpuThreadProfiler result = null;
    
    result = GetThreadProfiler(threadId);
    if (null != result)
    {
      // A known thread keeps its current settings unless its slot flags them as stale.
      CheckAndUpdateProfiler(result, maxTickTime_ms, logFreq);
    }
    else
    {
      result = GetThreadProfilerByName(threadName);
      if (null != result)
      {
        // A deleted profiler with the same name can be taken over by the new thread
        if (result.HasBeenDeleted())
        {
          result.ReuseThread(threadId);
          CheckAndUpdateProfiler(result, maxTickTime_ms, logFreq);
          
          DAS.Info("CpuProfiler.ThreadReused", "Thread %u: '%s' being reused", 
                   result.GetThreadIndex(), threadName);
        }
        else
        {
          // A live thread already owns this name, so the caller gets null and its samples are not
          // profiled.
          DAS.Warn("CpuProfiler.ThreadNameClash", "Multiple threads named '%s' - will not profile duplicate threads!" ,
                   threadName);
          result = null;
        }
      }
      else
      {
        // The count is raised before the bounds check and lowered again on overflow. With 4 slots,
        // a fifth distinct thread leaves the count at 4 and gets null.
        int threadIndex = _threadProfilerCount;
        _threadProfilerCount = (threadIndex + 1);
        if (threadIndex < CpuProfilerSettings.kCpuProfilerMaxThreads)
        {
          result = _threadProfilers[threadIndex];
          result.Init(threadId, threadIndex, threadName, maxTickTime_ms, logFreq, _creationTimePoint, 512);
          DAS.Warn("CpuProfiler.ThreadAdded", "Thread %u: '%s' added",
                   result.GetThreadIndex(), threadName);
        }
        else
        {
          _threadProfilerCount -= 1;
          
          result = null;
        }
      }
    }
    return result;
  }
  
  /**
   * Only flags the slot as deleted. It stays counted and listed, and a new thread with the same
   * name can take it over.
   */
  public void RemoveThreadProfiler(long threadId)
  {
    CpuThreadProfiler result = null;
    result = GetThreadProfiler(threadId);
    if (null != result) {
      result.SetHasBeenDeleted(true);
    }
  }
  
  public static CpuThreadProfiler GetOrAddCurrentThreadProfiler(String threadName, float maxTickTime_ms, long logFreq)
  {
    return GetInstance().GetOrAddThreadProfiler(CpuThreadId.GetCurrentThreadId(), threadName, maxTickTime_ms, logFreq);
  }
  
  public static CpuThreadProfiler GetCurrentThreadProfiler()
  {
    return GetInstance().GetThreadProfiler(CpuThreadId.GetCurrentThreadId());
  }
  
  public static void RemoveCurrentThreadProfiler()
  {
    GetInstance().RemoveThreadProfiler(CpuThreadId.GetCurrentThreadId());
  }
  
  public int GetThreadProfilerCount()
  {
    return _threadProfilerCount;
  }
  
  public CpuThreadProfiler GetThreadProfilerByIndex(int idx)
  {
    CpuThreadProfiler result = null;
    // There is no lower-bound check, so a negative idx throws ArrayIndexOutOfBoundsException.
    if (idx < GetThreadProfilerCount()) {
      result = _threadProfilers[idx];
    }
    return result;
  }
  
  public static void SetThreadMaxTickTime(String threadName, float maxTickTime_ms)
  {
    CpuThreadProfiler threadProfiler = GetThreadByNameOrIndex(threadName);
    if (null != threadProfiler)
    {
      DAS.Info("CpuProfiler",
              "Changing Thread '%s' max tick time from %f to %f ms", 
              threadName, threadProfiler.GetMaxTickTime_ms(), maxTickTime_ms);
      threadProfiler.SetMaxTickTime_ms(maxTickTime_ms);
    }
    else
    {
      DAS.Info("CpuProfiler", "Thread '%s' not found - cannot set tick time to %f ms", 
               threadName, maxTickTime_ms);
    }
  }
  
  public static void SetThreadLogFreq(String threadName, long logFreq)
  {
    CpuThreadProfiler threadProfiler = GetThreadByNameOrIndex(threadName);
    if (null != threadProfiler)
    {
      DAS.Info("CpuProfiler",
               "Changing Thread '%s' log frequency from %u to %u", 
               threadProfiler.GetThreadName(), threadProfiler.GetLogFrequency(), logFreq);
      threadProfiler.SetLogFrequency(logFreq);
    }
    else
    {
      DAS.Info("CpuProfiler", "Thread '%s' not found - cannot set log freq to %u",
               threadName, logFreq);
    }
  }
  
  public static void LogProfile(String threadName)
  {
    CpuThreadProfiler threadProfiler = GetThreadByNameOrIndex(threadName);
    if (null != threadProfiler)
    {
      DAS.Info("CpuProfiler", "Requesting Profile for thread '%s'",
               threadProfiler.GetThreadName());
      threadProfiler.RequestProfile(true);
    }
    else
    {
      DAS.Info("CpuProfiler", "Thread '%s' not found - cannot show profile", 
               threadName);
    }
  }
  
  /**
   * Logs every counted slot, including deleted ones, which get a ' (DELETED)' suffix.
   */
  public static void ListProfiledThreads()
  {
    CpuProfiler cpuProfiler = GetInstance();
    
    int threadCount = cpuProfiler.GetThreadProfilerCount();
    for (int threadIt = 0; threadIt < threadCount; threadIt++)
    {
      CpuThreadProfiler threadProfiler = cpuProfiler.GetThreadProfilerByIndex(threadIt);
      if (null != threadProfiler)
      {
        DAS.Info("CpuProfiler", "Thread %u: '%s', maxTick: %f, LogFreq: %u%s",
                 threadIt, threadProfiler.GetThreadName(), threadProfiler.GetMaxTickTime_ms(), 
                 threadProfiler.GetLogFrequency(), threadProfiler.HasBeenDeleted() ? " (DELETED)" : "");
      }
    }
  }
  
  /**
   * The caller's values are applied only when the slot flags its settings as stale. The flag is
   * then cleared, so later calls leave the settings alone.
   */
  private void CheckAndUpdateProfiler(CpuThreadProfiler threadProfiler, float maxTickTime_ms, long logFreq)
  {
    if (threadProfiler.HasStaleSettings()) {
      threadProfiler.SetMaxTickTime_ms(maxTickTime_ms);
      threadProfiler.SetLogFrequency(logFreq);
      threadProfiler.SetHasStaleSettings(false);
    }
  }
  
  private static CpuThreadProfiler GetThreadByNameOrIndex(String threadName)
  {
    CpuProfiler cpuProfiler = GetInstance();

    CpuThreadProfiler result = cpuProfiler.GetThreadProfilerByName(threadName);
    if (null == result)
    {
      // Fall back to treating the name as a thread index; non-numeric text counts as 0
      int threadIndex;
      try {
        threadIndex = Integer.parseInt(threadName);
      } catch (NumberFormatException e) {
        threadIndex = 0;
      }
      // For example, '2' with no thread of that name gives slot 2 and 'abc' gives null. '0' is the
      // only text that reaches slot 0, and '-1' throws in GetThreadProfilerByIndex.
      if ((threadIndex != 0) || (threadName.equals("0"))) {
        result = GetInstance().GetThreadProfilerByIndex(threadIndex);
      }
    }
    return result;
  }
}
