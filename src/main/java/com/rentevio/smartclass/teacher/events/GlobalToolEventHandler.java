/*
 * Keeps the teacher-side state of four classroom tools (race, random pick, vote and reward) plus
 * screen lock, and forwards the remote control's button presses to the students as MsgEtiantian
 * messages. The online method registers one IToolAction per tool on the remote control, and
 * offline unregisters them and clears the flags. A press sends an open or close message, but the
 * active flags mostly change only when a confirmation comes back through onHandleMessage, which
 * then asks the remote control to redraw. Result messages carry JSON that is reshaped into an
 * event document, handed to the external control service and written to a file for upload.
 */
package com.rentevio.smartclass.teacher.events;

import android.content.Context;
import android.content.Intent;
import android.util.JsonWriter;
import android.util.Log;

import com.rentevio.ik.Config;
import com.rentevio.ik.IRemoteControl;
import com.rentevio.ik.IToolAction;
import com.rentevio.smartclass.msg.MsgEtiantian;
import com.rentevio.smartclass.teacher.App;
import com.rentevio.smartclass.teacher.ExternalControlService;
import com.rentevio.smartclass.teacher.IStudentControl;
import com.rentevio.smartclass.teacher.RaceActivity;
import com.rentevio.smartclass.teacher.RandomActivity;
import com.rentevio.smartclass.teacher.utils.EtiantianUtil;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全局工具事件处理器<br>
 * 1. 抢答<br>
 * 2. 点名<br>
 * 3. 投票<br>
 * 4. 奖励<br>
 * 5. 桌面直播
 */
public class GlobalToolEventHandler implements IEventHandler {

    private static final String TAG = "GlobalToolEventHandler";

