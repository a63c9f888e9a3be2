/*
 * Exposes the teacher app's classroom functions to other apps through a bound service. Its binder,
 * ExternalController, turns each remote call into a call on the remote-control link from Config or
 * on the student control from App, and most of these calls are posted to the App handler. Three
 * proxy classes turn the app's internal events into calls on listeners the client registers, and a
 * fourth relays screen-recorder events. The binder is created on the first bind and released on
 * unbind. Release clears the listeners held by the client-state, student-state and action proxies,
 * stops recording and the global pen, and drops the screen projection. Static fields and
 * setCanShare mirror school, teacher, classroom and sharing state into Config, and onDestroy
 * revokes sharing and disconnects.
 */
package com.rentevio.smartclass.teacher;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.JsonWriter;
import android.util.Log;

import com.rentevio.common.widget.PopupWindow;
import com.rentevio.core.ik.IClassDataListener;
import com.rentevio.core.ik.IConnectionStateListener;
import com.rentevio.core.ik.ICustomDataListener;
import com.rentevio.core.ik.IExternalController;
import com.rentevio.core.ik.IGlobalPenDismissListener;
import com.rentevio.core.ik.IScreenRecorderStateListener;
import com.rentevio.core.ik.IScreenshotResultListener;
import com.rentevio.core.ik.IStudentServiceListener;
import com.rentevio.core.ik.IStudentStateListener;
import com.rentevio.core.ik.IStudentToolsStateListener;
import com.rentevio.core.ik.IToolsStateListener;
import com.rentevio.ik.Config;
import com.rentevio.ik.DrawingWindow;
import com.rentevio.ik.GlobalWindowControl;
import com.rentevio.ik.IRemoteControl;
import com.rentevio.ik.OnScreenshotResultListener;
import com.rentevio.ik.OnToolsStateListener;
import com.rentevio.smartclass.msg.MsgChangeClass;
import com.rentevio.smartclass.msg.MsgChangeUser;
import com.rentevio.smartclass.msg.MsgGroups;
import com.rentevio.smartclass.msg.MsgResetClass;
import com.rentevio.smartclass.msg.MsgResetUser;
import com.rentevio.smartclass.msg.MsgTeacherStudent;
import com.rentevio.smartclass.teacher.utils.EtiantianUtil;
import com.rentevio.smartclass.teacher.utils.FileManager;
import com.rentevio.smartclass.teacher.utils.WebAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部程序远程控制服务。
 */
public class ExternalControlService extends Service {
    private static final String TAG = "ExternalControlService";

    // 学校ID
    public static String SchoolId;
    // 教师ID
    public static String TeacherId;
    // 班级ID
    public static String ClassroomId;

    /**
     * The single binder handed to every bound client, created lazily in onBind and released and
     * nulled in onUnbind, so a later bind gets a fresh one with new listener registrations.
     */
    private ExternalController controller;

    /**
     * Shared static instance so code outside the binder can forward student-side actions; the
     * binder stores client listeners in it and release clears them, so it outlives any one
     * binding.
     */
    public static final ExternalActionProxy ActionProxy = new ExternalActionProxy();

