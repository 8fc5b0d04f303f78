/*
 * Static helpers that identify the current thread by its Java id and name, plus a sentinel for an
 * invalid id and an id equality test.
 */
package com.altatec.CpuProfiler;

public class CpuThreadId
{
  public static long GetCurrentThreadId()
  {
    return Thread.currentThread().getId();
  }
  
  public static String GetCurrentThreadName()
  {
    return Thread.currentThread().getName();
  }
  
  public static long kCpuThreadIdInvalid = -1L;
  
  public static Boolean AreCpuThreadIdsEqual(long threadId1, long threadId2)
  {
    return threadId1 == threadId2;
  }
  
  private long _threadId;
}
