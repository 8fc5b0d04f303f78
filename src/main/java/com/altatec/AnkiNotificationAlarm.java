/*
 * A broadcast receiver whose onReceive ignores any intent it receives and does nothing.
 */
package com.altatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnkiNotificationAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