    /**
     * Sends a lock or unlock message to the students, records the new state in the static flag and
     * redraws the remote control's tool bar. When no student control is available, nothing is sent
     * and the flag keeps its old value.
     */
    public static void setScreenLocked(boolean lock) {
        final IStudentControl control = App.getStudentControl();
        if (control != null) {
            MsgEtiantian msg = new MsgEtiantian();
            // The action code depends only on the lock argument. The lock toggle below passes the
            // negation of the current flag, so repeated presses alternate between the two codes.
            msg.action = lock ? 301 : 302;
            control.sendMsgAsync(null, msg);
            // The flag is set as soon as the message is queued, without waiting for an
            // acknowledgement. The 303 and 304 replies in onHandleMessage only trigger a redraw
            // and never change it.
            ScreenLocked = lock;
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                remoteControl.updateGlobalTools();
            }
        }
    }

    /**
     * The four tool flags become true only when a window-opened confirmation reaches
     * onHandleMessage. They are cleared by the matching closed confirmation, by closeWindow (at
     * once, without waiting for a reply) and by offline. The isActivated methods of the registered
     * actions read them.
     */
    private boolean raceActivated;
    private boolean randomActivated;
    private boolean voteActivated;
    private boolean rewardActivated;
    /**
     * Static so that the static setScreenLocked can write it. It is therefore shared by every
     * handler instance and survives offline, which resets only the four tool flags.
     */
    private static boolean ScreenLocked;

    /**
     * Lets closeWindow take any subset of the four tools in a single varargs call.
     */
    enum ToolWindow {
        Race, Random, Vote, Reward
    }

    /**
     * Closes whichever of the four tool windows are currently flagged active; windows already
     * flagged closed produce no message.
     */
    public void closeHDWindows() {
        closeWindow(ToolWindow.Race, ToolWindow.Random, ToolWindow.Vote, ToolWindow.Reward);
    }

    /**
     * Used to keep the tools mutually exclusive: before one tool is opened, the other three are
     * passed here. For each listed window that is flagged active, the flag is cleared and a close
     * message goes to every student (null target). For example, with raceActivated true and
     * voteActivated false, closeWindow(Race, Vote) sends exactly one message, the race close. If
     * no student control exists, nothing is sent and no flag is cleared.
     */
    private void closeWindow(ToolWindow... wins) {
        final IStudentControl control = App.getStudentControl();
        if (control != null) {
            for (ToolWindow w : wins) {
                if (w == ToolWindow.Race) {
                    // Checking the flag first avoids close messages for windows that are not open.
                    // Clearing it before the send means a second call, before any confirmation
                    // arrives, does not send the close again.
                    if (raceActivated) {
                        raceActivated = false;
                        MsgEtiantian msg = new MsgEtiantian();
                        msg.action = MsgEtiantian.ACTION_CLOSE_RACE;
                        control.sendMsgAsync(null, msg);
                    }
                } else if (w == ToolWindow.Random) {
                    if (randomActivated) {
                        randomActivated = false;
                        MsgEtiantian msg = new MsgEtiantian();
                        msg.action = MsgEtiantian.ACTION_CLOSE_RANDOM;
                        control.sendMsgAsync(null, msg);
                    }
                } else if (w == ToolWindow.Vote) {
                    if (voteActivated) {
                        voteActivated = false;
                        MsgEtiantian msg = new MsgEtiantian();
                        // The vote toggle sends this same code when the vote tool is active, so
                        // here it closes the vote window.
                        msg.action = 102;
                        control.sendMsgAsync(null, msg);
                    }
                } else if (w == ToolWindow.Reward) {
                    if (rewardActivated) {
                        rewardActivated = false;
                        MsgEtiantian msg = new MsgEtiantian();
                        // The reward toggle sends this same code when the reward tool is active.
                        msg.action = 202;
                        control.sendMsgAsync(null, msg);
                    }
                }
            }
        }
    }

    /**
     * Wires each tool button of the remote control, if one is configured, to an action object
     * whose state comes from this handler's flags. Without a remote control, the handler still
     * receives messages but has no buttons to serve.
     */
    @Override
    public void online(Context context) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            // The desktop-live button keeps no local flag. Both its state and its toggle are
            // delegated to the student control, so it reads as inactive whenever that control is
            // missing.
            remoteControl.setScreenBroadcastAction(new IToolAction() {
                @Override
                public boolean isActivated() {
                    IStudentControl control = App.getStudentControl();
                    return control != null && control.isDesktopLiveActivated();
                }

                @Override
                public void toggle(IRemoteControl remoteControl) {
                    IStudentControl control = App.getStudentControl();
                    if (control != null) {
                        control.toggleDesktopLive();
                    }
                }
            });
            // The race, random and vote actions share one pattern: toggle sends close when the
            // flag is set, and otherwise closes the other tools and sends open; open always does
            // the latter.
            remoteControl.setRaceAction(new IToolAction() {
                @Override
                public boolean isActivated() {
                    return raceActivated;
                }

                @Override
                public void toggle(IRemoteControl remoteControl) {
                    MsgEtiantian msg = new MsgEtiantian();
                    // The flag is only read here, not changed. The button keeps its old state
                    // until the students confirm that the window opened or closed.
                    if (raceActivated) {
                        msg.action = MsgEtiantian.ACTION_CLOSE_RACE;
                    } else {
                        msg.action = MsgEtiantian.ACTION_OPEN_RACE;
                        // The other windows are closed before the open message is built and sent,
                        // so their close messages are queued ahead of it.
                        closeWindow(ToolWindow.Random, ToolWindow.Vote, ToolWindow.Reward);
                    }
                    IStudentControl control = App.getStudentControl();
                    if (control != null) {
                        control.sendMsgAsync(null, msg);
                    }
                    // The redraw runs even when no student control exists, because closeWindow may
                    // still have cleared other flags.
                    remoteControl.updateGlobalTools();
                }

                @Override
                public void open(IRemoteControl remoteControl) {
                    MsgEtiantian msg = new MsgEtiantian();
                    msg.action = MsgEtiantian.ACTION_OPEN_RACE;
                    closeWindow(ToolWindow.Random, ToolWindow.Vote, ToolWindow.Reward);
                    IStudentControl control = App.getStudentControl();
                    if (control != null) {
                        control.sendMsgAsync(null, msg);
                    }
                    remoteControl.updateGlobalTools();
                }
            });
            // Same pattern as the race action, with race, vote and reward as the windows closed
            // before opening.
            remoteControl.setRandomAction(new IToolAction() {
                @Override
                public boolean isActivated() {
                    return randomActivated;
                }

                @Override
                public void toggle(IRemoteControl remoteControl) {
                    MsgEtiantian msg = new MsgEtiantian();
                    if (randomActivated) {
                        msg.action = MsgEtiantian.ACTION_CLOSE_RANDOM;
                    } else {
                        msg.action = MsgEtiantian.ACTION_OPEN_RANDOM;
                        closeWindow(ToolWindow.Race, ToolWindow.Vote, ToolWindow.Reward);
                    }
                    IStudentControl control = App.getStudentControl();
                    if (control != null) {
                        control.sendMsgAsync(null, msg);
                    }
                    remoteControl.updateGlobalTools();
                }

                @Override
                public void open(IRemoteControl remoteControl) {
                    MsgEtiantian msg = new MsgEtiantian();
                    msg.action = MsgEtiantian.ACTION_OPEN_RANDOM;
                    closeWindow(ToolWindow.Race, ToolWindow.Vote, ToolWindow.Reward);
                    IStudentControl control = App.getStudentControl();
                    if (control != null) {
                        control.sendMsgAsync(null, msg);
                    }
                    remoteControl.updateGlobalTools();
                }
            });
            remoteControl.setVoteAction(new IToolAction() {
                @Override
                public boolean isActivated() {
                    return voteActivated;
                }

                @Override
                public void toggle(IRemoteControl remoteControl) {
                    MsgEtiantian msg = new MsgEtiantian();
                    if (voteActivated) {
                        // Chosen when the vote flag is set, matching the code closeWindow uses for
                        // Vote; 101 is the opening counterpart.
                        msg.action = 102;
                    } else {
                        msg.action = 101;
                        closeWindow(ToolWindow.Random, ToolWindow.Race, ToolWindow.Reward);
                    }
                    IStudentControl control = App.getStudentControl();
                    if (control != null) {
                        control.sendMsgAsync(null, msg);
                    }
                    remoteControl.updateGlobalTools();
                }

                @Override
                public void open(IRemoteControl remoteControl) {
                    MsgEtiantian msg = new MsgEtiantian();
                    msg.action = 101;
                    closeWindow(ToolWindow.Random, ToolWindow.Race, ToolWindow.Reward);
                    IStudentControl control = App.getStudentControl();
                    if (control != null) {
                        control.sendMsgAsync(null, msg);
                    }
                    remoteControl.updateGlobalTools();
                }
            });
            // Only toggle and isActivated are given here, so opening a reward always goes through
            // toggle and depends on the current flag.
            remoteControl.setRewardAction(new IToolAction() {
                @Override
                public boolean isActivated() {
                    return rewardActivated;
                }

                @Override
                public void toggle(IRemoteControl remoteControl) {
                    MsgEtiantian msg = new MsgEtiantian();
                    if (rewardActivated) {
                        msg.action = 202;
                    } else {
                        msg.action = 201;
                        closeWindow(ToolWindow.Random, ToolWindow.Vote, ToolWindow.Race);
                    }
                    IStudentControl control = App.getStudentControl();
                    if (control != null) {
                        control.sendMsgAsync(null, msg);
                    }
                    remoteControl.updateGlobalTools();
                }
            });
            // Its state is the shared static lock flag. Toggling flips it through setScreenLocked
            // and then reports the change to the external control service's action proxy.
            remoteControl.setLockScreenAction(new IToolAction() {
                @Override
                public boolean isActivated() {
                    return ScreenLocked;
                }

                @Override
                public void toggle(IRemoteControl remoteControl) {
                    if (isActivated()) {
                        setScreenLocked(false);
                        ExternalControlService.ActionProxy.onScreenUnlock();
                    } else {
                        setScreenLocked(true);
                        ExternalControlService.ActionProxy.onScreenLock();
                    }
                }
            });
        }
    }

    /**
     * Null-safe redraw used by the message cases, which, unlike the actions, have no remote
     * control handed to them.
     */
    private void notifyUpdateGlobalTools() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.updateGlobalTools();
        }
    }

    @Override
    public boolean onHandleMessage(INetworkUtils utils, String ipAddress, Msg msg) {
        if (msg instanceof MsgEtiantian) {
            final MsgEtiantian params = (MsgEtiantian) msg;
            // Because every flag change and redraw from a message happens on the UI thread, they
            // do not run in parallel with each other.
            utils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (params.action) {
                        case MsgEtiantian.ACTION_RACE_WINDOW_OPENED:// 抢答窗口已打开
                            Log.d(TAG, "抢答窗口已打开");
                            raceActivated = true;
                            notifyUpdateGlobalTools();
                            break;
                        case MsgEtiantian.ACTION_RACE_WINDOW_CLOSED:// 抢答窗口已关闭
                            Log.d(TAG, "抢答窗口已关闭");
                            raceActivated = false;
                            notifyUpdateGlobalTools();
                            break;
                        // Result messages carry their payload as a JSON string in jsonObject. Each
                        // upload method parses it and keeps only the fields it needs.
                        case MsgEtiantian.ACTION_RACE_RESULT:
                            uploadRaceData(params.jsonObject);
                            break;
                        case MsgEtiantian.ACTION_RANDOM_WINDOW_OPENED:// 点名窗口已打开
                            Log.d(TAG, "点名窗口已打开");
                            randomActivated = true;
                            notifyUpdateGlobalTools();
                            break;
                        case MsgEtiantian.ACTION_RANDOM_WINDOW_CLOSED:// 点名窗口已关闭
                            Log.d(TAG, "点名窗口已关闭");
                            randomActivated = false;
                            notifyUpdateGlobalTools();
                            break;
                        case MsgEtiantian.ACTION_RANDOM_RESULT:
                            uploadRandomData(params.jsonObject);
                            break;
                        case 203:// 奖励窗口已打开
                            Log.d(TAG, "奖励窗口已打开");
                            rewardActivated = true;
                            notifyUpdateGlobalTools();
                            break;
                        case 204:// 奖励窗口已关闭
                            Log.d(TAG, "奖励窗口已关闭");
                            rewardActivated = false;
                            notifyUpdateGlobalTools();
                            break;
                        case MsgEtiantian.ACTION_REWARD_RESULT:
                            uploadRewardData(params.jsonObject);
                            break;
                        case 103:// 投票窗口已打开
                            Log.d(TAG, "投票窗口已打开");
                            voteActivated = true;
                            notifyUpdateGlobalTools();
                            break;
                        case 104:// 投票窗口已关闭
                            Log.d(TAG, "投票窗口已关闭");
                            voteActivated = false;
                            notifyUpdateGlobalTools();
                            break;
                        case 105:
                            uploadVoteData(params.jsonObject);
                            break;

                        // Replies with the current static lock flag through the network utilities
                        // rather than the student control, again with a null target.
                        case 305:
                            Log.d(TAG, "服务端向助手请求当前的锁屏状态");
                            MsgEtiantian state = new MsgEtiantian();
                            state.action = ScreenLocked ? 303 : 304;
                            utils.sendMsgAsync(null, state);
                            break;
                        // Both lock-state replies only trigger a redraw; ScreenLocked is changed
                        // only by setScreenLocked.
                        case 303:
                            Log.d(TAG, "已锁屏---");
                            notifyUpdateGlobalTools();
                            break;
                        case 304:
                            Log.d(TAG, "---已解锁");
                            notifyUpdateGlobalTools();
                            break;
                    }
                }
            });
            // True means the message was taken, even when its action matches no case.
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context) {
        raceActivated = false;
        randomActivated = false;
        voteActivated = false;
        rewardActivated = false;
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.setScreenBroadcastAction(null);
            remoteControl.setRandomAction(null);
            remoteControl.setRaceAction(null);
            remoteControl.setVoteAction(null);
            remoteControl.setRewardAction(null);
            remoteControl.setLockScreenAction(null);
        }
    }

    /**
     * Reshapes a race result into an event document. For example, the input
     * {"begin_time":10,"end_time":20,"students":[{"student_id":"s1","student_name":"A","answer_time":"t1"}]}
     * becomes an object with event_id "answer", both times, the teacher, classroom and school ids
     * from ExternalControlService, and a students array holding s1 with its name and answer_time.
     * The students keep the order of the input array.
     */
    private void uploadRaceData(String jsonData) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The bytes are written in the platform default charset and decoded with new String, which
        // also uses the default charset, so the text round-trips unchanged.
        OutputStreamWriter fileWriter = new OutputStreamWriter(output, Charset.defaultCharset());
        JsonWriter jsonWriter = new JsonWriter(fileWriter);
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            jsonWriter.beginObject();
            jsonWriter.name("event_id").value("answer");
            jsonWriter.name("event_name").value("抢答数据");
            // A missing or non-numeric field makes the org.json getters throw. The catch then only
            // logs, so a malformed result is neither sent to the proxy nor uploaded, and the
            // partly built output is dropped.
            jsonWriter.name("begin_time").value(jsonObject.getLong("begin_time"));
            jsonWriter.name("end_time").value(jsonObject.getLong("end_time"));
            jsonWriter.name("teacher_id").value(ExternalControlService.TeacherId);
            jsonWriter.name("classroom_id").value(ExternalControlService.ClassroomId);
            jsonWriter.name("school_id").value(ExternalControlService.SchoolId);
            jsonWriter.name("students");
            jsonWriter.beginArray();
            JSONArray jsonArray = jsonObject.getJSONArray("students");
            for (int i = 0; i < jsonArray.length(); i++) {
                // The outer object is no longer needed after the students array is read, so the
                // variable is reused for each student entry.
                jsonObject = jsonArray.getJSONObject(i);
                jsonWriter.beginObject();
                {
                    jsonWriter.name("student_id").value(jsonObject.getString("student_id"));
                    jsonWriter.name("student_name").value(jsonObject.getString("student_name"));
                    jsonWriter.name("answer_time").value(jsonObject.getString("answer_time"));
                }
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
            jsonWriter.endObject();
            // The flush is needed before reading the byte array, since the writers may still be
            // holding buffered text.
            jsonWriter.flush();

            final String data = new String(output.toByteArray());
            // The proxy receives the data before the file is created, so it still gets the
            // document when createEventFile returns null and nothing is uploaded.
            ExternalControlService.ActionProxy.onClassData(data);
            Log.i("RentevioEvent", "上传抢答数据");
            File file = EtiantianUtil.createEventFile(ExternalControlService.SchoolId,
                                                      ExternalControlService.ClassroomId,
                                                      ExternalControlService.TeacherId, data);
            if (file != null) {
                EtiantianUtil.uploadFile(file, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                jsonWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as uploadRaceData, but a random pick names a single student. So student_id and
     * student_name sit at the top level of the document under event_id "call", and there is no
     * students array.
     */
    private void uploadRandomData(String jsonData) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        OutputStreamWriter fileWriter = new OutputStreamWriter(output, Charset.defaultCharset());
        JsonWriter jsonWriter = new JsonWriter(fileWriter);
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            jsonWriter.beginObject();
            jsonWriter.name("event_id").value("call");
            jsonWriter.name("event_name").value("点名数据");
            jsonWriter.name("begin_time").value(jsonObject.getLong("begin_time"));
            jsonWriter.name("end_time").value(jsonObject.getLong("end_time"));
            jsonWriter.name("teacher_id").value(ExternalControlService.TeacherId);
            jsonWriter.name("classroom_id").value(ExternalControlService.ClassroomId);
            jsonWriter.name("school_id").value(ExternalControlService.SchoolId);
            jsonWriter.name("student_id").value(jsonObject.getString("student_id"));
            jsonWriter.name("student_name").value(jsonObject.getString("student_name"));
            jsonWriter.endObject();
            jsonWriter.flush();

            final String data = new String(output.toByteArray());
            ExternalControlService.ActionProxy.onClassData(data);
            Log.i("RentevioEvent", "上传点名数据");
            File file = EtiantianUtil.createEventFile(ExternalControlService.SchoolId,
                                                      ExternalControlService.ClassroomId,
                                                      ExternalControlService.TeacherId, data);
            if (file != null) {
                EtiantianUtil.uploadFile(file, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                jsonWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a different shape from the other uploads: teacher jid and classroomId at the top,
     * then dataJson holding one entry with eventType 1, eventTime taken from begin_time and a
     * userList of student jids. end_time and other student fields are ignored. This document is
     * not passed to onClassData and goes to createRewardFile instead of createEventFile.
     */
    private void uploadRewardData(String jsonData) {
        Log.i("RentevioEvent", "上传奖励数据");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        OutputStreamWriter fileWriter = new OutputStreamWriter(output, Charset.defaultCharset());
        JsonWriter jsonWriter = new JsonWriter(fileWriter);
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            jsonWriter.beginObject();
            jsonWriter.name("jid").value(ExternalControlService.TeacherId);
            jsonWriter.name("classroomId").value(ExternalControlService.ClassroomId);
            jsonWriter.name("dataJson");
            jsonWriter.beginArray();
            jsonWriter.beginObject();
            {
                // The event type is a fixed 1 and does not come from the input.
                jsonWriter.name("eventType").value(1);
                jsonWriter.name("eventTime").value(jsonObject.getLong("begin_time"));
                jsonWriter.name("userList");
                jsonWriter.beginArray();
                JSONArray jsonArray = jsonObject.getJSONArray("students");
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    jsonWriter.beginObject();
                    {
                        jsonWriter.name("jid").value(jsonObject.getString("student_id"));
                    }
                    jsonWriter.endObject();
                }
                jsonWriter.endArray();
            }
            jsonWriter.endObject();
            jsonWriter.endArray();
            jsonWriter.endObject();
            jsonWriter.flush();

            final String data = new String(output.toByteArray());
            File file = EtiantianUtil.createRewardFile(ExternalControlService.SchoolId,
                                                       ExternalControlService.ClassroomId,
                                                       ExternalControlService.TeacherId, data);
            if (file != null) {
                Log.i("上传文件", file.getAbsolutePath());
                EtiantianUtil.uploadFile(file, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                jsonWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same shape as the race upload under event_id "vote". Each student entry carries vote_time
     * and option instead of a name and answer_time, and all three are read as strings.
     */
    private void uploadVoteData(String jsonData) {
        // Logs the raw payload before parsing, so the input shows up in the log even when parsing
        // later fails.
        Log.e("---投票---", jsonData);
        Log.i("RentevioEvent", "上传投票数据");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        OutputStreamWriter fileWriter = new OutputStreamWriter(output, Charset.defaultCharset());
        JsonWriter jsonWriter = new JsonWriter(fileWriter);
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            jsonWriter.beginObject();
            jsonWriter.name("event_id").value("vote");
            jsonWriter.name("event_name").value("投票");
            jsonWriter.name("begin_time").value(jsonObject.getLong("begin_time"));
            jsonWriter.name("end_time").value(jsonObject.getLong("end_time"));
            jsonWriter.name("teacher_id").value(ExternalControlService.TeacherId);
            jsonWriter.name("classroom_id").value(ExternalControlService.ClassroomId);
            jsonWriter.name("school_id").value(ExternalControlService.SchoolId);
            jsonWriter.name("students");
            jsonWriter.beginArray();
            JSONArray jsonArray = jsonObject.getJSONArray("students");
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                jsonWriter.beginObject();
                {
                    jsonWriter.name("student_id").value(jsonObject.getString("student_id"));
                    jsonWriter.name("vote_time").value(jsonObject.getString("vote_time"));
                    jsonWriter.name("option").value(jsonObject.getString("option"));
                }
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
            jsonWriter.endObject();
            jsonWriter.flush();

            final String data = new String(output.toByteArray());
            ExternalControlService.ActionProxy.onClassData(data);
            File file = EtiantianUtil.createEventFile(ExternalControlService.SchoolId,
                                                      ExternalControlService.ClassroomId,
                                                      ExternalControlService.TeacherId, data);
            if (file != null) {
                Log.i("上传文件", file.getAbsolutePath());
                EtiantianUtil.uploadFile(file, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                jsonWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the activity from the application context. That context is not an activity, so
     * FLAG_ACTIVITY_NEW_TASK is needed, and CLEAR_TOP brings back an existing instance instead of
     * stacking another on top of it.
     */
    private void openRaceActivity() {
        Context app = App.getApp();
        Intent i = new Intent(app, RaceActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(i);
    }

    /**
     * Same launch flags as openRaceActivity, for the random-pick screen.
     */
    private void openRandomActivity() {
        Context app = App.getApp();
        Intent i = new Intent(app, RandomActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(i);
    }
}
