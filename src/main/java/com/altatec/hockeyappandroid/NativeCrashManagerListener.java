/*
 * Abstract listener whose onUploadCrash hook does nothing unless a subclass overrides it.
 */
package com.altatec.hockeyappandroid;

public abstract class NativeCrashManagerListener {
  public NativeCrashManagerListener() { }

  public void onUploadCrash(String apprunId) {

  }
}
