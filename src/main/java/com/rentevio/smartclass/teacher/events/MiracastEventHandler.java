/*
 * Tracks one incoming miracast session and drives the player activity for it. A config message
 * stores the stream parameters and, on the first config only, creates the frame cache and launches
 * MiracastLiveActivity. Data messages are cached from the latest key frame and forwarded to the
 * listener. A stop message or offline clears everything and finishes the registered player.
 * Message work is posted to the UI thread through utils.runOnUiThread.
 */
package com.rentevio.smartclass.teacher.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.rentevio.smartclass.msg.MsgHDMiracastStop;
import com.rentevio.smartclass.msg.MsgMiracastConfig;
import com.rentevio.smartclass.msg.MsgMiracastData;
import com.rentevio.smartclass.teacher.MiracastLiveActivity;
import com.rentevio.smartclass.teacher.OnMiracastLiveListener;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class MiracastEventHandler implements IEventHandler {
	private OnMiracastLiveListener miracastLiveListener;
	private WeakReference<Activity> wPlayer;
	/**
	 * Frames since the last key frame, or null when no session is running; null also means the
	 * player has not been launched.
	 */
	private List<byte[]> cacheFrames;
	private int width, height;
	private int frameRate, bitRate;

	/**
	 * Set by a config and cleared by a stop; setCurrentPlayer uses it to reject a player that
	 * opens after the session ended.
	 */
	private boolean activated = false;

	@Override
	public void online(Context context) {

	}

	@Override
	public boolean onHandleMessage(INetworkUtils utils, String srcIP, final Msg msg) {
		if (msg instanceof MsgHDMiracastStop) {
			utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyMiracastLiveStop(utils.getContext());
				}
			});
			return true;
		}

		if (msg instanceof MsgMiracastConfig) {
			final MsgMiracastConfig params = (MsgMiracastConfig) msg;
			utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyMiracastLiveStart(utils.getContext(), params.width, params.height, params.frameRate, params.bitrate);
				}
			});
			return true;
		}

		if (msg instanceof MsgMiracastData) {
			final MsgMiracastData params = (MsgMiracastData) msg;
			utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyMiracastLiveData(params.data, params.keyFrame);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void offline(Context context) {
		notifyMiracastLiveStop(context);
	}

	public void setOnMiracastLiveListener(OnMiracastLiveListener listener) {
		if (miracastLiveListener != listener) {
			miracastLiveListener = listener;
			// A listener attached mid-stream gets the stored parameters and the cached frames, so
			// decoding can begin at a key frame.
			if (cacheFrames != null && miracastLiveListener != null) {
				miracastLiveListener.onMiracastConfig(width, height, frameRate, bitRate, cacheFrames);
			}
		}
	}

	private void notifyMiracastLiveStart(Context context, int width, int height, int frameRate, int bitRate) {
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.bitRate = bitRate;

		// Repeated configs within one session only update the parameters; the activity starts
		// once.
		if (cacheFrames == null) {
			cacheFrames = new LinkedList<>();
			Intent intent = new Intent(context, MiracastLiveActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		activated = true;
		Log.d("---", "开始查看学生");
	}

	private void notifyMiracastLiveData(byte[] data, boolean isKeyFrame) {
		if (cacheFrames != null) {
			// After K1, P1, P2 and K2 arrive, the cache holds only K2. Data that arrives before
			// any config is dropped.
			if (isKeyFrame) {
				cacheFrames.clear();
			}
			cacheFrames.add(data);
			if (miracastLiveListener != null) {
				miracastLiveListener.onRecvMiracastData(data);
			}
		}
	}

	private void notifyMiracastLiveStop(Context context) {
		width = 0;
		height = 0;
		frameRate = 0;
		bitRate = 0;

		if (cacheFrames != null) {
			cacheFrames.clear();
			cacheFrames = null;
		}
		activated = false;
		closeCurrentPlayer();
		Log.d("---", "结束查看学生");
	}

	private void closeCurrentPlayer() {
		if (wPlayer != null) {
			Activity player = wPlayer.get();
			if (player != null) {
				player.finish();
			}
			wPlayer = null;
		}
	}

	public void setCurrentPlayer(@NonNull Activity activity) {
		// A player that registers while no session is active is finished at once. Otherwise it is
		// held weakly, so closeCurrentPlayer can finish it without keeping it alive.
		if (activated) {
			wPlayer = new WeakReference<>(activity);
		} else {
			activity.finish();
		}
	}
}
