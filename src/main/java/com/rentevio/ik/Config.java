/*
 * Process-wide static configuration and service hub; init must run first, because almost every
 * other member reads the Application, preferences, handler, files directory or system-uid flag it
 * stores. It lazily binds RemoteControlService, caches the IRemoteControl binder and notifies two
 * listener slots when the binding completes. It also owns a single overlay GlobalWindow that the
 * connection callback and media-player flag refresh, a weakly held main Activity, and plain flags
 * shared between screens. A licence check compares a value derived from the app signature with
 * bytes from a raw resource.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.msg.MsgStudyoAutoLogin;
import com.zenlatec.net.INetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * 配置文件
 */
public final class Config {

    /**
     * Default UDP/TCP ports for device discovery and remote control; they are mutable statics, so
     * any caller can change them before use.
     */
    public static int QUERY_DEVICE_PORT = 37372;
    public static int REMOTE_DEVICE_PORT = 37373;

    public static String TeacherId;
    public static String ClassroomId;
    public static String SchoolId;
    public static String TeacherIdForServerFinder;

    public final static long INVALID_TIMESTAMP = -1;

    private static String notificationChannel;

    public static boolean CanShare = false;
    public static boolean MiracastForce720P = false;
    public static MsgStudyoAutoLogin LoginInfo = null;

    public static int EBookNameResId = 0;

    public static final String ACTION_MIRACAST_OPENED = "com.rentevio.ik.Miracast.opened";
    public static final String ACTION_MIRACAST_CLOSED = "com.rentevio.ik.Miracast.closed";
    public static final String ACTION_OPEN_SYSTEM_AUDIO = "com.rentevio.ik.SystemAudio.open";
    public static final String ACTION_CLOSE_SYSTEM_AUDIO = "com.rentevio.ik.SystemAudio.close";
    public static final String ACTION_EASYCLASS_ONLINE = "com.rentevio.ik.State.online";
    public static final String ACTION_EASYCLASS_OFFLINE = "com.rentevio.ik.State.offline";

    public interface OnRemoteControlListener {
        void onConnected(IRemoteControl control);
    }

    /**
     * The only ServiceConnection used for binding, so the cached binder and both listener slots
     * are shared by every caller.
     */
    private static final RemoteDeviceConnection connection = new RemoteDeviceConnection();

    private static class RemoteDeviceConnection implements ServiceConnection {
        private IRemoteControl remoteControl;
        private OnRemoteControlListener listener;
        private OnRemoteControlListener listener2;

        /**
         * The binder is cast directly to IRemoteControl, so the service must return an in-process
         * object implementing it. The global window is refreshed before the internal listener and
         * then the public listener are told.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(getClass().getSimpleName(), "大屏控制服务已连接！");
            remoteControl = ((IRemoteControl) service);
            updateGlobalWindow();
            if (listener != null) {
                listener.onConnected(remoteControl);
            }
            if (listener2 != null) {
                listener2.onConnected(remoteControl);
            }
        }

        /**
         * Clearing the cache makes getRemoteControl return null and lets checkRemoteService bind
         * again; neither listener is told about the loss.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(getClass().getSimpleName(), "大屏控制服务异常断开！");
            Toast.makeText(Config.getApp(), R.string.rentevio__remote_service_disconnected, Toast.LENGTH_SHORT).show();
            remoteControl = null;
        }
    }

    public static boolean AxpRunning = false;

    // ==================================================================================================================

    private static SoftReference<Application> sApplication;
    private static SharedPreferences preferences;
    private static Handler handler;
    private static String filesDirName;
    private static Boolean sharedSystemUid;
    private static boolean admin;

    // Application 应该放在首位初始化
    public static void init(@NonNull Application application, @NonNull String filesDirName, boolean isAdmin) {
        // A soft reference, so getApp can return null once the reference is cleared;
        // showGlobalWindow2 checks for that.
        sApplication = new SoftReference<>(application);
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        handler = new Handler(Looper.getMainLooper());

        String uid = application.getPackageManager().getNameForUid(android.os.Process.myUid());
        // True only when the package manager reports a uid name starting with the system
        // shared-uid prefix; a null name counts as false.
        sharedSystemUid = (uid != null && uid.startsWith("android.uid.system"));

        // filesDirName must be assigned before checkDefaultDir, because getAppFilesDir builds the
        // path from it.
        Config.filesDirName = filesDirName;
        admin = isAdmin;
        checkDefaultDir();

        // On API 26+ a high-importance channel named after the app label is created with the
        // package name as its id; below that, or without a NotificationManager,
        // getNotificationChannel returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApplicationInfo info = application.getApplicationInfo();
            NotificationChannel channel = new NotificationChannel(info.packageName, info.loadLabel(application.getPackageManager()), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(false);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
                notificationChannel = channel.getId();
            }
        }
    }

    public static Application getApp() {
        return sApplication.get();
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Unboxes a Boolean, so calling this before init throws a NullPointerException.
     */
    public static boolean isSharedSystemUid() {
        return sharedSystemUid;
    }

