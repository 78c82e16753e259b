/*
 * Hands every intent that starts or later reaches this activity to the JPush Cordova plugin
 * through OpenClickActivity.setNoticeMsg.
 */
package com.renvavan.gangxiao2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.cordova.push.OpenClickActivity;

public class PushActivity extends Activity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        //for cordova jpush plugin , Do not delete
        OpenClickActivity.setNoticeMsg(this, getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When a running instance is reused, later intents arrive here instead of onCreate, so
        // each one is forwarded too.
        OpenClickActivity.setNoticeMsg(this, intent);
    }
}
