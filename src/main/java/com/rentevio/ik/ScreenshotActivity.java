/*
 * Asks the user for screen-capture permission and hands the resulting MediaProjection to Config's
 * current remote control, then closes itself. It finishes right away if the projection service is
 * missing, and after any result.
 */
package com.rentevio.ik;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ScreenshotActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_SETUP = 1;

    private MediaProjectionManager mediaProjectionManager;

    private int counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null) {
            Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_CODE_SETUP);
            counter = 1;
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_CODE_SETUP == requestCode) {
            IRemoteControl device = Config.getRemoteControl();
            // Nothing is handed over when there is no remote control or it already holds a
            // projection, so an existing projection is never replaced.
            if (device != null && device.getExternalMediaProjection() == null) {
                MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);

                if (mediaProjection != null) {
                    device.setExternalMediaProjection(mediaProjection, false);
                } else {
                    // getMediaProjection gives null for a refused or invalid grant, which is
                    // reported as a failed screenshot.
                    device.notifyScreenshotFailed();
                }
            }
        }
        // Finishes for every request code and outcome, so the activity never stays open after the
        // prompt.
        finish();
    }

}
