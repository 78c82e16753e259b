/*
 * Stand-in for the JPush Cordova plugin's class that carries a clicked notification to the app's
 * web side (not part of this project): it keeps the intent's JSON message as the current notice.
 */
package cn.jiguang.cordova.push;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenClickActivity {

    private static final String TAG = "OpenClickActivity";

    // The clicked notification's message, read by the plugin's web side
    public static JSONObject noticeMsg;

    public static void setNoticeMsg(Activity activity, Intent intent) {
        // Vendor channels put the message in the intent's data, JPush's own in the JMessageExtra extra
        String data = intent.getData() != null ? intent.getData().toString() : null;
        if (TextUtils.isEmpty(data)) {
            data = intent.getStringExtra("JMessageExtra");
        }
        if (TextUtils.isEmpty(data)) {
            Log.w(TAG, "no notification message in the intent");
            return;
        }
        try {
            noticeMsg = new JSONObject(data);
        } catch (JSONException e) {
            Log.w(TAG, "notification message is not JSON", e);
        }
    }
}