    public static boolean isAdmin() {
        return admin;
    }

    /**
     * With external storage mounted: on API 24+ the result is Documents/filesDirName, on API 23
     * and below it is external-root/filesDirName; when not mounted it falls back to the app's
     * internal files directory without the filesDirName segment.
     */
    public static File getAppFilesDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), filesDirName);
            } else {
                return new File(Environment.getExternalStorageDirectory(), filesDirName);
            }
        }
        return getApp().getFilesDir();
    }

    // FIXME 请注意临时文件路径
    public static void checkDefaultDir() {
        Context context = getApp();
        File filesDir = getAppFilesDir();
        File docDir = new File(filesDir, "Document");
        if (docDir.exists() || docDir.mkdirs()) {
            FileUtil.createEmptyFileRecursive(context, filesDir, ".temp.pdf");
        }
    }

    public static String getNotificationChannel() {
        return notificationChannel;
    }

    /*****************         校验前的准备工作          **********************************************************************************************/
    //返回apk的签名
    public static String getAppSign() {
        Context mContext = getApp();
        PackageInfo packageinfo = null;
        List<PackageInfo> apps = mContext.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        Iterator<PackageInfo> iter = apps.iterator();
        String packageName = mContext.getApplicationContext().getPackageName();
        while (iter.hasNext()) {
            PackageInfo packageinfo_tmp = iter.next();
            if (packageinfo_tmp.packageName.equals(packageName)) {
                packageinfo = packageinfo_tmp;
                break;
            }
        }
        if (packageinfo == null)
            return null;

        Signature[] signs = packageinfo.signatures;
        Signature sign = signs[0];
        return sign.toCharsString();
    }

    /**
     * return true 为正版
     */

    public static boolean isLegalCopy() {
        // Reads up to 64 bytes of the raw resource and keeps the last 7 bytes actually read as
        // text. If reading fails or fewer than 7 bytes arrive, the exception is caught and the
        // string stays null.
        String mspspsStr = null;
        InputStream is = null;
        byte[] buffer = new byte[64];
        int len = 0;
        try {

            is = getApp().getResources()
                    .openRawResource(R.raw.spspps);
            len = is.read(buffer);
            mspspsStr = new String(buffer, len - 7, 7);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String appSign = getAppSign();
        if (appSign != null)
            appSign = Integer.toHexString(appSign.hashCode());
        // Passes for a system-uid build, or when the hex form of the signature string's hashCode
        // ends with those 7 characters; a null on either side fails the second test.
        return isSharedSystemUid() || (appSign != null && mspspsStr != null && appSign.endsWith(mspspsStr));
    }

    /**
     * 获取网络状态工具类
     */

    public static INetworkUtils getNetworkUtils() {
        // Returns the same cached binder, so IRemoteControl must be an INetworkUtils; the result
        // is null until the service connects.
        return connection.remoteControl;
    }

    public static IRemoteControl getRemoteControl() {
        return connection.remoteControl;
    }

    /**
     * The listener is stored in the public slot even when called back at once, so it fires again
     * on every later connection, and each call replaces the previous public listener.
     */
    public static void getRemoteControl(OnRemoteControlListener listener) {
        // 如果服务已连接就立即返回
        connection.listener2 = listener;
        IRemoteControl control = getRemoteControl();
        if (control != null) {
            listener.onConnected(control);
        } else {
            checkRemoteService();
        }
    }

    /**
     * A separate slot from the public one, so package-internal registration and public callers do
     * not overwrite each other.
     */
    static void setOnRemoteControlListener(OnRemoteControlListener listener) {
        connection.listener = listener;
    }

    static void checkRemoteService() {
        if (getRemoteControl() == null) {
            // BIND_AUTO_CREATE starts the service if needed; the cached binder is filled in
            // asynchronously by onServiceConnected.
            getApp().bindService(new Intent(getApp(), RemoteControlService.class), connection, Service.BIND_AUTO_CREATE);
        }
    }

    // ================================================================================================================

    private static GlobalWindow globalWindow;

    public static void showGlobalWindow2(@NonNull GlobalWindowControl control) {
        // Locking on the class keeps concurrent calls from creating two windows. Returns silently
        // when a window already exists, the Application is gone, or overlay permission is missing
        // on API 23+, so a later call can retry after permission is granted.
        synchronized (Config.class) {
            if (globalWindow != null) return;
            Context context = getApp();
            if (context == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(context)) {
                    return;
                }
            }
            globalWindow = new GlobalWindow(context, control);
            globalWindow.show();
        }
    }

    /**
     * Each of the following window helpers is a no-op until showGlobalWindow2 has created the
     * window.
     */
    static void updateGlobalWindowShowingState() {
        if (globalWindow != null) {
            globalWindow.getController().updateMenuVisibleState();
        }
    }

    static void setGlobalWindowVisible(boolean visible) {
        if (globalWindow != null) {
            globalWindow.setVisible(visible);
        }
    }

    static void expandGlobalWindow() {
        if (globalWindow != null) {
            globalWindow.expand();
        }
    }

    static void collapseGlobalWindow() {
        if (globalWindow != null) {
            globalWindow.collapse();
        }
    }

    static void updateGlobalWindow() {
        if (globalWindow != null) {
            globalWindow.updateState();
        }
    }

    // ================================================================================================================

    private static boolean MediaPlayerActivated = false;

    static boolean isMediaPlayerActivated() {
        return MediaPlayerActivated;
    }

    /**
     * The flag is stored first so the menu visibility refresh reads the new value.
     */
    static void notifyMediaPlayerActivated(boolean activated) {
        MediaPlayerActivated = activated;
        updateGlobalWindowShowingState();
    }

    // ================================================================================================================

    private static WeakReference<Activity> wActivity;

    /**
     * Any previously stored activity is finished before the new one is recorded, so at most one
     * main activity is tracked.
     */
    public static void setMainActivity(Activity activity) {
        finishMainActivity();
        wActivity = new WeakReference<>(activity);
    }

    public static void finishMainActivity() {
        if (wActivity != null) {
            Activity activity = wActivity.get();
            if (activity != null) {
                activity.finish();
            }
            wActivity = null;
        }
    }

    // ================================================================================================================

    private static boolean internalDesktopLiveButtonActivated;

    private static boolean externalDesktopLiveButtonActivated;

    public static boolean isInternalDesktopLiveButtonActivated() {
        return internalDesktopLiveButtonActivated;
    }

    public static boolean isExternalDesktopLiveButtonActivated() {
        return externalDesktopLiveButtonActivated;
    }

    /**
     * Only records the flag and logs which way it changed; nothing else is triggered here.
     */
    static void setInternalDesktopLiveButtonActivated(boolean internalDesktopLiveButtonActivated) {
        Config.internalDesktopLiveButtonActivated = internalDesktopLiveButtonActivated;
        if (internalDesktopLiveButtonActivated) {
            Log.i("ExternalControl.Config", "助手调用打开屏幕广播");
        } else {
            Log.i("ExternalControl.Config", "助手调用关闭屏幕广播");
        }
    }

    /**
     * Public counterpart for the external button; it likewise records and logs only, under the
     * same log tag.
     */
    public static void setExternalDesktopLiveButtonActivated(boolean externalDesktopLiveButtonActivated) {
        Config.externalDesktopLiveButtonActivated = externalDesktopLiveButtonActivated;
        if (externalDesktopLiveButtonActivated) {
            Log.i("ExternalControl.Config", "爱学派调用打开屏幕广播");
        } else {
            Log.i("ExternalControl.Config", "爱学派调用关闭屏幕广播");
        }
    }


    public static String SubjectName = null;
}
