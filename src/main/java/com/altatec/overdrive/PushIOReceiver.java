package com.altatec.overdrive;

import com.altatec.AnkiPushIOReceiver;

// Reuses the implementation in the AnkiPushIOReceiver class.
public class PushIOReceiver extends AnkiPushIOReceiver {
}
