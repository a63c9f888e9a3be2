/*
 * Shows the screen-recording control bar: record/stop, a pause button that also resumes or plays
 * back, an audio-source toggle and a camera switch. onUpdateUI registers recordStateListener and
 * calls updateButtons. Every recording event re-runs updateButtons, which sets the icons and
 * starts or stops updateTimeRunnable on the handler. That runnable refreshes the elapsed-time
 * label every 250 ms from the remote's record position. The mic choice lives in shared preferences
 * and is passed to each startRecord call.
 */
package com.rentevio.ik;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 录屏控制条
 *
 */
public class MediaRecordFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Read with a default of true, so the client mic is used until the user toggles it.
	 */
	private static final String PREFERENCE_KEY_USE_CLIENT_MIC = "use_client_mic";// 使用客户机的麦克风采集还是从服务器上采集

	// views
	private ImageView record;
	private TextView pause, audioSource;
	private TextView timeTextView;
	private View selfie;

	/**
	 * Comes from getHandler() in onCreateView; updateButtons and onPause rely on it to schedule
	 * and cancel updateTimeRunnable.
	 */
	private Handler handler;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rentevio__fragment_media_record, container, false);

		timeTextView = (TextView) view.findViewById(R.id.time);
		pause = (TextView) view.findViewById(R.id.pauseAndResume);
		record = (ImageView) view.findViewById(R.id.record);
		audioSource = (TextView) view.findViewById(R.id.audioSource);
		selfie = view.findViewById(R.id.selfie);

		pause.setOnClickListener(this);
		record.setOnClickListener(this);
		audioSource.setOnClickListener(this);
		selfie.setOnClickListener(this);

		handler = getHandler();

		// The label reflects the stored preference each time the view is created.
		if (useClientMic()) {
			audioSource.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rentevio__btn_client_mic, 0, 0);
			audioSource.setText(R.string.rentevio__client_mic);
		}
		else {
			audioSource.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rentevio__btn_server_mic, 0, 0);
			audioSource.setText(R.string.rentevio__server_mic);
		}

		return view;
	}

	@Override
	protected void onUpdateUI(IRemoteControl remoteControl) {
		super.onUpdateUI(remoteControl);
		// Registering the listener keeps the buttons in step with later record events;
		// updateButtons syncs them now.
		remoteControl.setOnRecordStateListener(recordStateListener);
		updateButtons();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the timer while paused; the next updateButtons restarts it if a recording is still
		// running.
		handler.removeCallbacks(updateTimeRunnable);
	}

	@Override
	public void onClick(View v) {
		// The paused check comes first, so a paused recording resumes with the current mic
		// setting, a running one pauses, and with nothing recording the button plays back.
		if (v == pause) {
			// 暂停、继续与回放
			IRemoteControl remoteControl = Config.getRemoteControl();
			if (remoteControl != null) {
				if (remoteControl.isRecordPaused()) {
					remoteControl.startRecord(useClientMic());
				}
				else if (remoteControl.isRecording()) {
					remoteControl.pauseRecord();
				}
				else {
					remoteControl.playRecord();
				}
			}
		}
		else if (v == record) {
			// 录像与结束录像
			IRemoteControl remoteControl = Config.getRemoteControl();
			if (remoteControl != null) {
				// The record button toggles between stopping an active recording and starting a
				// new one.
				if (remoteControl.isRecording()) {
					remoteControl.stopRecord();
				}
				else {
					remoteControl.startRecord(useClientMic());
				}
			}
		}
		else if (v == audioSource) {
			// The toggle is disabled during recording by updateButtons, so the mic source changes
			// only between recordings.
			if (useClientMic()) {
				setUseClientMic(false);
				audioSource.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rentevio__btn_server_mic, 0, 0);
				audioSource.setText(R.string.rentevio__server_mic);
			}
			else {
				setUseClientMic(true);
				audioSource.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rentevio__btn_client_mic, 0, 0);
				audioSource.setText(R.string.rentevio__client_mic);
			}
		}
		else if (v == selfie) {
			// 切换摄像头
			IRemoteControl remoteControl = Config.getRemoteControl();
			if (remoteControl != null) {
				remoteControl.toggleCamera();
			}
		}
	}

	private boolean useClientMic() {
		return Config.getPreferences().getBoolean(PREFERENCE_KEY_USE_CLIENT_MIC, true);
	}

	private void setUseClientMic(boolean enable) {
		// commit() writes the preference synchronously before the label is changed.
		Config.getPreferences().edit().putBoolean(PREFERENCE_KEY_USE_CLIENT_MIC, enable).commit();
	}

	private void updateButtons() {
		IRemoteControl remoteControl = Config.getRemoteControl();
		if (remoteControl != null) {
			// While recording, the pause button shows resume or pause, and the timer is restarted.
			if (remoteControl.isRecording()) {
				record.setImageResource(R.drawable.rentevio__btn_record_stop);
				if (remoteControl.isRecordPaused()) {
					pause.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rentevio__btn_record_resume, 0, 0);
					pause.setText(R.string.rentevio__record_resume);
				}
				else {
					pause.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rentevio__btn_record_pause, 0, 0);
					pause.setText(R.string.rentevio__record_pause);
				}
				audioSource.setEnabled(false);
				// 避免重复启动计时
				handler.removeCallbacks(updateTimeRunnable);
				handler.post(updateTimeRunnable);
			}
			else {
				record.setImageResource(R.drawable.rentevio__btn_record);
				pause.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rentevio__btn_playback, 0, 0);
				pause.setText(R.string.rentevio__playback);
				audioSource.setEnabled(true);
				handler.removeCallbacks(updateTimeRunnable);
				timeTextView.setText("00:00");
			}
			// The camera button is hidden for that platform and is never made visible again within
			// this view.
			if (remoteControl.isAndroidPlatform()) {
				// Android 平台隐藏自拍按钮
				selfie.setVisibility(View.GONE);
			}
		}
	}

	/* *********************************************************************************************
	 * Inner Classes
	 * ********************************************************************************************/

	private OnRecordStateListener recordStateListener = new OnRecordStateListener() {

		@Override
		public void onStarted() {
			// Every record event redraws the whole bar from the remote's state rather than
			// applying one change.
			if (canUpdateUI()) {
				updateButtons();
			}
		}

		@Override
		public void onPaused() {
			if (canUpdateUI()) {
				updateButtons();
			}
		}

		@Override
		public void onResume() {
			if (canUpdateUI()) {
				updateButtons();
			}
		}

		@Override
		public void onStopped() {
			if (canUpdateUI()) {
				updateButtons();
			}
		}

		@Override
		public void onFailed() {
			if (canUpdateUI()) {
				updateButtons();
				// The failure message is shown as a Snackbar anchored to the activity's content
				// view.
				Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.rentevio__toast_record_fail, Snackbar.LENGTH_LONG).show();
			}
		}
	};

	private Runnable updateTimeRunnable = new Runnable() {
		@Override
		public void run() {
			IRemoteControl remoteControl = Config.getRemoteControl();
			if (remoteControl != null) {
				timeTextView.setText(MediaControllerFragment.generateTime(remoteControl.getRecordPosition()));
			}
			// Re-posts itself every 250 ms even when no remote is set; it stops only through
			// removeCallbacks in updateButtons or onPause.
			handler.postDelayed(this, 250);
		}
	};

}
