/*
 * Requests screen-capture permission as soon as the activity is created. On the result, it hands
 * the MediaProjection to the current remote control if that remote is online and has no active
 * projection, and then always finishes.
 */
package com.rentevio.ik;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * 请求屏幕投影权限
 *
 */
public class MediaProjectionActivity extends AppCompatActivity {

	/**
	 * Matched in onActivityResult to recognise the capture-permission reply.
	 */
	private static final int REQUEST_CODE = 1;

	private MediaProjectionManager mediaProjectionManager;

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mediaProjectionManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// 直接请求录屏权限
		Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
		startActivityForResult(captureIntent, REQUEST_CODE);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// finish() runs whatever the outcome, including a refusal, for which getMediaProjection
		// gives null and nothing is set.
		if (REQUEST_CODE == requestCode) {
			IRemoteControl remoteControl = Config.getRemoteControl();
			if (remoteControl != null && remoteControl.isOnline()) {
				// 屏幕投影未激活时才设置
				if (!remoteControl.isScreenProjectionActive()) {
					MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
					if (mediaProjection != null) {
						remoteControl.setExternalMediaProjection(mediaProjection);
					}
				}
			}
		}
		// 结束
		finish();
	}

}
