/*
 * Runs a foreground Android service that keeps the teacher device connected over TCP to a
 * classroom server and mirrors the student roster and tool state it reports. The service hands out
 * a StudentControlBinder, which starts one Client thread per server IP; that thread sends a
 * registration message once the socket connects. The server's session reply triggers sendUserInfo
 * and then notifyOnline, and roster messages rebuild the shared students list on the UI thread
 * before listeners are told. Socket failures and disconnects go through disconnectAsync, which
 * schedules connectAction to retry after 2 seconds and, after repeated failures or a long gap,
 * asks the remote-control side to disconnect. The ongoing notification keeps the service in the
 * foreground and is refreshed by the service receiver, the binder's state changes and a 3-second
 * timer.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.grafika.CameraLiveActivity;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.SystemUtil;
import com.rentevio.ik.CaptureActivityAnyOrientation;
import com.rentevio.ik.Config;
import com.rentevio.ik.IRemoteControl;
import com.rentevio.ik.IToolAction;
import com.rentevio.ik.fm.FileViewer;
import com.rentevio.smartclass.msg.MsgClearStudentRoster;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;
import com.rentevio.smartclass.msg.MsgHDNotifyConnect;
import com.rentevio.smartclass.msg.MsgHDNotifyDisconnect;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgHDTeacherInfo;
import com.rentevio.smartclass.msg.MsgRemoveStudent;
import com.rentevio.smartclass.msg.MsgResetClass;
import com.rentevio.smartclass.msg.MsgStudentRoster;
import com.rentevio.smartclass.msg.MsgTeacherStudent;
import com.rentevio.smartclass.msg.MsgUpdateStudentInfo;
import com.rentevio.smartclass.teacher.album.ImagePicker;
import com.rentevio.smartclass.teacher.events.GlobalToolEventHandler;
import com.rentevio.smartclass.teacher.events.IEventHandler;
import com.rentevio.smartclass.teacher.events.MiracastEventHandler;
import com.rentevio.smartclass.teacher.events.QAEventHandler;
import com.rentevio.smartclass.teacher.events.SwitchButtonEventHandler;
import com.rentevio.smartclass.teacher.utils.EtiantianUtil;
import com.rentevio.smartclass.teacher.utils.WebAPI;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.NetworkService;
import com.zenlatec.net.OnSocketStatuListener;
import com.zenlatec.net.TcpClient;
import com.zenlatec.net.msg.Msg;
import com.orhanobut.logger.Logger;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class StudentService extends NetworkService {

    /**
     * Computed once per class load. Every showNotification call reuses this ID, so startForeground
     * replaces the one notification instead of stacking new ones.
     */
    private static final int NOTIFICATION_ID = (int) System.nanoTime();

    /**
     * Handles the online and offline state broadcasts registered in onCreate. It ignores the
     * intent's action and re-reads the state from Config.getRemoteControl(), so both actions go
     * through the same checks. When there is no remote control, or it is online and supports
     * student management, the notification is left as it is.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                if (remoteControl.isOnline()) {
                    if (!remoteControl.isSupportStudentManage()) {
                        showNotification("服务端不支持学生端");
                    }
                } else {
                    showNotification("未连接");
                }
            }
        }
    };

    /**
     * Builds a launcher intent for MainActivity. SINGLE_TOP together with NEW_TASK brings an
     * existing activity forward when the notification is tapped. Every call passes through
     * startForeground with the same ID, so a single call both keeps the service in the foreground
     * and replaces the text.
     */
    private void showNotification(String text) {
        Context context = getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(App.getApp().getPackageName(), MainActivity.class.getName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("学生交互服务")
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());
        // From Android O on, a notification without a channel is not shown, so the app-wide
        // channel from Config is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(Config.getNotificationChannel());

        Notification notification = builder.build();
        // These flags are set after build() and replace whatever flags the builder produced.
        // ONLY_ALERT_ONCE keeps the frequent text updates silent, and NO_CLEAR keeps the user from
        // swiping the notification away.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;

        startForeground(NOTIFICATION_ID, notification);
    }

    private void clearNotification() {
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true);
    }

    @Override
    protected NetworkBinder onCreateBinder(Context context) {
        // Returns the binder that carries all of this service's connection, roster and tool logic.
        return new StudentControlBinder(context);
    }

    @Override
    public void onCreate() {
        Log.d(getClass().getSimpleName(), "学生端控制服务已连接！");
        super.onCreate();
        // Placed right after super.onCreate() so the service is in the foreground from the moment
        // it starts.
        showNotification("服务已启动");
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.rentevio.ik.State.online");
        iFilter.addAction("com.rentevio.ik.State.offline");
        // Paired with the unregister in onDestroy(). Unregistering a receiver that is not
        // registered throws. Only this app's own state broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, iFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearNotification();
        // The notification is removed first, so a late state broadcast cannot post a new one after
        // this point.
        unregisterReceiver(receiver);
        Log.d(getClass().getSimpleName(), "学生端控制服务断开！");
    }

    /**
     * The connection controller and the IStudentControl facade in one object. Roster and state
     * fields are changed mostly inside runOnUiThread posts. connect, connectTo and disconnect are
     * synchronized because Client threads, disconnectAsync threads and callers on the UI thread
     * all reach them.
     */
    private class StudentControlBinder extends NetworkBinder implements OnSocketStatuListener, IStudentControl {

        private static final String TAG = "StudentControlBinder";
        /**
         * The shared roster. It is changed only inside UI-thread posts and notifyOffline.
         * getStudents returns a copy, but listeners receive this live list.
         */
        private final List<Student> students = new ArrayList<>();
        private final List<OnStudentChangedListener> studentChangedListeners;
        private final List<OnClientStateListener> clientStateListeners;
        private final List<IEventHandler> eventHandlers;
        private final QAEventHandler qaEventHandler;
        private final MiracastEventHandler miracastEventHandler;
        private final SwitchButtonEventHandler switchButtonEventHandler;
        private final GlobalToolEventHandler globalToolEventHandler;
        private Client client;
        /**
         * Set by connect() and by every onClientDisconnected. disconnectAsync measures the 14000
         * ms gap from this value.
         */
        private long lastConnectedTime;    // 上次连接的时间
        /**
         * Incremented once per disconnectAsync and reset by connect() and onClientConnected. A
         * value above 5 triggers disconnectIK.
         */
        private int reconnectCounter;    // 重连次数
        /**
         * Guards notifyOnline and notifyOffline so each runs once per transition. connectAction
         * only tries to connect while this is false.
         */
        private boolean online;
        /**
         * The last Config.CanShare value that was reflected in the notification. syncNotification
         * compares against it to decide whether a refresh is needed.
         */
        private boolean canShare;
        private boolean beginClass;
        private final STools sTools;
        /**
         * While true, server heartbeats run stoolTask instead of syncNotification.
         */
        private boolean sToolActivated;
        private OnSToolStateListener sToolStateListener;
        private MsgHDSessionInfo session;
        /**
         * Once true, connectTo returns at once, which blocks connectAction retries as well.
         * Nothing in this class sets it back to false.
         */
        private boolean disableClient;        // 阻止连接服务器
        /**
         * Reused by sendUserInfo across reconnects so the server keeps seeing the same course
         * session. onClientDisconnected clears it when the disconnect reason is not 1.
         */
        private String tempSession;                // 随机生成的临时会话ID
        private final BroadcastReceiver receiver;

        /**
         * Handlers are created and added to eventHandlers before the registration loop. That list
         * also drives the online and offline callbacks, so a handler added here receives both
         * message registration and lifecycle calls.
         */
        StudentControlBinder(Context context) {
            super(context);
            sTools = new STools(context);

            studentChangedListeners = new ArrayList<>(4);
            clientStateListeners = new ArrayList<>(4);
            eventHandlers = new ArrayList<>(8);

            // 问答事件处理器
            qaEventHandler = new QAEventHandler();
            eventHandlers.add(qaEventHandler);

            // 投屏事件处理器
            miracastEventHandler = new MiracastEventHandler();
            eventHandlers.add(miracastEventHandler);

            // 开关按钮事件处理器
            switchButtonEventHandler = new SwitchButtonEventHandler(new SwitchButtonEventHandler.OnButtonStateChangedListener() {
                @Override
                public void onButtonStateChanged() {
                    // A change to a switch button refreshes the floating tools and forwards the
                    // change to ExternalControlService.
                    sTools.updateState();
                    ExternalControlService.ActionProxy.onStudentToolsStateChanged();
                }
            });
            eventHandlers.add(switchButtonEventHandler);

            // 全局工具
            globalToolEventHandler = new GlobalToolEventHandler();
            eventHandlers.add(globalToolEventHandler);

            for (IEventHandler l : eventHandlers) {
                registerOnReceiveMessageListener(l);
            }

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SHUTDOWN);
            intentFilter.addAction(Intent.ACTION_REBOOT);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The flag is set before disconnect so that a pending connectAction or a
                    // disconnectAsync retry cannot open a new connection while the device shuts
                    // down.
                    disableClient = true;
                    disconnect();
                }
            };
            // Registered on the outer service context, not the binder's context. release()
            // unregisters it on the same object.
            StudentService.this.registerReceiver(receiver, intentFilter);
        }

        /**
         * disableClient is set first so that retries scheduled during teardown do nothing. Roster,
         * listeners and handlers are emptied before disconnect runs, so work that follows the
         * disconnect finds nothing to notify.
         */
        @Override
        public void release(Context context) {
            disableClient = true;
            students.clear();
            studentChangedListeners.clear();
            clientStateListeners.clear();
            eventHandlers.clear();
            disconnect();
            StudentService.this.unregisterReceiver(receiver);
            super.release(context);
        }

        /**
         * The comparison runs on the calling thread, while the field update and the notification
         * refresh run on the UI thread. Example: if Config.CanShare changes from true to false
         * while online, the text gains the "no broadcast permission" suffix. When offline, only
         * the field is updated.
         */
        private void syncNotification() {
            // 广播权限变化时在主线程更新通知
            if (Config.CanShare != canShare) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        canShare = Config.CanShare;
                        if (isOnline()) {
                            showNotification("已连接到PC" + (canShare ? "" : "，没有广播权限"));
                        }
                    }
                });
            }
        }

        /**
         * The message code used by timerHandler for its 3-second refresh cycle.
         */
        private static final int SYNC_NOTIFICATION = 1021;

        /**
         * Dispatches on the message class. Apart from the heartbeat and the connect/disconnect
         * notices, each branch posts its work to the UI thread, so the roster and session only
         * change there. Message types not matched here go to the superclass.
         */
        @Override
        protected void onUnhandleMessage(final INetworkUtils networkUtils, String srcIp, Msg msg) {
            // 服务端发来的心跳包
            if (msg instanceof MsgHDHeartbeat) {
                // While the floating tools are active, every heartbeat re-checks whether they
                // should be visible. Otherwise it checks the share permission for the
                // notification.
                if (sToolActivated)
                    networkUtils.runOnUiThread(stoolTask);
                else
                    syncNotification();
            }
            // 验证用户成功后的响应包
            else if (msg instanceof MsgHDSessionInfo) {
                Log.d(TAG, "验证用户通过");
                final MsgHDSessionInfo info = (MsgHDSessionInfo) msg;
                // The session is stored before sendUserInfo and notifyOnline run, so the user info
                // goes out before online listeners are called.
                networkUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        session = info;
                        sendUserInfo(); // 向服务端发送用户信息
                        notifyOnline();
                    }
                });
            }
            // PC端发来的学生花名册
            else if (msg instanceof MsgStudentRoster) {
                final MsgStudentRoster params = (MsgStudentRoster) msg;
                networkUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MsgStudentRoster.Student[] items = params.students;
                        // A null array leaves the old roster in place. An empty array clears it,
                        // and listeners still receive the empty list.
                        if (items != null) {
                            students.clear();
                            for (MsgStudentRoster.Student item : items) {
                                Student student = new Student(item.id, item.name);
                                student.online = item.online;
                                if (item.photo != null) {
                                    student.setPhoto(item.photo);
                                }
                                students.add(student);
                            }
                            Log.i(StudentService.class.getSimpleName(), "加载学生数据");
                            for (OnStudentChangedListener l : studentChangedListeners) {
                                // Listeners receive the live list, so later UI-thread changes show
                                // through it.
                                l.onLoadStudents(StudentControlBinder.this, students);
                            }
                        }
                    }
                });
            }
            // 清空学生数据
            else if (msg instanceof MsgClearStudentRoster) {
                networkUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        students.clear();
                        Log.i(StudentService.class.getSimpleName(), "清空学生数据");
                        for (OnStudentChangedListener l : studentChangedListeners) {
                            l.onLoadStudents(StudentControlBinder.this, students);
                        }
                    }
                });
            }
            // 更新学生信息
            else if (msg instanceof MsgUpdateStudentInfo) {
                final MsgUpdateStudentInfo item = (MsgUpdateStudentInfo) msg;
                networkUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Student student;
                        // For a known id, name and photo are only overwritten when non-null. A
                        // change in online state chooses enter or leave; otherwise a state-changed
                        // callback fires. Example: stored online=false and incoming online=true
                        // leads to onStudentEnter.
                        if ((student = findStudentWithId(item.id)) != null) {
                            if (item.name != null)
                                student.setName(item.name);
                            if (item.photo != null)
                                student.setPhoto(item.photo);
                            // 状态有变化
                            if (student.online != item.online) {
                                student.online = item.online;
                                if (student.online) {
                                    Log.i(StudentService.class.getSimpleName(), item.id + "上线");
                                    for (OnStudentChangedListener l : studentChangedListeners) {
                                        l.onStudentEnter(StudentControlBinder.this, student);
                                    }
                                } else {
                                    Log.i(StudentService.class.getSimpleName(), item.id + "下线");
                                    for (OnStudentChangedListener l : studentChangedListeners) {
                                        l.onStudentLeave(StudentControlBinder.this, student);
                                    }
                                }
                            } else {
                                Log.i(StudentService.class.getSimpleName(), "更新信息：" + student.toString());
                                for (OnStudentChangedListener l : studentChangedListeners) {
                                    l.onStudentStateChanged(StudentControlBinder.this, student);
                                }
                            }
                        }
                        // 新学生进入
                        else {
                            // An unknown id is appended and reported through onStudentEnter, even
                            // when the message carries online=false.
                            student = new Student(item.id, item.name);
                            student.online = item.online;
                            if (item.photo != null) {
                                student.setPhoto(item.photo);
                            }
                            students.add(student);
                            Log.i(StudentService.class.getSimpleName(), item.name + "上线，online=" + student.online);
                            for (OnStudentChangedListener l : studentChangedListeners) {
                                l.onStudentEnter(StudentControlBinder.this, student);
                            }
                        }
                    }
                });
            }
            // 删除学生
            else if (msg instanceof MsgRemoveStudent) {
                final MsgRemoveStudent item = (MsgRemoveStudent) msg;
                networkUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An unknown id is ignored. A removal is reported as a full reload of the
                        // list, not as onStudentLeave.
                        Student student = findStudentWithId(item.id);
                        if (student != null) {
                            students.remove(student);
                            Log.i(StudentService.class.getSimpleName(), "删除学生" + student.getName());
                            for (OnStudentChangedListener l : studentChangedListeners) {
                                l.onLoadStudents(StudentControlBinder.this, students);
                            }
                        }
                    }
                });
            }
            // 学生端发来的自定义数据
            else if (msg instanceof MsgTeacherStudent) {
                final MsgTeacherStudent params = (MsgTeacherStudent) msg;
                networkUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Student custom data is forwarded to ExternalControlService unchanged,
                        // together with the sender.
                        ExternalControlService.ActionProxy.onCustomDataReceivedFromStudent(params.fromUser, params.content);
                    }
                });
            }
            // 通知断开连接
            else if (msg instanceof MsgHDNotifyDisconnect) {
                // Connect and disconnect notices from the server are only logged and change no
                // state.
                String uniqueId = ((MsgHDNotifyDisconnect) msg).uniqueId;
                Log.d(getClass().getSimpleName(), "断开通知[uniqueId=" + uniqueId + "]");
            }
            // 通知建立连接
            else if (msg instanceof MsgHDNotifyConnect) {
                String uniqueId = ((MsgHDNotifyConnect) msg).uniqueId;
                Log.d(getClass().getSimpleName(), "连接通知[uniqueId=" + uniqueId + "]");
            } else {
                super.onUnhandleMessage(networkUtils, srcIp, msg);
            }
        }

        /**
         * Reuses tempSession, or creates a random UUID once and keeps it. The same value is also
         * written to EtiantianUtil.COURSE_ID. The school, class and teacher fields are read from
         * WebAPI at the moment of sending.
         */
        private void sendUserInfo() {
            MsgHDTeacherInfo msg = new MsgHDTeacherInfo();
            WebAPI api = WebAPI.getInstance();

            String session = tempSession;
            if (session == null) {
                session = UUID.randomUUID().toString();
                tempSession = session;
            }

            msg.courseSession = EtiantianUtil.COURSE_ID = session;
            msg.schoolId = api.getSchoolID();
            msg.schoolName = api.getSchoolName();
            msg.classId = api.getClassID();
            msg.className = api.getClassName();
            msg.teacherId = api.getUserID();
            msg.name = api.getAlias();
            msg.avatar = api.getPhoto();

            // 如果是本地图片，转换成二进制数据发送
            if (msg.avatar != null && msg.avatar.startsWith("file://")) {
                File file = new File(Uri.parse(msg.avatar).getPath());
                msg.setData(FileUtil.file2Bytes(file));
                msg.avatar = null;
            }

            sendMsgAsync(null, msg);
        }

        /**
         * Runs only on the offline-to-online transition. In order, it installs a timer tool backed
         * by the ButtonTimer switch, tells the event handlers, updates the notification, resets
         * the class if sharing is not allowed, tells state listeners, shows the tools, starts the
         * 3-second refresh and marks student control as available.
         */
        private void notifyOnline() {
            if (!online) {
                online = true;

                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null) {
                    // 定时器实现
                    remoteControl.setTimerImpl(new IToolAction() {

                        private final SwitchButtonEventHandler.ButtonId buttonId = SwitchButtonEventHandler.ButtonId.ButtonTimer;

                        @Override
                        public boolean isActivated() {
                            return switchButtonEventHandler.isButtonActivated(buttonId);
                        }

                        @Override
                        public void toggle(IRemoteControl remoteControl) {
                            if (this.isActivated()) {
                                close(remoteControl);
                            } else {
                                open(remoteControl);
                            }
                        }

                        @Override
                        public void open(IRemoteControl remoteControl) {
                            switchButtonEventHandler.openButton(StudentControlBinder.this, buttonId);
                        }

                        @Override
                        public void close(IRemoteControl remoteControl) {
                            switchButtonEventHandler.closeButton(StudentControlBinder.this, buttonId);
                        }
                    });
                }

                Context context = StudentService.this.getApplicationContext();
                for (IEventHandler l : eventHandlers) {
                    l.online(context);
                }

                // 在线通知
                showNotification("已连接到PC" + (canShare ? "" : "，没有广播权限"));

                // Unlike the notification text, this check reads Config.CanShare directly.
                if (!Config.CanShare) {
                    // 重置班级信息
                    sendMsgAsync(null, new MsgResetClass());
                    Log.d(StudentService.class.getName(), "重置班级信息");
                }

                for (OnClientStateListener l : clientStateListeners) {
                    l.online(this);
                }
                // The floating tools only start when the build enables them. Without them,
                // sToolActivated stays false and heartbeats only refresh the notification.
                if (BuildConfig.ENABLE_STOOLS)
                    startSToolTask();

                // The first refresh comes 3 seconds later. After that, timerHandler reschedules
                // itself until notifyOffline removes the message.
                timerHandler.sendEmptyMessageDelayed(SYNC_NOTIFICATION, 3000L);
                if (remoteControl != null)
                    remoteControl.setStudentControlAvailable(true);
            }
        }

        /**
         * Runs only on the online-to-offline transition. The session and roster are cleared
         * without calling the student listeners, so they learn of it only through the state
         * listeners' offline call.
         */
        private void notifyOffline() {
            if (online) {
                online = false;
                session = null;
                students.clear();

                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null)
                    remoteControl.setTimerImpl(null);

                Context context = StudentService.this.getApplicationContext();
                for (IEventHandler l : eventHandlers) {
                    l.offline(context);
                }

                // 停止工具任务
                stopSToolTask();

                // 离线通知
                showNotification("未连接");

                for (OnClientStateListener l : clientStateListeners) {
                    l.offline(this);
                }

                // Stops the self-rescheduling notification refresh started in notifyOnline.
                timerHandler.removeMessages(SYNC_NOTIFICATION);
                if (remoteControl != null)
                    remoteControl.setStudentControlAvailable(false);
            }
        }

        /**
         * 请求断开易课
         */
        private void disconnectIK() {
            // Does nothing when there is no remote control. Otherwise it asks it to disconnect and
            // shows a network failure toast on the main handler.
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // 请求易课断开连接
                remoteControl.disconnect();
                App.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getApp(), "学生交互服务连接PC失败，请确保网络通畅", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        /**
         * 异步断开连接，稍后会重连
         */
        private void disconnectAsync() {
            // Runs on a new thread because disconnect joins the Client thread. Example: the sixth
            // call pushes the counter to 6, which calls disconnectIK and resets the counter to 0.
            // Otherwise, if more than 14000 ms have passed since lastConnectedTime, disconnectIK
            // is called and the counter is kept. A retry is scheduled in either case.
            new Thread() {
                @Override
                public void run() {
                    disconnect();
                    Config.getHandler().removeCallbacks(connectAction);
                    // Removing the callback before posting keeps at most one retry pending, no
                    // matter how many failures arrive close together.
                    Config.getHandler().postDelayed(connectAction, 2000);
                    reconnectCounter++;

                    // 超过5次请求断开连接
                    if (reconnectCounter > 5) {
                        disconnectIK();
                        reconnectCounter = 0;
                        Log.d("请求断开易课", "多次尝试连接服务失败");
                        Logger.w("请求断开易课， 多次尝试连接学生交互服务失败");
                    }
                    // 超过14秒请求断开连接
                    else if (System.currentTimeMillis() - lastConnectedTime > 14000) {
                        disconnectIK();
                        Log.d("请求断开易课", "连接服务器超时");
                        Logger.w("请求断开易课， 连接学生交互服务器超时");
                    }
                }
            }.start();
        }

        @Override
        protected void onAttachMessager() {
            super.onAttachMessager();
        }

        @Override
        protected void onDetachMessager() {
            super.onDetachMessager();
            // Losing the messenger means the connection is gone, so the offline transition runs
            // here.
            notifyOffline();
        }

        /**
         * Retries only while offline and while the remote control reports a non-empty server IP.
         * It calls connectTo, so the counter and timestamp are not reset and the retry budget
         * keeps counting.
         */
        private final Runnable connectAction = new Runnable() {
            @Override
            public void run() {
                IRemoteControl remoteControl = Config.getRemoteControl();
                String serverIP = remoteControl != null ? remoteControl.getServerIp() : null;
                // 未连接并且远控服务器IP非空
                if (!online && !TextUtils.isEmpty(serverIP)) {
                    connectTo(serverIP);
                }
            }
        };

        @Override
        public void onClientConnected(String srcIp) {
            Log.d(getClass().getSimpleName(), "onClientConnected()");
            // A successful socket connection resets the failure count, but not lastConnectedTime.
            reconnectCounter = 0;
        }

        @Override
        public void onClientDisconnected(String srcIp, int reason) {
            Log.d(getClass().getSimpleName(), "onClientDisconnected()");
            // 断开原因不为1时重置会话
            if (reason != 1) {
                tempSession = null;
            }
            // Updating the timestamp right before disconnectAsync makes the 14-second check in
            // that call fail. The gap check therefore mainly applies to the init-error and
            // connect-fail paths.
            lastConnectedTime = System.currentTimeMillis();
            disconnectAsync();
            Logger.w("断开学生交互服务， StudentService#onClientDisconnected");
        }

        @Override
        public void onInitError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNotification("初始化socket失败");
                }
            });
            disconnectAsync();
            Logger.w("断开学生交互服务， StudentService#onInitError");
        }

        @Override
        public void onClientConnectFail(final String serverIp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNotification("连接" + serverIp + "失败");
                }
            });
            disconnectAsync();
            Logger.w("断开学生交互服务， StudentService#onClientConnectFail");
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        /**
         * Blocks until the Client thread has ended and its socket is stopped. With no client this
         * does nothing.
         */
        @Override
        public synchronized void disconnect() {
            if (client != null) {
                client.stop();
                client = null;
            }
        }

        @Override
        public synchronized void connect(@NonNull String serverIp) {
            lastConnectedTime = System.currentTimeMillis();
            reconnectCounter = 0;
            connectTo(serverIp);
        }

        /**
         * An existing client for the same IP is left running. Example: a client exists for A and
         * connectTo(B) is called; client A is stopped, and the recursive call finds client null
         * and starts a client for B. Posting the notification does not wait for the socket.
         */
        private synchronized void connectTo(@NonNull final String serverIp) {
            // 已禁止连接
            if (this.disableClient) {
                return;
            }
            if (client == null) {
                client = new Client(this, serverIp, BuildConfig.SC_SERVER_PORT);
                client.start();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotification("正在尝试连接：" + serverIp);
                    }
                });
            } else if (!client.serverIp.equals(serverIp)) {
                // 断开客户端
                client.stop();
                client = null;
                connectTo(serverIp);
            }
        }

        /**
         * Only shows the floating tools through the listener. Their visibility is decided later by
         * stoolTask on each heartbeat.
         */
        private void startSToolTask() {
            if (!sToolActivated) {
                sToolActivated = true;
                if (sToolStateListener != null) {
                    sToolStateListener.onSToolShow();
                }
            }
        }

        /**
         * Hides the tools directly as well as telling the listener, so nothing stays on screen
         * once offline.
         */
        private void stopSToolTask() {
            if (sToolActivated) {
                sTools.hide();
                sToolActivated = false;
                if (sToolStateListener != null) {
                    sToolStateListener.onSToolHide();
                }
            }
        }

        private List<String> activitys;

        private List<String> apps;

        /**
         * Decides whether the floating tools should be visible. When this app is in front, they
         * hide over the listed capture, viewer, picker and crop activities. When another app is in
         * front, they hide over the listed camera packages. Both lists are built once, on first
         * use.
         */
        private final Runnable stoolTask = new Runnable() {
            @Override
            public void run() {
                // Defaults to visible, so if no task info is available the tools are shown.
                boolean showing = true;
                if (SystemUtil.isAppOnForeground(getContext())) {
                    ActivityManager am = (ActivityManager) StudentService.this.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
                        if (taskInfoList != null && taskInfoList.size() == 1) {
                            ActivityManager.RunningTaskInfo taskInfo = taskInfoList.get(0);
                            if (activitys == null) {
                                activitys = new ArrayList<>(12);
                                activitys.add(FileViewer.class.getName());
                                activitys.add(CameraLiveActivity.class.getName());
                                activitys.add(CaptureActivityAnyOrientation.class.getName());
                                activitys.add(ReviewActivity.class.getName());
                                activitys.add(ImagePicker.class.getName());
                                activitys.add(CropImageActivity.class.getName());
                            }
                            showing = !activitys.contains(taskInfo.topActivity.getClassName());
                        }
                    }
                } else {
                    ActivityManager am = (ActivityManager) StudentService.this.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
                        if (taskInfoList != null && taskInfoList.size() == 1) {
                            ActivityManager.RunningTaskInfo taskInfo = taskInfoList.get(0);
                            if (apps == null) {
                                apps = new ArrayList<>(4);
                                apps.add("com.android.camera");
                                apps.add("com.android.camera2");
                            }
                            showing = !apps.contains(taskInfo.topActivity.getPackageName());
                        }
                    }
                }

                if (showing) {
                    sTools.show();
                } else {
                    sTools.hide();
                }
            }
        };

        /**
         * One instance per server IP. run() creates the socket, polls until it connects, attaches
         * the messenger and registers as teacher. stop() ends the thread and tears everything
         * down.
         */
        private final class Client implements Runnable {
            /**
             * These flags are read across the UI, retry and client threads, hence the atomic
             * holders.
             */
            private AtomicBoolean runing = new AtomicBoolean(false);    // 是否正在运行
            private AtomicBoolean quit = new AtomicBoolean(false);        // 是否终止运行
            private AtomicBoolean attached = new AtomicBoolean(false);    // 是否已绑定消息器
            private Thread thread;
            private TcpClient tcpClient;
            private String serverIp;
            private int serverPort;
            private StudentControlBinder binder;

            Client(StudentControlBinder proxy, String serverIp, int serverPort) {
                this.binder = proxy;
                this.serverIp = serverIp;
                this.serverPort = serverPort;
            }

            /**
             * runing is never cleared, so a Client starts at most once. connectTo creates a new
             * Client rather than restarting an old one.
             */
            void start() {
                if (!runing.get()) {
                    runing.set(true);
                    thread = new Thread(this);
                    thread.start();
                }
            }

            /**
             * Setting quit before join ends the polling loop in run(). After join, the socket's
             * listeners are cleared so no more callbacks reach the binder. The messenger is only
             * detached if run() attached it, and the binder reference is dropped last.
             */
            void stop() {
                if (runing.get()) {
                    quit.set(true);
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    thread = null;
                    if (tcpClient != null) {
                        tcpClient.stop();
                        tcpClient.setReceiver(null);
                        tcpClient.setOnSocketStatuListener(null);
                        tcpClient = null;
                    }
                    if (attached.get()) {
                        binder.detachMessenger();
                    }
                    binder = null;
                }
            }

            @Override
            public void run() {
                tcpClient = new TcpClient(serverIp, serverPort);
                tcpClient.disableSendHeartbeatPacket();
                tcpClient.disableHeartbeatPacket();
                tcpClient.setReceiver(binder);
                tcpClient.setOnSocketStatuListener(binder);

                // If stop() was called before the thread reached this point, the socket is never
                // started.
                if (!quit.get())
                    tcpClient.start();

                // Polls every 5 ms with no time limit. The loop only ends on connect or on quit,
                // and connection failures are reported through the socket status listener.
                while (!quit.get()) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (tcpClient.isConnected())
                        break;
                }

                // After the connection is made, the registration carries the teacher user type and
                // the local IP as uniqueId. The server's session reply then leads to sendUserInfo
                // and notifyOnline.
                if (!quit.get()) {
                    binder.attachMessenger(tcpClient);
                    attached.set(true);

                    MsgHDRegisterInfo msg = new MsgHDRegisterInfo();

                    msg.userType = MsgHDRegisterInfo.USER_TYPE_TEACHER;
                    msg.uniqueId = String.valueOf(binder.getLocalIP());
                    binder.sendMsgAsync(null, msg);
                }
            }
        }

        /**
         * Linear scan that returns the first student with an equal id, or null.
         */
        private Student findStudentWithId(String id) {
            for (Student student : students) {
                if (student.getId().equals(id)) {
                    return student;
                }
            }
            return null;
        }

        @Override
        public List<Student> getStudents() {
            // A snapshot, so callers cannot change the roster through it.
            return new ArrayList<>(students);
        }

        @Override
        public List<Student> getOnlineStudents() {
            // Builds a new filtered list on each call. The Student objects inside are the same
            // ones held in the roster.
            List<Student> students = new ArrayList<>();
            for (Student s : this.students) {
                if (s.online) {
                    students.add(s);
                }
            }
            return students;
        }

        @Override
        public void registerOnStudentChangedListener(OnStudentChangedListener l) {
            if (studentChangedListeners.contains(l))
                return;
            // A new listener first receives the current roster, then is added. Registering the
            // same listener again is ignored.
            l.onLoadStudents(this, students);
            studentChangedListeners.add(l);
        }

        @Override
        public void unregisterOnStudentChangedListener(OnStudentChangedListener l) {
            studentChangedListeners.remove(l);
        }

        @Override
        public void registerOnClientStateListener(OnClientStateListener l) {
            if (clientStateListeners.contains(l))
                return;
            clientStateListeners.add(l);
        }

        @Override
        public void unregisterOnClientStateListener(OnClientStateListener l) {
            clientStateListeners.remove(l);
        }

        // 定时同步通知
        private Handler timerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                syncNotification();
                timerHandler.sendEmptyMessageDelayed(SYNC_NOTIFICATION, 3000L);
            }
        };

        // 工具操作

        @Override
        public void setOnSToolStateListener(OnSToolStateListener l) {
            this.sToolStateListener = l;
        }

        @Override
        public boolean isSToolShowing() {
            return this.sToolActivated;
        }

        @Override
        public void camera2QA() {
            // Starts a question-and-answer session with the camera as the content source.
            qaEventHandler.startQA(this, QAActivity.ContentSource.Camera);
        }

        @Override
        public void gallery2QA() {
            qaEventHandler.startQA(this, QAActivity.ContentSource.Gallery);
        }

        @Override
        public void openButton(SwitchButtonEventHandler.ButtonId id) {
            // A user-facing action that shows a toast and does nothing while offline.
            if (!this.isOnline()) {
                Toast.makeText(getContext(), "学生交互服务未连接", Toast.LENGTH_SHORT).show();
                return;
            }
            this.switchButtonEventHandler.openButton(this, id);
        }

        @Override
        public void closeButton(SwitchButtonEventHandler.ButtonId id) {
            if (!this.isOnline()) {
                Toast.makeText(getContext(), "学生交互服务未连接", Toast.LENGTH_SHORT).show();
                return;
            }
            this.switchButtonEventHandler.closeButton(this, id);
        }

        /**
         * Chooses close or open from the switch's current state. Like openButton, it shows a toast
         * and returns while offline.
         */
        private void toggleButton(SwitchButtonEventHandler.ButtonId id) {
            if (!this.isOnline()) {
                Toast.makeText(getContext(), "学生交互服务未连接", Toast.LENGTH_SHORT).show();
                return;
            }
            if (this.switchButtonEventHandler.isButtonActivated(id))
                this.switchButtonEventHandler.closeButton(this, id);
            else
                this.switchButtonEventHandler.openButton(this, id);
        }

        @Override
        public void shutdownAllStudents() {
            // Unlike openButton, this skips the online check and the toast.
            this.switchButtonEventHandler.openButton(this, SwitchButtonEventHandler.ButtonId.ButtonShutdown);
        }

        @Override
        public void toggleTest() {
            toggleButton(SwitchButtonEventHandler.ButtonId.ButtonTest);
        }

        @Override
        public void toggleDesktopLive() {
            // When desktop live is off and about to be turned on, the HD windows are closed first.
            if (!isDesktopLiveActivated()) {
                globalToolEventHandler.closeHDWindows();
            }
            toggleButton(SwitchButtonEventHandler.ButtonId.ButtonDesktopLive);
        }

        @Override
        public void toggleLockScreen() {
            toggleButton(SwitchButtonEventHandler.ButtonId.ButtonLock);
        }

        @Override
        public void toggleRace() {
            toggleButton(SwitchButtonEventHandler.ButtonId.ButtonRace);
        }

        @Override
        public void toggleRandomRollCall() {
            toggleButton(SwitchButtonEventHandler.ButtonId.ButtonRandom);
        }

        @Override
        public boolean isTestActivated() {
            return this.switchButtonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonTest);
        }

        @Override
        public boolean isDesktopLiveActivated() {
            return this.switchButtonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonDesktopLive);
        }

        @Override
        public boolean isLockScreenActivated() {
            return this.switchButtonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonLock);
        }

        @Override
        public boolean isRandomRollCallActivated() {
            return this.switchButtonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonRandom);
        }

        @Override
        public boolean isRaceActivated() {
            return this.switchButtonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonRace);
        }

        @Override
        public boolean isDemonstrateActivated() {
            return this.switchButtonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonDemonstrate);
        }

        @Override
        public void startDemonstrate(@NonNull String studentId) {
            // The single student id is wrapped in an array, the same form startMiracastN passes.
            this.switchButtonEventHandler.openButton(this, SwitchButtonEventHandler.ButtonId.ButtonDemonstrate, new String[]{studentId});
        }

        @Override
        public void stopDemonstrate() {
            this.switchButtonEventHandler.closeButton(this, SwitchButtonEventHandler.ButtonId.ButtonDemonstrate);
        }

        @Override
        public boolean isMiracastOneToNActivated() {
            return this.switchButtonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonMiracastOneToN);
        }

        @Override
        public void startMiracastOneToN(@NonNull String studentId) {
            this.switchButtonEventHandler.openButton(this, SwitchButtonEventHandler.ButtonId.ButtonMiracastOneToN, new String[]{studentId});
        }

        @Override
        public void stopMiracastOneToN() {
            this.switchButtonEventHandler.closeButton(this, SwitchButtonEventHandler.ButtonId.ButtonMiracastOneToN);
        }

        @Override
        public boolean isMiracastOneActivated() {
            return this.switchButtonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonMiracastOne);
        }

        @Override
        public void startMiracastOne(@NonNull String studentId) {
            this.switchButtonEventHandler.openButton(this, SwitchButtonEventHandler.ButtonId.ButtonMiracastOne, new String[]{studentId});
        }

        @Override
        public void stopMiracastOne() {
            this.switchButtonEventHandler.closeButton(this, SwitchButtonEventHandler.ButtonId.ButtonMiracastOne);
        }

        @Override
        public boolean isMiracastNActivated() {
            return this.switchButtonEventHandler.isButtonActivated(SwitchButtonEventHandler.ButtonId.ButtonMiracastN);
        }

        @Override
        public void startMiracastN(@NonNull String[] studentIds) {
            // The caller's array is passed on as given.
            this.switchButtonEventHandler.openButton(this, SwitchButtonEventHandler.ButtonId.ButtonMiracastN, studentIds);
        }

        @Override
        public void stopMiracastN() {
            this.switchButtonEventHandler.closeButton(this, SwitchButtonEventHandler.ButtonId.ButtonMiracastN);
        }

        @Override
        public void setOnMiracastLiveListener(OnMiracastLiveListener l) {
            this.miracastEventHandler.setOnMiracastLiveListener(l);
        }

        @Override
        public void setCurrentMiracastPlayer(Activity activity) {
            this.miracastEventHandler.setCurrentPlayer(activity);
        }

        @Override
        public void notifyBeginClass() {
            // Only sets the flag and logs. notifyEndClass is the one that also unlocks the screen,
            // and it only does so after a begin.
            if (!beginClass) {
                beginClass = true;
                Log.d(TAG, "上课，锁屏");
            }
        }

        @Override
        public void notifyEndClass() {
            if (beginClass) {
                beginClass = false;
                Log.d(TAG, "下课");
                GlobalToolEventHandler.setScreenLocked(false);
            }
        }

    }
}
