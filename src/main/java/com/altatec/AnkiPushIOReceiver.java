/*
 * Turns an incoming push broadcast's string extras into a JSON notice, then either saves it for
 * the app or marks the push as handled. onReceive calls getJsonNoticeFromIntent, which maps the
 * extras "ei", "alert", "title", "buttonKey" and "navigation_action" onto fields and builds the
 * JSON through makeJsonNotice. If the package-named private preferences and their editor exist and
 * the AnkiActivity push-enabled flag is true (the default when unset), the JSON and an
 * unprocessed-push flag are committed there. Otherwise a DAS event is logged and the result extras
 * report the notification as handled.
 */
package com.altatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.altatec.daslib.DAS;
import com.pushio.manager.PushIOManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AnkiPushIOReceiver extends BroadcastReceiver {
    private static final String TAG = "dasJava";


    public AnkiPushIOReceiver() {
    }

    /**
     * notification_guid and description are always put, even if null. The other three keys are
     * added only when non-null and non-empty, so null and "" both leave the key out. For example
     * ("g1", "hi", null, "", "home") yields only notification_guid, description and
     * navigation_action.
     */
    public static String makeJsonNotice(String notification_guid, String description,
                                         String title, String buttonKey,
                                         String navigation_action) throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("notification_guid", notification_guid);
        jsonObj.put("description", description);

        if (title != null && !title.isEmpty()) {
            jsonObj.put("title", title);
        }
        if (buttonKey != null && !buttonKey.isEmpty()) {
            jsonObj.put("buttonKey", buttonKey);
        }
        if (navigation_action != null && !navigation_action.isEmpty()) {
            jsonObj.put("navigation_action", navigation_action);
        }

        return jsonObj.toString();
    }

    /**
     * Returns null when the intent or its extras are null, or when "ei" or "alert" was not found.
     * Keys other than the five listed are ignored.
     */
    public static String getJsonNoticeFromIntent(Intent intent) {
        String jsonNotice = null;
        if (intent == null) {
            Log.w(TAG, "PushIOReceiver. intent is null");
        } else {
            Bundle intentExtras = intent.getExtras();
            if (intentExtras == null) {
                Log.w(TAG, "PushIOReceiver. intentExtras is null");
            } else {
                String notification_guid = null;
                String description = null;
                String title = null;
                String buttonKey = null;
                String navigation_action = null;

                for (String key : intentExtras.keySet()) {
                    try {
                        // The catch logs and skips a key whose value throws when read as a string,
                        // so the remaining keys are still examined.
                        String value = intent.getStringExtra(key);
                        Log.v(TAG, "PushIOReceiver. key: '" + key + "' value: '" + value + "'");
                        if (key.equals("ei")) {
                            notification_guid = value;
                        } else if (key.equals("alert")) {
                            description = value;
                        } else if (key.equals("title")) {
                            title = value;
                        } else if (key.equals("buttonKey")) {
                            buttonKey = value;
                        } else if (key.equals("navigation_action")) {
                            navigation_action = value;
                        }
                    } catch (Exception e) {
                        Log.v(TAG, "Value for '" + key + "' is not a string. " + e);
                    }
                }
                // Both the guid and the description are required. The other three fields may stay
                // null and are then omitted from the JSON.
                if (notification_guid != null && description != null) {
                    try {
                        jsonNotice = makeJsonNotice(
                                notification_guid,
                                description,
                                title,
                                buttonKey,
                                navigation_action);
                        Log.v(TAG, "PushIOReceiver. Received remote notification: " + jsonNotice);
                    } catch (JSONException e) {
                        Log.w(TAG, "PushIOReceiver. Exception making json notice: " + e);
                        // A JSON failure gives the same null result as missing fields, so
                        // onReceive stores nothing.
                        return null;
                    }
                }
            }
        }
        return jsonNotice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Store the push in shared preferences when push is enabled; otherwise mark it as handled.
        String jsonNotice = getJsonNoticeFromIntent(intent);
        // With a null notice nothing is stored and the result extras are left untouched.
        if (jsonNotice != null) {
            if (context == null) {
                Log.w(TAG, "PushIOReceiver. context is null");
            } else {
                String package_name = context.getPackageName();
                // The file is named after the package.
                SharedPreferences pref = context.getSharedPreferences(package_name, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = null;
                if (pref != null) {
                    editor = pref.edit();
                }
                // A null preferences object or editor is handled like push being disabled, because
                // nothing could be stored. The flag counts as enabled unless it is explicitly
                // stored as false.
                if (pref == null || editor == null || !pref.getBoolean(AnkiActivity.PUSH_IO_ENABLED, true)) {
                    if (pref == null) {
                        Log.v(TAG, "PushIOReceiver. pref is null");
                    } else {
                        Log.v(TAG, "PushIOReceiver. pref of PUSH_IO_ENABLED is " + pref.getBoolean(AnkiActivity.PUSH_IO_ENABLED, true));
                    }
                    if (editor == null) {
                        Log.v(TAG, "PushIOReceiver. editor is null");
                    }
                    DAS.Event("PushIOReceiver", "Push was disabled, so we intercepted the push");
                    // getResultExtras(true) creates an empty Bundle when none exists, so putInt
                    // never runs on null. Setting PUSH_STATUS to PUSH_HANDLED_NOTIFICATION in the
                    // result extras passes the handled status back through the broadcast result.
                    Bundle extras = getResultExtras(true);
                    extras.putInt(PushIOManager.PUSH_STATUS, PushIOManager.PUSH_HANDLED_NOTIFICATION);
                    setResultExtras(extras);
                } else {
                    // Both keys go through one editor, and commit() writes them synchronously
                    // before onReceive returns. A later push replaces the pending JSON from an
                    // earlier one.
                    editor.putBoolean(AnkiActivity.PUSH_IO_HAS_UNPROCESSED_PUSH_KEY, true);
                    editor.putString(AnkiActivity.PUSH_IO_PENDING_PUSH_KEY, jsonNotice);
                    editor.commit();
                }
            }
        }
    }
}
