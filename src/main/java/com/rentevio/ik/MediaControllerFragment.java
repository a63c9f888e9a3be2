/*
 * Shows the casting control bar for remote playback: play/pause, close, a seek bar and a
 * position/duration label, all acting on the remote control that Config returns. onCreateView
 * inflates the bar hidden, and onPreDraw then measures its height once to set how far it slides.
 * onUpdateUI registers playStateListener and syncs the buttons, showing the bar while playing and
 * hiding it otherwise. The listener's callbacks keep the icon, seek bar and time label current
 * until onPause detaches it. showController and hideController animate position and alpha over 250
 * ms and notify a parent fragment or host activity that implements MediaControllerListener.
 */
package com.rentevio.ik;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * 投屏控制条
 *
 */
public class MediaControllerFragment extends BaseFragment implements
		View.OnClickListener, ViewTreeObserver.OnPreDrawListener, SeekBar.OnSeekBarChangeListener {

	// views
	private ImageView playButton, closeButton;
	private TextView timeTextView;
	private SeekBar seekBar;
	private ViewGroup rootView;
	private View controller;

	/**
	 * Stops showController and hideController from re-running the animation or the notification
	 * when the bar is already in the requested state; it starts true in onCreateView.
	 */
	private boolean isControllerHidden;
	/**
	 * Slide range of the bar; both stay 0 until onPreDraw sees a nonzero height, so an earlier
	 * animation only fades without moving.
	 */
	private float controllerStartY, controllerEndY;

	/**
	 * True while the user drags the seek bar, so onUpdateInfo does not move the thumb out from
	 * under the finger.
	 */
	private boolean isTracking;

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.rentevio__fragment_media_controller, container, false);

		// 在视图树绘制完后, 获得 controller 的高度
		rootView.getViewTreeObserver().addOnPreDrawListener(this);

		// The layout's first child is the bar; it starts invisible and flagged hidden so the first
		// showController slides it in.
		controller = rootView.getChildAt(0);
		controller.setVisibility(View.INVISIBLE);
		isControllerHidden = true;

		seekBar = (SeekBar) controller.findViewById(R.id.seekBar);
		timeTextView = (TextView) controller.findViewById(R.id.time);
		playButton = (ImageView) controller.findViewById(R.id.play);
		closeButton = (ImageView) controller.findViewById(R.id.close);

		playButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);

		return rootView;
	}

	@Override
	public boolean onPreDraw() {
		// Before layout the height can still be 0, so the listener stays registered until a real
		// height appears and is then removed so the range is set once; returning true lets the
		// frame draw.
		if (controller.getHeight() > 0) {
			rootView.getViewTreeObserver().removeOnPreDrawListener(this);

			// 开始和结束的 Y 位置
			controllerStartY = 0;
			// For example, a 120 px bar slides from y=120 up to y=0 when shown.
			controllerEndY = controller.getHeight();
		}
		return true;
	}

	@Override
	protected void onUpdateUI(@NonNull IRemoteControl remoteControl) {
		super.onUpdateUI(remoteControl);

		// Attaching the listener here pairs with onPause, which detaches it.
		remoteControl.setOnPlayStateListener(playStateListener);

		// While playing, the icon is the play icon if paused and the pause icon otherwise; seeking
		// and pausing follow the remote's reported abilities.
		if (remoteControl.isPlaying()) {
			playButton.setImageResource(remoteControl.isPlayPaused() ? R.drawable.rentevio__btn_play : R.drawable.rentevio__btn_pause);
			seekBar.setEnabled(remoteControl.canSeek());
			playButton.setEnabled(remoteControl.canPause());
			showController();
		}
		else {
			playButton.setImageResource(R.drawable.rentevio__btn_play);
			seekBar.setEnabled(false);
			playButton.setEnabled(false);
			hideController();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		IRemoteControl remoteControl = Config.getRemoteControl();
		if (remoteControl != null) {
			// Detached so playback events stop reaching this fragment while it is paused.
			remoteControl.setOnPlayStateListener(null);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Close only stops playback that is running; otherwise it does nothing.
		if (id == R.id.close) {
			IRemoteControl remoteControl = Config.getRemoteControl();
			if (remoteControl != null) {
				if (remoteControl.isPlaying()) {
					remoteControl.stopPlayBack();
				}
			}
		}
		else if (id == R.id.play) {
			IRemoteControl remoteControl = Config.getRemoteControl();
			if (remoteControl != null) {
				// The same button toggles, so its action depends on the remote's current paused
				// state, not on the icon shown.
				if (remoteControl.isPlayPaused()) {
					remoteControl.startPlay();
				}
				else {
					remoteControl.pausePlay();
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isTracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		isTracking = false;
		IRemoteControl remoteControl = Config.getRemoteControl();
		// The seek is sent once the drag ends, in the units onUpdateInfo set on the seek bar;
		// dragging to 0, for example, seeks to 100.
		if (remoteControl != null) {
			// 不能小于0.1秒
			remoteControl.seekTo(Math.max(seekBar.getProgress(), 100));
		}
	}

	private void showController() {
		// Made visible on every call, but the slide and the notification run only when the bar was
		// hidden.
		controller.setVisibility(View.VISIBLE);

		boolean needAnim = isControllerHidden; // 如果控制器是隐藏的就显示出来
		if (needAnim) {
			isControllerHidden = false;
			// Slides from the measured height up to 0 while fading from transparent to opaque.
			ObjectAnimator oa1 = ObjectAnimator.ofFloat(controller, "y", controllerEndY, controllerStartY);
			ObjectAnimator oa2 = ObjectAnimator.ofFloat(controller, "alpha", 0, 1);

			AnimatorSet set = new AnimatorSet();
			set.setInterpolator(new AccelerateDecelerateInterpolator());
			set.setDuration(250);
			set.playTogether(oa1, oa2);
			set.start();

			// 通知父容器
			Fragment parent = getParentFragment();
			// The parent fragment takes precedence; the activity is notified only when the parent
			// does not implement the listener.
			if (parent != null && parent instanceof MediaControllerListener) {
				((MediaControllerListener) parent).onMediaControllerShown();
			}
			else if (getActivity() instanceof MediaControllerListener) {
				((MediaControllerListener) getActivity()).onMediaControllerShown();
			}
		}
	}

	private void hideController() {
		if (!isControllerHidden) {
			isControllerHidden = true;
			// The reverse slide; the view stays VISIBLE, and only its alpha reaches 0.
			ObjectAnimator oa1 = ObjectAnimator.ofFloat(controller, "y", controllerStartY, controllerEndY);
			ObjectAnimator oa2 = ObjectAnimator.ofFloat(controller, "alpha", 1, 0);

			AnimatorSet set = new AnimatorSet();
			set.setInterpolator(new AccelerateDecelerateInterpolator());
			set.setDuration(250);
			set.playTogether(oa1, oa2);
			set.start();

			// 通知父容器
			Fragment parent = getParentFragment();
			if (parent != null && parent instanceof MediaControllerListener) {
				((MediaControllerListener) parent).onMediaControllerHidden();
			}
			else if (getActivity() instanceof MediaControllerListener) {
				((MediaControllerListener) getActivity()).onMediaControllerHidden();
			}
		}
	}

	/* *********************************************************************************************
	 * Static Inner Classes
	 * ********************************************************************************************/

	public interface MediaControllerListener {

		/**
		 * Implemented by the parent fragment or host activity; each method is called right after
		 * the matching animation starts.
		 */
		void onMediaControllerShown();

		void onMediaControllerHidden();

	}

	/* *********************************************************************************************
	 * Static Methods
	 * ********************************************************************************************/

	public static String generateTime(long position) {
		// Integer division drops the milliseconds; for example, 3725000 ms gives 3725 s, which is
		// "01:02:05", while 65000 ms has no hours and gives "01:05".
		int totalSeconds = (int) (position / 1000);

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		return hours > 0 ?
				String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds).toString() :
				String.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
	}

	/* *********************************************************************************************
	 * Inner Classes
	 * ********************************************************************************************/

	private OnPlayStateListener playStateListener = new OnPlayStateListener() {

		@Override
		public void onStarted() {
			// Each callback touches views only when canUpdateUI() returns true.
			if (canUpdateUI()) {
				showController();
				playButton.setImageResource(R.drawable.rentevio__btn_pause);
			}
		}

		@Override
		public void onPaused() {
			if (canUpdateUI()) {
				// 暂停时播放图标设置为播放
				playButton.setImageResource(R.drawable.rentevio__btn_play);
			}
		}

		@Override
		public void onResume() {
			if (canUpdateUI()) {
				// 恢复时播放图标设置为暂停
				playButton.setImageResource(R.drawable.rentevio__btn_pause);
			}
		}

		@Override
		public void onStopped() {
			if (canUpdateUI()) {
				hideController();
				// 停止时播放图标还设置为播放
				playButton.setImageResource(R.drawable.rentevio__btn_play);
			}
		}

		@Override
		public void onUpdateInfo(long position, long duration, boolean canSeek, boolean canPause) {
			if (canUpdateUI()) {
				// Once the duration is known, the seek bar's max is set to it; position and
				// duration are both cast to int.
				if (duration > 0) {
					// 视频已准备完成
					if (seekBar.getMax() != duration) {
						// 设置视频时长
						seekBar.setMax((int) duration);
					}
					if (!isTracking) {
						// 未拖动时更新进度条
						seekBar.setProgress((int) position);
					}
					seekBar.setEnabled(canSeek);
				}
				else {
					// With no duration yet, the bar is reset and locked, while the label still
					// updates below.
					seekBar.setProgress(0);
					seekBar.setEnabled(false);
				}
				playButton.setEnabled(canPause);
				// For example, position 65000 and duration 200000 show "01:05/03:20".
				timeTextView.setText(generateTime(position) + "/" + MediaControllerFragment.generateTime(duration));
			}
		}

	};
}
