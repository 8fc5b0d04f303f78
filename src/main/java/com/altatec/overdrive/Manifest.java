package com.altatec.overdrive;

public final class Manifest {

  /**
   * Each permission name starts with this app's package name, com.altatec.overdrive.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.altatec.overdrive.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "com.altatec.overdrive.permission.RECEIVE_ADM_MESSAGE";
    public static final String PUSHIO_MESSAGE = "com.altatec.overdrive.permission.PUSHIO_MESSAGE";
  }

}
