// Stand-in for the Push IO SDK's PushIOManager (push service SDK, not served): only the two
// constants this project reads, with values of this project's choosing.
package com.pushio.manager;

public class PushIOManager {
    public static final String PUSH_STATUS = "PUSH_STATUS";
    public static final int PUSH_HANDLED_NOTIFICATION = 1;
}
