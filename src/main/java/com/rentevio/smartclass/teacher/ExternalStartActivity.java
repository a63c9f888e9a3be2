/*
 * Answers an external caller to confirm the app is running. The intent's REPLY_TO extra names a
 * broadcast action, and a broadcast with that action carries a message and this app's package URI.
 * The activity then finishes, and with no REPLY_TO extra it simply finishes.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rentevio.ik.BaseActivity;

/**
 * 外部控制应用的启动回调
 */

public class ExternalStartActivity extends BaseActivity {
    public static final String REPLY_TO = "reply_to";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replayTo(getIntent().getStringExtra(REPLY_TO));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        replayTo(intent.getStringExtra(REPLY_TO));
    }

    private void replayTo(String replyTo) {
        if (replyTo != null) {
            Context context = getApplicationContext();
            // The caller's string is used as the broadcast action itself. The package URI in the
            // data lets the receiver tell which app replied.
            Intent intent = new Intent(replyTo);
            intent.putExtra("message", "App running");
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.sendBroadcast(intent);
        }
        finish();
    }
}