    /**
     * 全局工具栏控制：锁屏按钮（在工作线程中回调）交给大屏控制服务的锁屏工具处理。
     */
    public static final GlobalWindowControl GWController = new GlobalWindowControl() {
        @Override
        protected void onButtonClick(int button) {
            if (button != 6) {// 6：锁屏
                super.onButtonClick(button);
                return;
            }
            // The lock toggle is posted to the App handler instead of running on the calling
            // thread, and the remote control is looked up inside the Runnable, so a link that
            // dropped in between is just skipped.
            App.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null) {
                        remote.toggleLockScreen();
                    }
                }
            });
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        if (controller == null) {
            controller = new ExternalController();
        }
        return controller;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (controller != null) {
            controller.release();
            controller = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * Adapts the student control's events to the two client listeners. Each callback checks its
     * listener for null, because the client may not have registered one yet or release may have
     * cleared it, and logs a RemoteException instead of rethrowing, so a dead client cannot break
     * the student control's dispatch.
     */
    private static class StudentStateProxy implements OnStudentChangedListener, OnClientStateListener {
        private IStudentStateListener studentStateListener;
        private IStudentServiceListener studentServiceListener;

        /**
         * Called from release so events that arrive after the client unbinds are dropped instead
         * of reaching a stale binder.
         */
        private void reset() {
            studentStateListener = null;
            studentServiceListener = null;
        }

        @Override
        public void online(IStudentControl studentControl) {
            if (studentServiceListener != null) {
                try {
                    studentServiceListener.onStudentServicePrepared();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void offline(IStudentControl client) {

        }

        @Override
        public void onLoadStudents(IStudentControl studentControl, List<Student> students) {
            if (studentStateListener != null) {
                try {
                    studentStateListener.onLoadStudents(students2string(students));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStudentEnter(IStudentControl studentControl, Student student) {
            if (studentStateListener != null) {
                try {
                    studentStateListener.onStudentEnter(student2string(student));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStudentLeave(IStudentControl studentControl, Student student) {
            if (studentStateListener != null) {
                try {
                    studentStateListener.onStudentLeave(student2string(student));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStudentStateChanged(IStudentControl studentControl, Student student) {
            if (studentStateListener != null) {
                try {
                    studentStateListener.onStudentStateChanged(student2string(student));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Serializes students as a JSON array of objects with id, name, photo and online keys; an
         * empty list gives "[]", and one online student gives one object with "online":true. The
         * writer and the String constructor both use the default charset, so the bytes decode back
         * to the same text. Returns null only if JsonWriter throws an IOException.
         */
        private static String students2string(@NonNull List<Student> students) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final OutputStreamWriter output = new OutputStreamWriter(baos, Charset.defaultCharset());
            final JsonWriter json = new JsonWriter(output);

            try {
                json.beginArray();
                for (Student item : students) {
                    json.beginObject();
                    json.name("id").value(item.getId());
                    json.name("name").value(item.getName());
                    json.name("photo").value(item.getPhoto());
                    json.name("online").value(item.online);
                    json.endObject();
                }
                json.endArray();
                // The flush is required before reading the buffer, since JsonWriter and
                // OutputStreamWriter both buffer and the bytes would otherwise still be in
                // transit.
                json.flush();
                return new String(baos.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    json.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
                try {
                    output.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Same layout as one element of students2string, so clients can parse enter, leave and
         * state-change events with the same code they use for the full list.
         */
        private static String student2string(@NonNull Student student) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final OutputStreamWriter output = new OutputStreamWriter(baos, Charset.defaultCharset());
            final JsonWriter json = new JsonWriter(output);

            try {
                json.beginObject();
                json.name("id").value(student.getId());
                json.name("name").value(student.getName());
                json.name("photo").value(student.getPhoto());
                json.name("online").value(student.online);
                json.endObject();
                json.flush();
                return new String(baos.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    json.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
                try {
                    output.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }

            return null;
        }
    }

    /**
     * The binder implementation. Query methods such as isBrushActivated run directly on the binder
     * thread and read current state, while commands that change state are posted to uiHandler and
     * look up the control only when they run, so a command issued while disconnected is silently
     * ignored.
     */
    private class ExternalController extends IExternalController.Stub {
        /**
         * Every posted command and every recorder event uses this handler, which keeps those
         * operations ordered with respect to each other.
         */
        private final Handler uiHandler = App.getHandler();
        /**
         * Holds the client's connection, tools and screenshot listeners and is registered on the
         * remote control once it connects.
         */
        private final ClientStateProxy stateProxy = new ClientStateProxy();
        private final StudentStateProxy studentStateProxy;
        /**
         * Created on the first projection request and registered until teardownMediaProjection; a
         * non-null value means it is already listening, so repeated requests do not register
         * twice.
         */
        private BroadcastReceiver receiver;
        /**
         * Non-null only while a global pen window made by showGlobalPen exists; hideGlobalPen
         * nulls it again.
         */
        private DrawingWindow drawingWindow;
        private IGlobalPenDismissListener globalPenDismissListener;
        /**
         * The screen capture grant; it is set only by the setup broadcast and cleared only by
         * teardownMediaProjection, and both recording and the remote control's external projection
         * depend on it.
         */
        private MediaProjection mediaProjection;
        /**
         * Marks that startScreenRecord was called before a projection existed, so the setup
         * broadcast should start recording once the grant arrives; stopScreenRecord clears it to
         * cancel that pending start.
         */
        private boolean recordRequested;
        /**
         * The listener from the startScreenRecord call that is waiting for the grant, passed on
         * when the broadcast resumes the start.
         */
        private IScreenRecorderStateListener pendingRecorderListener;
        /**
         * Non-null exactly while a recording is active; isScreenRecorderActivated relies on this
         * instead of asking the recorder.
         */
        private MediaRecorder mediaRecorder;
        private ScreenRecorderStateProxy mediaRecorderStateProxy;

        ExternalController() {
            // 注册状态监听
            Config.getRemoteControl(new Config.OnRemoteControlListener() {
                @Override
                public void onConnected(IRemoteControl remoteControl) {
                    remoteControl.setOnClientStateListener2(stateProxy);
                    remoteControl.setOnToolsStateListener(stateProxy);
                    remoteControl.setOnScreenshotResultListener(stateProxy);
                }
            });

            // 注册学生监听
            studentStateProxy = new StudentStateProxy();
            App.getStudentControl(new App.OnStudentControlListener() {
                @Override
                public void onConnected(IStudentControl studentControl) {
                    studentControl.registerOnStudentChangedListener(studentStateProxy);
                    studentControl.registerOnClientStateListener(studentStateProxy);
                }
            });
        }

        /**
         * Tears the binding down in order: the proxies are cleared first so no more events go to
         * the client, then recording is stopped before the projection it records from is stopped,
         * and finally the proxies are unregistered from both controls.
         */
        void release() {
            stateProxy.reset();
            // The client's recording and global pen end with its binding.
            stopScreenRecord();
            // hideGlobalPen only posts its work, so the pen window closes on the handler after
            // release returns.
            hideGlobalPen();
            // Also unregisters the setup receiver, so a grant that arrives after unbinding is
            // never delivered to this controller.
            teardownMediaProjection();
            IRemoteControl remote = Config.getRemoteControl();
            if (remote != null) {
                remote.setOnClientStateListener2(null);
                remote.setOnToolsStateListener(null);
                remote.setOnScreenshotResultListener(null);
            }

            // 释放学生监听
            studentStateProxy.reset();
            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null) {
                studentControl.unregisterOnStudentChangedListener(studentStateProxy);
                studentControl.unregisterOnClientStateListener(studentStateProxy);
            }
            // 释放Action监听
            ActionProxy.reset();
        }

        @Override
        public void checkAppPermissions() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestPermissions();
                }
            });
        }

        @Override
        public boolean canDrawOverlays() {
            // Before Android M there is no runtime overlay permission and Settings.canDrawOverlays
            // does not exist, so overlays are reported as allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            return Settings.canDrawOverlays(ExternalControlService.this.getApplicationContext());
        }

        /**
         * Opens the permission activity if any one of storage, audio, camera or (on M and later)
         * overlay access is missing; when all are granted nothing happens and the client gets no
         * callback either way.
         */
        private void requestPermissions() {
            Context context = ExternalControlService.this.getApplicationContext();

            // 对于没有权限的就请求权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {

                Intent intent = new Intent(ExternalControlService.this.getApplicationContext(), ExternalRequestPermissions.class);
                // NEW_TASK is required to start an activity from a service context, and SINGLE_TOP
                // reuses the permission screen if it is already on top instead of stacking another
                // copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ExternalControlService.this.startActivity(intent);
            }
        }

        @Override
        public boolean isConnected() {
            final IRemoteControl remote = Config.getRemoteControl();
            return remote != null && remote.isOnline();
        }

        @Override
        public String getServerIp() {
            final IRemoteControl remote = Config.getRemoteControl();
            if (remote != null && remote.isOnline()) {
                return remote.getServerIp();
            }
            return null;
        }

        @Override
        public String getServerFtp() {
            final IRemoteControl remote = Config.getRemoteControl();
            if (remote != null && remote.isOnline()) {
                return remote.getRemoteDeviceFtpServer();
            }
            return null;
        }

        @Override
        public void connect(String ip) {
            final IRemoteControl remote = Config.getRemoteControl();
            if (remote != null) {
                remote.connect(ip);
            }
        }

        @Override
        public void disconnect() {
            final IRemoteControl remote = Config.getRemoteControl();
            if (remote != null) {
                remote.disconnect();
            }
        }

        @Override
        public void setConnectionStateListener(IConnectionStateListener listener) {
            stateProxy.connectionStateListener = listener;
        }

        @Override
        public void openVideo(final String id, final String uri) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && uri != null) {
                        remote.openVideo(Uri.parse(uri), id);
                    }
                }
            });
        }

        @Override
        public void openAudio(final String id, final String uri) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && uri != null) {
                        remote.openAudio(Uri.parse(uri), id);
                    }
                }
            });
        }

        @Override
        public void openImage(final String id, final String uri) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && uri != null) {
                        remote.openImage(Uri.parse(uri), id);
                    }
                }
            });
        }

        @Override
        public void openDocument(final String id, final String uri) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && uri != null) {
                        remote.openDocument(Uri.parse(uri), id);
                    }
                }
            });
        }

        @Override
        public void setToolsStateListener(IToolsStateListener listener) {
            stateProxy.toolsStateListener = listener;
        }

        @Override
        public boolean isMiracastActivated() {
            final IRemoteControl remote = Config.getRemoteControl();
            return remote != null && remote.isScreenProjectionActive();
        }

        @Override
        public void openMiracast() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && !remote.isScreenProjectionActive()) {
                        remote.toggleScreenProjection();
                    }
                }
            });
        }

        @Override
        public void closeMiracast() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && remote.isScreenProjectionActive()) {
                        remote.toggleScreenProjection();
                    }
                }
            });
        }

        @Override
        public boolean isDrawingBoardActivated() {
            final IRemoteControl remote = Config.getRemoteControl();
            return remote != null && remote.isDrawingBoardOpened();
        }

        @Override
        public void openDrawingBoard() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && !remote.isDrawingBoardOpened()) {
                        remote.toggleDrawingBoard();
                    }
                }
            });
        }

        @Override
        public void closeDrawingBoard() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && remote.isDrawingBoardOpened()) {
                        remote.toggleDrawingBoard();
                    }
                }
            });
        }

        @Override
        public boolean isBrushActivated() {
            final IRemoteControl remote = Config.getRemoteControl();
            return remote != null && remote.isBrushOpened();
        }

        @Override
        public void openBrush() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && !remote.isBrushOpened()) {
                        remote.toggleBrush();
                    }
                }
            });
        }

        @Override
        public void closeBrush() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && remote.isBrushOpened()) {
                        remote.toggleBrush();
                    }
                }
            });
        }

        @Override
        public boolean isGlassActivated() {
            final IRemoteControl remote = Config.getRemoteControl();
            return remote != null && remote.isGlassOpened();
        }

        @Override
        public void openGlass() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && !remote.isGlassOpened()) {
                        remote.toggleGlass();
                    }
                }
            });
        }

        @Override
        public void closeGlass() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && remote.isGlassOpened()) {
                        remote.toggleGlass();
                    }
                }
            });
        }

        @Override
        public boolean isSpotActivated() {
            final IRemoteControl remote = Config.getRemoteControl();
            return remote != null && remote.isSpotOpened();
        }

        @Override
        public void openSpot() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && !remote.isSpotOpened()) {
                        remote.toggleSpot();
                    }
                }
            });
        }

        @Override
        public void closeSpot() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && remote.isSpotOpened()) {
                        remote.toggleSpot();
                    }
                }
            });
        }

        @Override
        public boolean isBlackScreen() {
            final IRemoteControl remote = Config.getRemoteControl();
            return remote != null && remote.isBlackScreen();
        }

        @Override
        public void setBlackScreen() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && !remote.isBlackScreen()) {
                        remote.toggleBlackScreen();
                    }
                }
            });
        }

        @Override
        public void clearBlackScreen() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && remote.isBlackScreen()) {
                        remote.toggleBlackScreen();
                    }
                }
            });
        }

        @Override
        public boolean isGlobalPenActivated() {
            return drawingWindow != null && drawingWindow.isShowing();
        }

        @Override
        public void showGlobalPen(final IGlobalPenDismissListener listener) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isGlobalPenActivated()) {
                        globalPenDismissListener = listener;
                        // Each show builds a new DrawingWindow from the application context,
                        // because the window is dropped on hide and not reused.
                        drawingWindow = new DrawingWindow(getApplicationContext());
                        drawingWindow.show(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                if (globalPenDismissListener != null) {
                                    try {
                                        globalPenDismissListener.onDismiss();
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    globalPenDismissListener = null;
                                }
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void hideGlobalPen() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (drawingWindow != null) {
                        drawingWindow.hide();
                        drawingWindow = null;
                    }
                }
            });
        }

        @Override
        public void setScreenshotResultListener(IScreenshotResultListener listener) {
            stateProxy.screenshotResultListener = listener;
        }

        /**
         * Asks for a projection grant only when none is held. The receiver is registered before
         * the grant activity starts, so the result broadcast cannot arrive before anyone listens.
         */
        private void setupMediaProjection() {
            if (mediaProjection == null) {
                if (receiver == null) {
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Other actions cannot match the filter, but the action is still
                            // checked before the extras are read.
                            if ("com.rentevio.smartclass.teacher.ACTION_SETUP_MEDIA_PROJECTION".equals(intent.getAction())) {
                                MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                                IRemoteControl remote = Config.getRemoteControl();
                                // A projection that already exists is kept and the broadcast
                                // ignored, so a duplicate grant does not replace or leak the
                                // current one.
                                if (mgr != null && remote != null && mediaProjection == null) {
                                    // A missing resultCode extra defaults to 0, and
                                    // getMediaProjection then decides whether the grant is usable;
                                    // a null result leaves recording unstarted.
                                    int resultCode = intent.getIntExtra("resultCode", 0);
                                    Intent data = intent.getParcelableExtra("data");
                                    mediaProjection = mgr.getMediaProjection(resultCode, data);
                                    remote.setExternalMediaProjection(mediaProjection, false);
                                    // Completes a recording that startScreenRecord deferred; the
                                    // flag is cleared first so the nested call cannot defer again.
                                    if (recordRequested && mediaProjection != null) {
                                        recordRequested = false;
                                        startScreenRecord(pendingRecorderListener);
                                    }
                                }
                            }
                        }
                    };
                    IntentFilter filter = new IntentFilter("com.rentevio.smartclass.teacher.ACTION_SETUP_MEDIA_PROJECTION");
                    // From Android 13 (TIRAMISU) a runtime receiver must declare whether it is
                    // exported; NOT_EXPORTED limits delivery to this app's own broadcasts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(receiver, filter);
                    }
                }
                Intent intent = new Intent(ExternalControlService.this.getApplicationContext(), ExternalMediaProjection.class);
                // The activity is started from a service, which needs NEW_TASK; it is expected to
                // send the setup broadcast with the resultCode and data extras.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        /**
         * Stops the projection before unregistering the receiver; both steps are guarded so
         * calling this twice, or with nothing set up, does nothing.
         */
        private void teardownMediaProjection() {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
        }

        @Override
        public boolean isScreenRecorderActivated() {
            // The field is copied to a local once so the null check and any use read the same
            // value even if another thread clears the field.
            MediaRecorder recorder = mediaRecorder;
            return recorder != null;
        }

        @Override
        public boolean isScreenRecorderPaused() {
            MediaRecorder recorder = mediaRecorder;
            return recorder != null && recorder.isPaused();
        }

        @Override
        public long getScreenRecordTimeMs() {
            MediaRecorder recorder = mediaRecorder;
            if (recorder != null) {
                // Converts the recorder timestamp to milliseconds by dividing by 1000, e.g.
                // 12,500,000 becomes 12,500; with no active recording the time is 0.
                return recorder.getPts() / 1000;
            }
            return 0;
        }

        @Override
        public void startScreenRecord(final IScreenRecorderStateListener listener) {
            // Without a projection, ask for one; the grant starts the recording asked for here.
            if (mediaProjection == null) {
                // On the first call without a grant this only records the request and returns
                // through the next check, since mediaProjection is still null; the setup broadcast
                // later calls this method again with the saved listener.
                recordRequested = true;
                pendingRecorderListener = listener;
                setupMediaProjection();
            }
            // A second start while recording is ignored, so the first listener keeps receiving
            // events.
            if (mediaRecorder == null && mediaProjection != null) {
                mediaRecorder = new MediaRecorder(FileManager.DIR_SCREEN_RECORDS);
                // A new state proxy for each recording, so events of a finished recording cannot
                // reach the listener of the next one.
                mediaRecorderStateProxy = new ScreenRecorderStateProxy(uiHandler);
                mediaRecorderStateProxy.screenRecorderStateListener = listener;
                try {
                    mediaRecorder.start(getApplicationContext(), mediaProjection, mediaRecorderStateProxy);
                } catch (Exception e) {
                    e.printStackTrace();
                    mediaRecorder.stop();
                    mediaRecorder = null;
                    mediaRecorderStateProxy = null;
                }
            }
        }

        @Override
        public void pauseScreenRecord() {
            if (mediaRecorder != null) {
                mediaRecorder.pause();
            }
        }

        @Override
        public void resumeScreenRecord() {
            if (mediaRecorder != null) {
                mediaRecorder.resume();
            }
        }

        @Override
        public void stopScreenRecord() {
            // Cleared even when no recorder exists, so stopping while a grant is still pending
            // cancels the deferred start.
            recordRequested = false;
            if (mediaRecorder != null) {
                // The file is taken before stop so its path is known while the recorder is still
                // valid, then reported only if it exists on disk after stopping.
                File mediaFile = mediaRecorder.getMediaFile();
                mediaRecorder.stop();
                mediaRecorder = null;
                if (mediaRecorderStateProxy != null) {
                    if (mediaFile != null && mediaFile.exists()) {
                        // Posted to the handler by the proxy, so the completion reaches the client
                        // after stop has returned.
                        mediaRecorderStateProxy.notifyCompleted(mediaFile.getAbsolutePath());
                    }
                    mediaRecorderStateProxy = null;
                }
            }
        }

        @Override
        public void setSchoolInfo(String schoolId) {
            // 设置学校ID
            ExternalControlService.SchoolId = Config.SchoolId = schoolId;
            WebAPI.getInstance().setExternalSchoolInfo(schoolId);
        }

        @Override
        public void setUserInfo(String uid, String name, String photo) {
            // 在WebAPI中设置用户信息
            WebAPI.getInstance().setExternalUserInfo(uid, name, photo);

            // 同时传送给终端
            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null) {
                MsgChangeUser msg = new MsgChangeUser();
                msg.userId = uid;
                msg.userName = name;
                msg.userPhoto = photo;
                studentControl.sendMsgAsync(null, msg);
                // Assigns TeacherId, Config.TeacherId and EtiantianUtil.JID the same uid in one
                // chain.
                TeacherId = Config.TeacherId = EtiantianUtil.JID = uid;
            }
        }

        @Override
        public void clearUserInfo() {
            // 清空WebAPI中的用户信息
            WebAPI.getInstance().clear();

            // 同时传送给终端
            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null) {
                studentControl.sendMsgAsync(null, new MsgResetUser());
                // Like setUserInfo, the ids are cleared only when a student control exists, though
                // WebAPI has already been cleared above.
                TeacherId = Config.TeacherId = EtiantianUtil.JID = null;
            }
        }

        @Override
        public void setClassInfo(@NonNull String classId, @NonNull String className, String students) {
            WebAPI.getInstance().setExternalClassInfo(classId, className);
            MsgGroups.Member[] members = null;
            if (students != null) {
                try {
                    JSONArray array = new JSONArray(students);
                    members = new MsgGroups.Member[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jmember = array.getJSONObject(i);
                        members[i] = new MsgGroups.Member(jmember.getString("id"), jmember.getString("name"), jmember.getString("photo"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    members = null;
                    Log.i(TAG, students);
                    Log.e(TAG, "学生数据格式不正确");
                }
            }

            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null) {
                MsgChangeClass msg = new MsgChangeClass();
                msg.classId = classId;
                msg.className = className;
                msg.members = members;
                studentControl.sendMsgAsync(null, msg);
                Log.d(TAG, "设置班级信息:" + className);
                // Sharing is switched on through the handler, so it happens after this binder call
                // returns; the classroom id below is set right away.
                App.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ExternalControlService.setCanShare(true);
                    }
                });
                // Like the sharing flag, the classroom id is recorded only when a student control
                // exists to carry the message.
                ClassroomId = Config.ClassroomId = classId;
            }
        }

        @Override
        public void clearClassInfo() {
            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null) {
                studentControl.sendMsgAsync(null, new MsgResetClass());
                Log.d(TAG, "重置班级信息");
                App.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ExternalControlService.setCanShare(false);
                    }
                });
                ClassroomId = Config.ClassroomId = null;
            }
        }

        @Override
        public void setGroups(@NonNull String data) {
            MsgGroups.Group[] groups;
            try {
                JSONArray array = new JSONArray(data);
                groups = new MsgGroups.Group[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jgroup = array.getJSONObject(i);
                    JSONArray jmembers = jgroup.getJSONArray("members");
                    MsgGroups.Member[] members = new MsgGroups.Member[jmembers.length()];
                    for (int m = 0; m < jmembers.length(); m++) {
                        JSONObject jmember = jmembers.getJSONObject(m);
                        members[m] = new MsgGroups.Member(jmember.getString("id"), null, null);
                    }
                    groups[i] = new MsgGroups.Group(jgroup.getString("id"), jgroup.getString("name"), members);
                    if (jgroup.has("leaderId")) {
                        groups[i].setLeader(jgroup.getString("leaderId"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                groups = null;
                Log.i(TAG, data);
                Log.e(TAG, "分组数据格式不正确");
            }

            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null && groups != null) {
                MsgGroups msg = new MsgGroups();
                msg.groups = groups;
                studentControl.sendMsgAsync(null, msg);
            }
        }

        @Override
        public String getStudents() {
            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null) {
                return StudentStateProxy.students2string(studentControl.getStudents());
            }
            return null;
        }

        @Override
        public void setStudentStateListener(IStudentStateListener listener) {
            studentStateProxy.studentStateListener = listener;
        }

        @Override
        public boolean isStudentServicePrepared() {
            IStudentControl studentControl = App.getStudentControl();
            return studentControl != null && studentControl.isOnline();
        }

        @Override
        public void setStudentServiceListener(IStudentServiceListener listener) {
            studentStateProxy.studentServiceListener = listener;
        }

        @Override
        public void shutdownAllStudents() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.shutdownAllStudents();
                    }
                }
            });
        }

        @Override
        public void toggleLockScreen() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.toggleLockScreen();
                    }
                }
            });
        }

        @Override
        public void toggleDesktopLive() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.toggleDesktopLive();
                    }
                }
            });
        }

        @Override
        public void toggleTest() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.toggleTest();
                    }
                }
            });
        }

        @Override
        public void toggleRace() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.toggleRace();
                    }
                }
            });
        }

        @Override
        public boolean isLockScreenActivated() {
            IStudentControl studentControl = App.getStudentControl();
            return studentControl != null && studentControl.isLockScreenActivated();
        }

        @Override
        public boolean isDesktopLiveActivated() {
            IStudentControl studentControl = App.getStudentControl();
            return studentControl != null && studentControl.isDesktopLiveActivated();
        }

        @Override
        public boolean isTestActivated() {
            IStudentControl studentControl = App.getStudentControl();
            return studentControl != null && studentControl.isTestActivated();
        }

        @Override
        public boolean isRaceActivated() {
            IStudentControl studentControl = App.getStudentControl();
            return studentControl != null && studentControl.isRaceActivated();
        }

        @Override
        public void setStudentToolsStateListener(IStudentToolsStateListener listener) {
            ActionProxy.studentToolsStateListener = listener;
        }

        @Override
        public boolean isDemonstrateActivated() {
            IStudentControl studentControl = App.getStudentControl();
            return studentControl != null && studentControl.isDemonstrateActivated();
        }

        @Override
        public void startDemonstrate(@NonNull final String studentId) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.startDemonstrate(studentId);
                    }
                }
            });
        }

        @Override
        public void stopDemonstrate() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.stopDemonstrate();
                    }
                }
            });
        }

        @Override
        public boolean isMiracastOneToNActivated() {
            IStudentControl studentControl = App.getStudentControl();
            return studentControl != null && studentControl.isMiracastOneToNActivated();
        }

        @Override
        public void startMiracastOneToN(@NonNull final String studentId) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.startMiracastOneToN(studentId);
                    }
                }
            });
        }

        @Override
        public void stopMiracastOneToN() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.stopMiracastOneToN();
                    }
                }
            });
        }

        @Override
        public boolean isMiracastOneActivated() {
            IStudentControl studentControl = App.getStudentControl();
            return studentControl != null && studentControl.isMiracastOneActivated();
        }

        @Override
        public void startMiracastOne(@NonNull final String studentId) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.startMiracastOne(studentId);
                    }
                }
            });
        }

        @Override
        public void stopMiracastOne() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.stopMiracastOne();
                    }
                }
            });
        }

        @Override
        public boolean isMiracastNActivated() {
            IStudentControl studentControl = App.getStudentControl();
            return studentControl != null && studentControl.isMiracastNActivated();
        }

        @Override
        public void startMiracastN(@NonNull final String[] studentIds) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.startMiracastN(studentIds);
                    }
                }
            });
        }

        @Override
        public void stopMiracastN() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null) {
                        studentControl.stopMiracastN();
                    }
                }
            });
        }

        @Override
        public void setCustomDataListener(ICustomDataListener listener) {
            ActionProxy.customDataListener = listener;
        }

        @Override
        public boolean sendCustomDataToStudent(String[] userIds, String data) {
            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null && studentControl.isOnline() && data != null) {
                MsgTeacherStudent msg = new MsgTeacherStudent();
                msg.toUsers = userIds;
                // The sender is taken from WebAPI, so it reflects the last setUserInfo or
                // clearUserInfo.
                msg.fromUser = WebAPI.getInstance().getUserID();
                msg.content = data;
                studentControl.sendMsgAsync(null, msg);
                return true;
            }
            return false;
        }

        @Override
        public void setClassDataListener(IClassDataListener listener) {
            ActionProxy.classDataListener = listener;
        }
    }

    /**
     * Adapts remote-control events to the client's connection, tools and screenshot listeners and
     * keeps the student link in step with the remote link. Each listener is optional and a
     * RemoteException from the client is only logged.
     */
    private static class ClientStateProxy implements com.rentevio.ik.OnClientStateListener, OnToolsStateListener, OnScreenshotResultListener {
        private IConnectionStateListener connectionStateListener;
        private IToolsStateListener toolsStateListener;
        private IScreenshotResultListener screenshotResultListener;

        private void reset() {
            connectionStateListener = null;
            toolsStateListener = null;
            screenshotResultListener = null;
        }

        @Override
        public void online(IRemoteControl sender) {
            if (connectionStateListener != null) {
                try {
                    connectionStateListener.onConnected(sender.getServerIp());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // 支持学生管理时才连接学生端，否则断开
            if (sender.isSupportStudentManage()) {
                IStudentControl studentControl = App.getStudentControl();
                if (studentControl != null) {
                    studentControl.connect(sender.getServerIp());
                }
            } else {
                IStudentControl studentControl = App.getStudentControl();
                if (studentControl != null) {
                    studentControl.disconnect();
                }
            }
        }

        @Override
        public void offline(IRemoteControl sender) {
            if (connectionStateListener != null) {
                try {
                    connectionStateListener.onDisconnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null) {
                studentControl.disconnect();
            }
        }

        @Override
        public void onMiracastOpened(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onMiracastStateChanged(sender.isScreenProjectionActive());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null && studentControl.isDesktopLiveActivated()) {
                studentControl.toggleDesktopLive();
            }
        }

        @Override
        public void onMiracastClosed(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onMiracastStateChanged(sender.isScreenProjectionActive());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null && studentControl.isDesktopLiveActivated()) {
                studentControl.toggleDesktopLive();
            }
        }

        @Override
        public void onDrawingBoardOpened(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onDrawingBoardStateChanged(sender.isDrawingBoardOpened());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDrawingBoardClosed(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onDrawingBoardStateChanged(sender.isDrawingBoardOpened());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSpotOpened(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onSpotStateChanged(sender.isSpotOpened());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSpotClosed(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onSpotStateChanged(sender.isSpotOpened());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGlassOpened(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onGlassStateChanged(sender.isGlassOpened());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGlassClosed(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onGlassStateChanged(sender.isGlassOpened());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBrushOpened(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onBrushStateChanged(sender.isBrushOpened());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBrushClosed(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onBrushStateChanged(sender.isBrushOpened());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBlackScreenOpened(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onBlackScreenStateChanged(sender.isBlackScreen());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBlackScreenClosed(IRemoteControl sender) {
            if (toolsStateListener != null) {
                try {
                    toolsStateListener.onBlackScreenStateChanged(sender.isBlackScreen());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onScreenshotResult(int taskId, String fileName) {
            if (screenshotResultListener != null) {
                try {
                    screenshotResultListener.onTestStart(fileName);
                    IStudentControl studentControl = App.getStudentControl();
                    if (studentControl != null && studentControl.isDesktopLiveActivated()) {
                        studentControl.toggleDesktopLive();
                    }
                    IRemoteControl remote = Config.getRemoteControl();
                    if (remote != null && !remote.isScreenProjectionActive()) {
                        remote.toggleScreenProjection();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Public so outside code can feed student-side actions in through the static ActionProxy; all
     * three listeners are optional and a RemoteException from the client is only logged.
     */
    public static class ExternalActionProxy implements OnExternalActionListener {
        private IStudentToolsStateListener studentToolsStateListener;
        private ICustomDataListener customDataListener;
        private IClassDataListener classDataListener;

        private void reset() {
            studentToolsStateListener = null;
            customDataListener = null;
            classDataListener = null;
        }

        /**
         * Lock and unlock share notifyScreenLocked, so both update the global toolbar and the
         * client in the same way.
         */
        public void onScreenLock() {
            notifyScreenLocked(true);
        }

        public void onScreenUnlock() {
            notifyScreenLocked(false);
        }

        // 与 GlobalToolEventHandler.setScreenLocked 一致：没有学生端控制时锁屏状态不变
        private void notifyScreenLocked(boolean locked) {
            if (App.getStudentControl() != null) {
                // The toolbar is updated before the client is told, so a client that queries state
                // in its callback sees the new value.
                GWController.notifyAxpLockScreenActivated(locked);
                onStudentToolsStateChanged();
            }
        }

        @Override
        public void onStudentToolsStateChanged() {
            if (studentToolsStateListener != null) {
                try {
                    studentToolsStateListener.onStudentToolsStateChanged();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCustomDataReceivedFromStudent(@NonNull String userId, @NonNull String data) {
            if (customDataListener != null) {
                try {
                    customDataListener.onDataReceivedFromStudent(userId, data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onClassData(@NonNull String data) {
            if (classDataListener != null) {
                try {
                    classDataListener.onClassData(data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Relays MediaRecorder events to the client's listener. Every event, including completion, is
     * posted to the handler, so notifications run in order on one thread whatever thread the
     * recorder calls from.
     */
    private static final class ScreenRecorderStateProxy implements MediaRecorder.Listener {
        private final Handler handler;
        /**
         * Set by startScreenRecord right after construction and before the recorder starts, so the
         * first event already has a listener.
         */
        private IScreenRecorderStateListener screenRecorderStateListener;

        private ScreenRecorderStateProxy(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onStarted() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (screenRecorderStateListener != null) {
                        try {
                            screenRecorderStateListener.onRecordStarted();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @Override
        public void onPaused() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (screenRecorderStateListener != null) {
                        try {
                            screenRecorderStateListener.onRecordPause();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @Override
        public void onResume() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (screenRecorderStateListener != null) {
                        try {
                            screenRecorderStateListener.onRecordResume();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @Override
        public void onStoped() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (screenRecorderStateListener != null) {
                        try {
                            screenRecorderStateListener.onRecordStoped();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Called by stopScreenRecord only when the output file exists, so the client receives a
         * path that is on disk.
         */
        private void notifyCompleted(final String mp4Path) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (screenRecorderStateListener != null) {
                        try {
                            screenRecorderStateListener.onRecordCompleted(mp4Path);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets the sharing flag and tells the global toolbar. Revoking sharing also stops desktop live
     * and one-to-N miracast, since those share content; the remote's global tools are refreshed in
     * both cases. Callers in this file always post it to the App handler.
     */
    static void setCanShare(boolean can) {
        Config.CanShare = can;
        GWController.notifyAxpInClass(can);
        Log.w("Rentevio", "外部广播权限更新，canShare=" + can);

        // Reads the flag just written instead of the parameter; enabling sharing starts nothing,
        // only revoking has side effects.
        if (!Config.CanShare) {
            IStudentControl studentControl = App.getStudentControl();
            if (studentControl != null) {
                if (studentControl.isDesktopLiveActivated()) {
                    studentControl.toggleDesktopLive();
                }
                if (studentControl.isMiracastOneToNActivated()) {
                    studentControl.stopMiracastOneToN();
                }
            }
        }

        IRemoteControl remote = Config.getRemoteControl();
        if (remote != null) {
            remote.updateGlobalTools();
        }
    }

    // Service销毁时收回共享权限并断开连接
    @Override
    public void onDestroy() {
        // Sharing is revoked through the handler, so it runs after onDestroy returns, while the
        // remote disconnect below happens right away.
        super.onDestroy();
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                ExternalControlService.setCanShare(false);
            }
        });

        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.disconnect();
        }
    }
}
