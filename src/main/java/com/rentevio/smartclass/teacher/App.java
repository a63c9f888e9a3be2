/*
 * Starts the app: sets up the shared Config and its ports, crash logging in non-debug builds,
 * screen adaptation and a CSV disk logger. Keeps one static connection to StudentService, through
 * which callers get the IStudentControl interface. getStudentControl(listener) stores the listener
 * and calls it at once if already connected; otherwise it binds the service. Once bound, the
 * listener is called and the control connects to the remote control's server IP when that link is
 * online. Also creates or tears down a SystemControler, but only when the app does not share the
 * system uid.
 */
package com.rentevio.smartclass.teacher;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.rentevio.common.utils.CrashHandler;
import com.rentevio.common.utils.Util;
import com.rentevio.ik.Config;
import com.rentevio.ik.IRemoteControl;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.Logger;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.io.File;

public class App extends Application {
    /**
     * One connection object for the whole process. It holds the current IStudentControl and a
     * single listener, so every caller of the static getters sees the same state.
     */
    private static final RemoteDeviceConnection connection = new RemoteDeviceConnection();
    private SystemControler systemControler;

    public static App getApp() {
        // This cast only holds because onCreate passes this App to Config.init.
        return (App) Config.getApp();
    }

    public static File getAppFilesDir() {
        return Config.getAppFilesDir();
    }

    public static Handler getHandler() {
        return Config.getHandler();
    }

    public static SharedPreferences getPreferences() {
        return Config.getPreferences();
    }

    public static boolean isSharedSystemUid() {
        return Config.isSharedSystemUid();
    }

    /**
     * Null until the first bind completes. It is null again after onServiceDisconnected, until the
     * system reconnects the still-bound service.
     */
    public static IStudentControl getStudentControl() {
        return connection.studentControl;
    }

    /**
     * Binds only while no control is held, and BIND_AUTO_CREATE starts the service if it is not
     * running. The control arrives later, asynchronously, in onServiceConnected, not on return
     * from this call.
     */
    public static void checkStudentService() {
        if (getStudentControl() == null) {
            Context app = getApp();
            app.bindService(new Intent(app, StudentService.class), connection, BIND_AUTO_CREATE);
        }
    }

    /**
     * 获取学生端控制接口。
     *
     * @param l 监听器
     */
    public static void getStudentControl(OnStudentControlListener l) {
        // There is only one listener slot, so this call replaces any earlier listener. The
        // listener is never cleared, so it is called again on each later reconnection.
        connection.listener = l;
        IStudentControl studentControl = getStudentControl();
        if (studentControl != null) {
            l.onConnected(studentControl);
        } else {
            checkStudentService();
        }
    }

    void initSystemControler() {
        // Runs at most once while a controller exists, and only when the app does not share the
        // system uid. uninitSystemControler resets the field to null, so this can run again
        // afterwards.
        if(!Config.isSharedSystemUid() && systemControler == null) {
            systemControler = new SystemControler();
            systemControler.init(this);
        }
    }

    void uninitSystemControler() {
        if (systemControler != null) {
            systemControler.uninit(this);
            systemControler = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Config.init has to come first: the port fields are set on Config just below, and
        // getAppFilesDir, used for the crash log folder, reads from Config.
        Config.init(this, BuildConfig.WORK_DIRECTORY, true);
        Config.QUERY_DEVICE_PORT = BuildConfig.EC_QUERY_PORT;
        Config.REMOTE_DEVICE_PORT = BuildConfig.EC_SERVER_PORT;
        if ("G13C".equals(Build.MODEL)) {
            Config.MiracastForce720P = true;
        }
        if (!TextUtils.isEmpty(BuildConfig.ESCHOOLBAG_NAME)) {
            Config.EBookNameResId = Util.getIdentifier(this, BuildConfig.ESCHOOLBAG_NAME, "string");
        }
        if (!BuildConfig.DEBUG) {
            CrashHandler handler = CrashHandler.getInstance();
            handler.init(this);
            handler.setLogDir(new File(getAppFilesDir(), "Logs"));
        }
        ScreenAdapterTools.init(this);
        // 初始化Logger
        FormatStrategy ffs = CsvFormatStrategy.newBuilder()
                .tag(BuildConfig.WORK_DIRECTORY)
                .build();
        Logger.addLogAdapter(new DiskLogAdapter(ffs));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScreenAdapterTools.getInstance().reset(this);
    }

    /**
     * 学生控制接口回调
     */
    public interface OnStudentControlListener {
        void onConnected(IStudentControl control);
    }

    private static class RemoteDeviceConnection implements ServiceConnection {
        private IStudentControl studentControl;
        private OnStudentControlListener listener;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast directly, so StudentService's binder must itself implement
            // IStudentControl. The listener is told before the server connect is attempted, and
            // connect runs only when the remote control is online and reports a non-null IP.
            studentControl = (IStudentControl) service;
            if (listener != null) {
                listener.onConnected(studentControl);
            }
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null && remoteControl.isOnline()) {
                String host = remoteControl.getServerIp();
                if (host != null) {
                    studentControl.connect(host);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            studentControl = null;
        }
    }
}
