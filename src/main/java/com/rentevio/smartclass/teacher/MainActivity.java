/*
 * Drives the teacher-side main screen. On creation it asks for any missing storage, audio and
 * camera permissions, then for the overlay permission. Only after both steps pass does it read the
 * launching intent's extras and show the global window; a denial at either step finishes the
 * activity. The nested ContentTask handler polls until Config has a remote control, registers
 * itself as its client state listener, and then swaps the content area between MainFragment when
 * online and DefaultFragment when offline. Resume and pause start and stop that polling and toggle
 * the foreground and extra-view flags on the remote control.
 */
package com.rentevio.smartclass.teacher;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.rentevio.common.widget.InterceptTouchEventRelativeLayout;
import com.rentevio.ik.BaseActivity;
import com.rentevio.ik.Config;
import com.rentevio.ik.IRemoteControl;
import com.rentevio.ik.MainFragment;
import com.rentevio.ik.OnClientStateListener;
import com.rentevio.ik.SettingsDialog;
import com.rentevio.ik.utils.ServerSearchDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zenlatec.net.NetworkHelper;
import com.orhanobut.logger.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements InterceptTouchEventRelativeLayout.OnInterceptTouchEventListener {
    public static final String EXTRA_KEEP_CONNECTION = "keep_connection";
    public static final String EXTRA_LIST_SERVERS = "list_servers";

    private static final int REQUEST_CODE_PERMISSION = 999;
    private static final int REQUEST_CODE_OVERLAY_PERMISSION = 998;
    /**
     * Holds only the permissions not yet granted; it is emptied as soon as they are copied into
     * the request array.
     */
    private final List<String> permissionList = new ArrayList<>(4);
    private boolean exitFlag;
    /**
     * Read from the launch intent in handleExtraInfo; when true, ContentTask finishes this
     * activity once the server comes online.
     */
    private boolean keepConnection;
    private ContentTask contentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.checkStudentService();

        setContentView(R.layout.activity_main);

        InterceptTouchEventRelativeLayout content = findViewById(R.id.content);
        // Lets onInterceptTouchEvent see every touch on the content layout before its child views
        // do.
        content.setOnInterceptTouchEvent(this);
        // Created here, but it only starts polling for the remote control from onPostResume.
        contentTask = new ContentTask(this);

        // 请求文件读写、录音和相机权限
        if (ContextCompat.checkSelfPermission(this, // 写文件
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this, // 录音
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }

        if (ContextCompat.checkSelfPermission(this, // 相机
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }

        // With anything missing, the overlay step waits for onRequestPermissionsResult to report
        // every permission granted; otherwise the flow goes straight to the overlay step.
        if (permissionList.size() > 0) {
            String[] permissions = new String[permissionList.size()];
            permissionList.toArray(permissions);
            permissionList.clear();
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSION); // 请求权限
        } else {
            requestOverlayPermission(); // 请求悬浮窗权限
        }

        Config.setMainActivity(this); // 记住主窗口实例
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored and the activity restarts with it, so the next instance runs
        // the whole permission flow again and handleExtraInfo reads the new extras.
        setIntent(intent);
        finish();
        startActivity(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The upgrade check runs only when the window regains focus while an upgrade request is
        // pending, and it is handed to BaseActivity's handleTaskInForeground.
        if (hasFocus && SettingsDialog.isRequestUpgrade()) {
            handleTaskInForeground(new Runnable() {
                @Override
                public void run() {
                    UpgradeFragment.checkUpdate(MainActivity.this);
                }
            });
        }
    }

    /**
     * Called from both places where overlay permission is settled. A missing extra counts as
     * false, so the server finder opens only when the caller asked to keep the connection and
     * there is no remote control or it is offline. The auto-upgrade check runs on its own,
     * whenever auto-upgrade is enabled and the network is connected.
     */
    private void handleExtraInfo(Intent data) {
        keepConnection = data.getBooleanExtra(EXTRA_KEEP_CONNECTION, false);
        if (keepConnection) {
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl == null || !remoteControl.isOnline()) {
                SettingsDialog.showServerFinder(this);
            }
        }

        if (SettingsDialog.autoUpgradeEnabled() && NetworkHelper.checkConnection(this)) {
            UpgradeFragment.checkUpdate(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // grantResults and permissions match by index. The loop stops at the first denial, so
            // only one toast is shown. Example: if audio and camera were both requested and
            // denied, they sit in that order in the array, and only the audio toast appears. A
            // denial the switch does not name still finishes the activity, just without a toast.
            // The overlay request is reached only when nothing was denied.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            Toast.makeText(this, R.string.toast_write_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            Toast.makeText(this, R.string.toast_audio_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                        case Manifest.permission.CAMERA:
                            Toast.makeText(this, R.string.toast_camera_permission_denied, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    finish();
                    return;
                }
            }

            requestOverlayPermission(); // 请求悬浮窗权限
        }
    }

    // 请求悬浮窗权限
    private void requestOverlayPermission() {
        // Below API 23 there is no runtime overlay permission to ask for, so that case goes
        // straight on to the extras and the global window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            //启动Activity让用户授权
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
        } else {
            handleExtraInfo(getIntent());
            Config.showGlobalWindow2(ExternalControlService.GWController);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION) {
            // The result code is ignored, and the permission is checked again instead. This is
            // needed because the settings screen gives no useful result of its own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                Toast.makeText(this, R.string.toast_alert_permission_denied, Toast.LENGTH_SHORT).show();
                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null) {
                    remoteControl.disconnect(); // 没有悬浮窗权限，断开与服务器的连接
                    Logger.i("禁用浮窗权限，断开连接");
                }
                finish();
            } else {
                handleExtraInfo(getIntent());
                Config.showGlobalWindow2(ExternalControlService.GWController);
            }
        }

        // Runs for every request code, including the overlay one. IntentIntegrator returns null
        // for request codes that are not its scan code, so only a finished QR scan with content
        // starts a connection.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            ServerSearchDialog.connectFromQRCode(this, result.getContents());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        exitFlag = false;
        return false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Starts the polling handled by ContentTask. In addition, returning to this screen ends
        // any active screen projection and tells the remote control to resume the PC screen.
        contentTask.onResume();

        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null && remoteControl.isScreenProjectionActive()) {
            Log.e(MainActivity.class.getSimpleName(), "结束投屏");
            remoteControl.closeMiracast();
            remoteControl.notifyResumePcScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause: the foreground flag and the extra view are switched on here and off
        // there, so both follow whether this activity is in front.
        ExternalControlService.GWController.notifyYKForeground(true);
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.setExtraViewEnabled(true);
            remoteControl.setForceShowBroadcast(false);// 去掉全员广播
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        contentTask.onPause();
        ExternalControlService.GWController.notifyYKForeground(false);
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.setExtraViewEnabled(false);
        }
    }

    /**
     * A Handler built on the main thread in onCreate. Message 1 polls for a remote control and
     * message 2 shows the default content. Because the activity is held only through a
     * SoftReference, every use checks it for null and for canUpdateUI.
     */
    private static class ContentTask extends Handler implements OnClientStateListener {
        /**
         * Stays false until the first offline call. That first call shows DefaultFragment at once;
         * later ones wait 800 ms, so an online call within that time cancels the switch and keeps
         * MainFragment showing.
         */
        private boolean prepared;
        /**
         * Recorded when the client comes online, so that offline disconnects the student service
         * only when online had connected it.
         */
        private boolean studentControlEnabled;
        private SoftReference<MainActivity> sActivity;

        ContentTask(MainActivity activity) {
            sActivity = new SoftReference<>(activity);
        }

        void onResume() {
            sendEmptyMessage(1);
        }

        void onPause() {
            // Only the polling message is removed; a pending delayed switch to the default content
            // (message 2) is left in the queue.
            removeMessages(1);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (1 == what) {
                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null) {
                    remoteControl.setOnClientStateListener(this);
                } else {
                    // Retries every 100 ms until Config returns a remote control. Once the
                    // listener is registered, no further message 1 is queued.
                    sendEmptyMessageDelayed(what, 100);
                }
            } else if (2 == what) {
                showDefaultContent();
            }
        }

        @Override
        public void online(IRemoteControl remoteControl) {
            // Steps run in order: init the system controller, connect or stop the student service
            // depending on server support, show MainFragment, and finally finish the activity if
            // keepConnection was requested.
            App.getApp().initSystemControler();
            this.studentControlEnabled = remoteControl.isSupportStudentManage();
            if (this.studentControlEnabled) {
                IStudentControl studentControl = App.getStudentControl();
                if (studentControl != null) {
                    studentControl.connect(remoteControl.getServerIp());
                }
            } else {
                IStudentControl studentControl = App.getStudentControl();
                if (studentControl != null) {
                    studentControl.disconnect();// 停掉学生服务
                    Logger.w("断开学生服务，MainActivity#001");
                }
            }
            showMainContent();// 显示主界面
            MainActivity activity = sActivity.get();
            if (activity != null && activity.keepConnection) {
                activity.finish(); // 如果需要持久保持与服务器的连接，查找到服务器后关掉本窗口
            }
        }

        @Override
        public void offline(IRemoteControl remoteControl) {
            App.getApp().uninitSystemControler();
            if (this.studentControlEnabled) {
                IStudentControl studentControl = App.getStudentControl();
                if (studentControl != null) {
                    studentControl.disconnect();// 断开学生服务
                    studentControl.setOnSToolStateListener(null);
                    Logger.w("断开学生服务，MainActivity#002");
                }
            }

            if (this.prepared) {
                showDefaultContentDelayed();
            } else {
                showDefaultContent();
                this.prepared = true;
            }
        }

        private void showMainContent() {
            // Cancels any delayed default-content switch first, so it cannot later replace the
            // main fragment. The tag lookup stops repeated online calls from recreating the
            // fragment, and the keep-screen-on flag is added only when a replace actually happens.
            removeMessages(2);
            MainActivity activity = sActivity.get();
            if (activity != null && activity.canUpdateUI()) {
                String tag = MainFragment.class.getName();
                FragmentManager manager = activity.getSupportFragmentManager();
                if (manager.findFragmentByTag(tag) == null) {
                    manager.beginTransaction().replace(R.id.content, new MainFragment(), tag).commit();
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }

        private void showDefaultContent() {
            // Also cancels a pending message 2, because this may be running as that message or
            // being called directly from offline. It clears keep-screen-on only when it really
            // swaps in DefaultFragment.
            removeMessages(2);
            MainActivity activity = sActivity.get();
            if (activity != null && activity.canUpdateUI()) {
                String tag = DefaultFragment.class.getName();
                FragmentManager manager = activity.getSupportFragmentManager();
                if (manager.findFragmentByTag(tag) == null) {
                    Fragment fragment = new DefaultFragment();
                    manager.beginTransaction().replace(R.id.content, fragment, tag).commit();
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }

        private void showDefaultContentDelayed() {
            sendEmptyMessageDelayed(2, 800);
        }
    }
}
