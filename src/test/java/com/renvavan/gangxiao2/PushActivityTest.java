/*
 * Runs the app's PushActivity under Robolectric and checks that launching it, and each later
 * intent it receives, stores that intent's JSON message in the static OpenClickActivity.noticeMsg.
 * Because the field is static, each assertion reads whatever the most recent intent left behind.
 */
package com.renvavan.gangxiao2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import cn.jiguang.cordova.push.OpenClickActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {

    @Test
    public void handsTheLaunchAndEachNewIntentsNoticeOn() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.renvavan.gangxiao2", app.getPackageName());
        // The manifest must export the activity, so components outside the app can start it.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, PushActivity.class), 0).exported);

        Intent launch = new Intent().putExtra("JMessageExtra", "{\"msg_id\":\"1\",\"n_title\":\"Hi\"}");
        ActivityController<PushActivity> controller = Robolectric.buildActivity(PushActivity.class, launch).setup();
        assertEquals("1", OpenClickActivity.noticeMsg.getString("msg_id"));

        // Uri.parse keeps the JSON text as it is. When an intent carries both data and the
        // JMessageExtra extra, setNoticeMsg reads the data first.
        controller.newIntent(new Intent().setData(Uri.parse("{\"msg_id\":\"2\"}")));
        assertEquals("2", OpenClickActivity.noticeMsg.getString("msg_id"));

        // no message, or one that isn't JSON, keeps the notice
        controller.newIntent(new Intent());
        controller.newIntent(new Intent().putExtra("JMessageExtra", "not json"));
        // The empty intent ends at the early return. The unparsable text ends at the caught
        // JSONException. Either way the notice from the second intent survives.
        assertEquals("2", OpenClickActivity.noticeMsg.getString("msg_id"));
    }
}
