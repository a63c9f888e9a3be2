/*
 * Mirrors the on/off state of classroom tasks reported over the network and sends requests to
 * change it. openButton and closeButton send MsgSwitchButton requests with action 1 or 0.
 * MsgSwitchButtonState messages refresh the cached flags and student list on the UI thread, then
 * notify the listener and the remote control service; isButtonActivated and getStudentInfos read
 * this state. A MsgDesktopLiveResult triggers building and uploading a JSON event record, and
 * offline resets all flags.
 */
package com.rentevio.smartclass.teacher.events;

import android.content.Context;
import android.util.JsonWriter;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.ik.Config;
import com.rentevio.ik.IRemoteControl;
import com.rentevio.smartclass.msg.MsgDesktopLiveResult;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;
import com.rentevio.smartclass.teacher.ExternalControlService;
import com.rentevio.smartclass.teacher.utils.EtiantianUtil;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class SwitchButtonEventHandler implements IEventHandler {
	/**
	 * Told after each state update; may be null.
	 */
	private OnButtonStateChangedListener listener;
	/**
	 * Students from the latest state message; its length decides which miracast flag is set.
	 */
	private MsgSwitchButtonState.StudentInfo[] studentInfos;

	private boolean testActivated, raceActivated, randomActivated;
	private boolean desktopLiveActivated, lockAllActivated, demonstrateActivated;
	private boolean miracastNActivated, miracastOneActivated, miracastOneToNActivated;
	private boolean timerActivated;

	public SwitchButtonEventHandler(OnButtonStateChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * The call is skipped when Config.getRemoteControl returns null.
	 */
	private void notifyTimerStateChanged() {
		IRemoteControl remoteService = Config.getRemoteControl();
		if (remoteService != null) {
			remoteService.notifyTimerStateChanged();
		}
	}

	@Override
	public boolean onHandleMessage(INetworkUtils utils, String srcIP, final Msg msg) {
		if (msg instanceof MsgSwitchButton) {
			final MsgSwitchButton params = (MsgSwitchButton) msg;
			utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Action 2 carries an error; other actions are consumed without effect.
					if (params.action == 2) {
						// 错误
						if (params.err != null) {
							Toast.makeText(utils.getContext(), params.err, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			return true;
		}
		if (msg instanceof MsgSwitchButtonState) {
			final MsgSwitchButtonState params = (MsgSwitchButtonState) msg;
			utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					studentInfos = params.param;
					testActivated = params.taskTestActivated;
					raceActivated = params.taskRaceActivated;
					randomActivated = params.taskRandomActivated;
					desktopLiveActivated = params.taskDesktopLiveActivated;
					lockAllActivated = params.taskLockAllActivated;
					demonstrateActivated = params.taskDemonstrateActivated;
					miracastOneToNActivated = params.taskDemonstrate2Activated;
					// The single reported miracast flag becomes the one-student mode with exactly
					// one student and the multi-student mode with two or more, so with a null or
					// empty list both stay false.
					miracastOneActivated = params.taskMiracastActivated && (studentInfos != null && studentInfos.length == 1);
					miracastNActivated = params.taskMiracastActivated && (studentInfos != null && studentInfos.length > 1);

					// The remote service is told only when the timer flag actually changes, while
					// the listener is notified on every state message.
					if (timerActivated != params.hourglassActivated) {
						timerActivated = params.hourglassActivated;
						notifyTimerStateChanged();
					}

					// 日志
					Log.i("Task state", "屏幕广播=" + desktopLiveActivated
							+ ",锁屏=" + lockAllActivated
							+ ",学生演示=" + demonstrateActivated
							+ ",查看学生=" + miracastOneActivated
							+ ",学生投屏=" + miracastOneToNActivated
							+ ",分屏互动=" + miracastNActivated
							+ ",计时器=" + timerActivated
					);
					if (studentInfos != null) {
						for (MsgSwitchButtonState.StudentInfo info : studentInfos) {
							Log.i(info.name, info.id);
						}
					}

					// 通知监听器
					if (listener != null) {
						listener.onButtonStateChanged();
					}
					// 通知任务栏
					IRemoteControl remoteService = Config.getRemoteControl();
					if (remoteService != null) {
						// The mouse-mode flag follows the test task: it is set while the task runs
						// and cleared otherwise.
						if (testActivated) {
							remoteService.setMouseModeFlag();
						} else {
							remoteService.clearMouseModeFlag();
						}
						remoteService.updateGlobalTools();
					}
				}
			});
			return true;
		}
		if (msg instanceof MsgDesktopLiveResult) {
			final MsgDesktopLiveResult params = (MsgDesktopLiveResult) msg;
			utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					uploadData(params.beginTime, params.endTime, params.teacherId);
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Skips the upload when none of the three media ids is available. Otherwise it hands the JSON
	 * record to ActionProxy and writes it to an event file, which is uploaded if one was created.
	 */
	private void uploadData(long beginTime, long endTime, String teacherId) {
		String pptId = null, videoId = null, audioId = null;
		IRemoteControl remoteService = Config.getRemoteControl();
		if (remoteService != null) {
			pptId = remoteService.getPPTId();
			videoId = remoteService.getVideoId();
			audioId = remoteService.getAudioId();
		}
		if (pptId == null && videoId == null && audioId == null) {
			Log.w("---", "没有ppt_id、video_id或者audio_id");
			return;
		}

		// A video or audio id takes priority: if either exists, ppt_id is written as null.
		if (videoId != null || audioId != null) pptId = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter output = new OutputStreamWriter(baos, Charset.defaultCharset());
		JsonWriter writer = new JsonWriter(output);
		try {
			writer.beginObject();
			writer.name("event_id").value("screen_broadcast");
			writer.name("event_name").value("屏幕广播数据");
			// Times are scaled by 1000, so a beginTime of 1700 becomes 1700000.
			writer.name("begin_time").value(beginTime * 1000L);
			// An endTime of zero or less is written as -1.
			writer.name("end_time").value(endTime > 0 ? (endTime * 1000L) : -1);
			writer.name("teacher_id").value(ExternalControlService.TeacherId);
			writer.name("classroom_id").value(ExternalControlService.ClassroomId);
			writer.name("school_id").value(ExternalControlService.SchoolId);

			writer.name("ppt_id").value(pptId);
			writer.name("video_id").value(videoId);
			writer.name("audio_id").value(audioId);

			writer.endObject();
			writer.flush();

			// Decoded with the default charset, the same charset the writer encoded with.
			String content = new String(baos.toByteArray());
			ExternalControlService.ActionProxy.onClassData(content);
			Log.i("RentevioEvent", "上传广播数据");
			File file = EtiantianUtil.createEventFile(ExternalControlService.SchoolId,
					ExternalControlService.ClassroomId, ExternalControlService.TeacherId,
					content);
			if (file != null) {
				EtiantianUtil.uploadFile(file, null);
			}
		} catch (IOException e) {
			// A write failure skips the hand-off and the upload; the finally block still closes
			// both writers.
			e.printStackTrace();
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void online(Context context) {

	}

	@Override
	public void offline(Context context) {
		// Student infos are kept across offline and only the flags reset; the remote service is
		// not notified of the timer change.
		testActivated = raceActivated = randomActivated = false;
		desktopLiveActivated = lockAllActivated = demonstrateActivated = false;
		miracastNActivated = miracastOneActivated = miracastOneToNActivated = false;
		timerActivated = false;
	}

	/**
	 * userIds targets the task at specific students; the two-argument overload leaves userIds
	 * unset.
	 */
	public void openButton(INetworkUtils utils, ButtonId id, String[] userIds) {
		MsgSwitchButton msg = new MsgSwitchButton();
		msg.action = 1;
		msg.taskId = id.value();
		msg.userIds = userIds;
		utils.sendMsgAsync(null, msg);
	}

	public void openButton(INetworkUtils utils, ButtonId id) {
		MsgSwitchButton msg = new MsgSwitchButton();
		msg.action = 1;
		msg.taskId = id.value();
		utils.sendMsgAsync(null, msg);
	}

	/**
	 * The flags change only when a MsgSwitchButtonState arrives, not on this call.
	 */
	public void closeButton(INetworkUtils utils, ButtonId id) {
		MsgSwitchButton msg = new MsgSwitchButton();
		msg.action = 0;
		msg.taskId = id.value();
		utils.sendMsgAsync(null, msg);
	}

	public boolean isButtonActivated(ButtonId id) {
		boolean activated = false;
		switch (id) {
			case ButtonTest:
				activated = testActivated;
				break;
			case ButtonLock:
				activated = lockAllActivated;
				break;
			case ButtonRace:
				activated = raceActivated;
				break;
			case ButtonRandom:
				activated = randomActivated;
				break;
			case ButtonDesktopLive:
				activated = desktopLiveActivated;
				break;
			case ButtonDemonstrate:
				activated = demonstrateActivated;
				break;
			case ButtonMiracastOneToN:
				activated = miracastOneToNActivated;
				break;
			case ButtonMiracastOne:
				activated = miracastOneActivated;
				break;
			case ButtonMiracastN:
				activated = miracastNActivated;
				break;
			case ButtonTimer:
				activated = timerActivated;
				break;
			// No flag is tracked for shutdown, so it always reports false.
			case ButtonShutdown:
				break;
		}
		return activated;
	}

	public MsgSwitchButtonState.StudentInfo[] getStudentInfos() {
		return studentInfos;
	}

	/**
	 * The values are the task ids sent in requests. ButtonMiracastOne and ButtonMiracastN share 7,
	 * so both send the same request and are told apart only locally by student count.
	 */
	public static enum ButtonId {
		ButtonTest(1),
		ButtonRace(2),
		ButtonDesktopLive(5),
		ButtonLock(9),
		ButtonRandom(11),
		ButtonTimer(14),
		ButtonShutdown(12),
		ButtonDemonstrate(6),
		ButtonMiracastOne(7),
		ButtonMiracastOneToN(13),
		ButtonMiracastN(7);
		private int value = 0;

		ButtonId(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	/**
	 * Called on the UI thread after every state message, with no arguments; query
	 * isButtonActivated for details.
	 */
	public static interface OnButtonStateChangedListener {
		void onButtonStateChanged();
	}
}
