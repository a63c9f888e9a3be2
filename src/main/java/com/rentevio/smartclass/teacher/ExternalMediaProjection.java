/*
 * Activity that asks the user for screen-capture consent and passes the grant on by broadcast.
 * onCreate launches the system consent screen with request code 1. onActivityResult broadcasts the
 * result code and data Intent on success, asks again after a refusal while counter allows, and
 * otherwise finishes.
 */
package com.rentevio.smartclass.teacher;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ExternalMediaProjection extends AppCompatActivity {
    public static final String ACTION_SETUP_MEDIA_PROJECTION = "com.rentevio.smartclass.teacher.ACTION_SETUP_MEDIA_PROJECTION";
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Number of consent screens shown so far; onCreate sets it to 1.
     */
    private int counter;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null) {
            Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, 1);
            counter = 1;
        } else {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (RESULT_OK == resultCode) {
                    // Receivers of this action read the extras "resultCode" and "data" under
                    // exactly these names. The grant goes to this app's own receivers only.
                    Intent cmd = new Intent(ACTION_SETUP_MEDIA_PROJECTION);
                    cmd.setPackage(getPackageName());
                    cmd.putExtra("resultCode", resultCode);
                    cmd.putExtra("data", data);
                    sendBroadcast(cmd);
                } else if (counter++ < 3) {
// 重新请求授权
                    Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                    // counter++ compares before incrementing: refusals at counts 1 and 2 retry and
                    // the third refusal finishes, so at most three screens appear.
                    startActivityForResult(captureIntent, 1);
                    // Skips finish so the activity waits for the retry's result.
                    return;
                }
                break;
        }
        // Reached after success, after the third refusal, or for any other request code.
        finish();
    }
}
