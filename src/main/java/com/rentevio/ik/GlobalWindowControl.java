/*
 * Keeps the classroom and foreground state that drives a floating global toolbar, and turns its
 * button clicks into calls on the remote control returned by Config.getRemoteControl(). Outside
 * callers report state changes through the notify methods. Each one stores a flag and then asks
 * the weakly held GlobalWindow to redraw, and the window reads the flags back through the getters.
 * Click handlers first check availability, showing a toast if the check fails, then toggle a
 * remote feature, refresh the window and often collapse it. Menu visibility is recomputed on the
 * main looper with a 500 ms debounce. Subclasses supply behaviour through onButtonClick, onShow
 * and onHide.
 */
package com.rentevio.ik;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.common.utils.Util;
import com.rentevio.common.widget.PopupWindow;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * setWindow must attach a window before notifications or clicks have any visible effect; until
 * then every window call silently does nothing.
 */
public abstract class GlobalWindowControl {

    private static final String TAG = "全局工具栏";

    /**
     * A weak reference, so this controller does not keep the window alive. Every window access
     * goes through getWindow and becomes a no-op once the reference is cleared or collected.
     */
    private WeakReference<GlobalWindow> wWindow;

    /**
     * These flags are only written by the notify methods and only read through the getters, which
     * the window consults during updateState.
     */
    private boolean inClass;
    private boolean axpForeground;
    private boolean axpLockScreen;
    private boolean axpLoadingAnim;
    private String axpMessage;
    private boolean ykForeground;

    private DrawingWindow drawings;

    /**
     * Passing null detaches the window, which is the same as a collected reference.
     */
    final void setWindow(GlobalWindow window) {
        if (window != null) {
            wWindow = new WeakReference<>(window);
        } else {
            wWindow = null;
        }
    }

    private GlobalWindow getWindow() {
        return wWindow != null ? wWindow.get() : null;
    }

    private void updateWindow() {
        final GlobalWindow window = getWindow();
        if (window != null) {
            window.updateState();
        }
    }

    final boolean isInClass() {
        return inClass;
    }

    public final boolean isAxpForeground() {
        return axpForeground;
    }

    /**
     * Also true while Config reports the media player as activated, even if the last
     * notifyYKForeground call passed false.
     */
    public final boolean isYKForeground() {
        return ykForeground || Config.isMediaPlayerActivated();
    }

    public final boolean isAxpLockScreenActivated() {
        return axpLockScreen;
    }

    public String getAxpMessage() {
        return axpMessage;
    }

    public boolean isAxpLoading() {
        return axpLoadingAnim;
    }

    // 更新遥控器的前台状态
    public final void notifyYKForeground(boolean foreground) {
        Log.d(TAG, "更新爱学派助手状态：foreground=" + foreground);
        ykForeground = foreground;
        updateWindow();
        updateMenuVisibleState();
    }

    // 更新爱学派课堂状态
    public final void notifyAxpInClass(boolean inClass) {
        Log.d(TAG, "更新爱学派状态：inClass=" + inClass);
        this.inClass = inClass;
        updateWindow();
    }

    // 更新爱学派前台状态
    public final void notifyAxpForeground(boolean foreground) {
        Log.d(TAG, "更新爱学派状态：foreground=" + foreground);
        axpForeground = foreground;
        updateWindow();
    }

    // 更新爱学派锁屏状态
    public final void notifyAxpLockScreenActivated(boolean activated) {
        Log.d(TAG, "更新爱学派状态；lockScreenActivated=" + activated);
        axpLockScreen = activated;
        updateWindow();
    }

    // 更新爱学派状态信息及加载动画
    public final void notifyAxpStatus(String message, boolean loadingAnim) {
        // Both branches store the same values and differ only in the order of the log lines.
        if (loadingAnim) {
            Log.d(TAG, "显示加载动画");
            Log.d(TAG, "更新爱学派状态；message=" + message);
        } else {
            Log.d(TAG, "更新爱学派状态；message=" + message);
            Log.d(TAG, "隐藏加载动画");
        }
        // The values are assigned before updateWindow so that the window reads the new message and
        // animation flag.
        axpLoadingAnim = loadingAnim;
        axpMessage = message;
        updateWindow();
    }

    private void collapse() {
        final GlobalWindow window = getWindow();
        if (window != null) {
            window.collapse();
        }
    }

    private void expand() {
        final GlobalWindow window = getWindow();
        if (window != null) {
            window.expand();
        }
    }

    /**
     * The toolbar is made visible again only while the remote control is online. If the connection
     * drops during a screenshot or a drawing session, the toolbar stays hidden.
     */
    private void showTools() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null && remoteControl.isOnline()) {
            final GlobalWindow window = getWindow();
            if (window != null) {
                window.setVisible(true);
            }
            return;
        }
        Log.e(TAG, "大屏未连接情况下，工具栏不显示");
    }

    private void hideTools() {
        final GlobalWindow window = getWindow();
        if (window != null) {
            window.setVisible(false);
        }
    }

    private void toastNotConnected(Context ctx) {
        Toast.makeText(ctx, "连接大屏后才能使用此功能哦", Toast.LENGTH_SHORT).show();
    }

    private void toastNotInClass(Context ctx) {
        Toast.makeText(ctx, "课堂中才能使用此功能哦", Toast.LENGTH_SHORT).show();
    }

    /**
     * Has a side effect: it shows the not-connected toast whenever it returns false, meaning there
     * is no remote control or it is offline.
     */
    private boolean isRemoteControlAvailable(Context ctx) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl == null || !remoteControl.isOnline()) {
            Log.d(TAG, "大屏交互服务不可用");
            toastNotConnected(ctx);
            return false;
        }
        return true;
    }

    /**
     * Decides in order. If student control is available, the result depends on Config.CanShare,
     * with a permission toast when sharing is off. Otherwise, if the control is online but lacks
     * student management, it shows the permission toast. In all other cases it shows the
     * not-in-class toast. For example, a control that is online and supports management but whose
     * student control is unavailable falls through to the not-in-class toast.
     */
    private boolean isStudentControlAvailable(Context ctx) {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null && remoteControl.isStudentControlAvailable()) {
            if (!Config.CanShare) {
                Log.e(TAG, "请在爱学派后台打开广播权限，否则不可与学生交互");
                Toast.makeText(ctx, "没有该操作权限", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        if (remoteControl != null && remoteControl.isOnline() && !remoteControl.isSupportStudentManage()) {
            Log.e(TAG, "服务端不支持学生端");
            Toast.makeText(ctx, "没有该操作权限", Toast.LENGTH_SHORT).show();
            return false;
        }
        Log.d(TAG, "学生交互服务不可用");
        toastNotInClass(ctx);
        return false;
    }

    /**
     * Default only logs. onSuoPingClick calls it on a background thread, so overrides must not
     * touch views directly.
     */
    protected void onButtonClick(int button) {
        Log.e(TAG, "按钮点击事件未处理，button=" + button);
    }

    /**
     * Returns early when MediaPlayerActivity.resumePlayer() reports true. Otherwise it relaunches
     * the app's launch activity. NEW_TASK is required because ctx may be a non-activity context,
     * and CLEAR_TASK drops the existing task stack. Nothing happens if the package has no launch
     * intent.
     */
    private void showMainPage(Context ctx) {
        if (MediaPlayerActivity.resumePlayer()) return;
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(i);
        }
    }

    /**
     * The remote control is fetched again after the check, so the null test guards against it
     * being removed in between.
     */
    final void onBroadcastClick(View view) {
        final Context ctx = view.getContext();
        if (isStudentControlAvailable(ctx)) {
            final IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // 开关广播
                remoteControl.toggleScreenBroadcast();
            }
            // 更新窗口状态
            updateWindow();
            // 收起窗口
            collapse();
        }
    }

    /**
     * When projection is active, the main page is brought forward before the toggle, so turning
     * projection off returns to the app. Unlike broadcast, the window is not collapsed.
     */
    final void onMiracastClick(View view) {
        final Context ctx = view.getContext();
        if (isRemoteControlAvailable(ctx)) {
            final IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // 如果正在显示投屏页面，则显示主界面
                if (remoteControl.isScreenProjectionActive()) {
                    showMainPage(ctx);
                }
                // 开关投屏
                remoteControl.toggleScreenProjection();
            }
            // 更新窗口状态
            updateWindow();
        }
    }

    final void onXiDengClick(View view) {
        final Context ctx = view.getContext();
        if (isRemoteControlAvailable(ctx)) {
            final IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // 开关熄灯
                remoteControl.toggleBlackScreen();
            }
            // 更新窗口状态
            updateWindow();
        }
    }

    /**
     * Takes one of two paths. During projection it opens a DrawingWindow, and on dismiss it clears
     * the field and tries to show the toolbar again. Otherwise it opens the brush only if the
     * brush is closed, raising the main page when the remote-control app is not in the foreground.
     * collapse runs on every path, even when there is no remote control.
     */
    final void onHuaBiClick(final View view) {
        final IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null && remoteControl.isScreenProjectionActive()) {
            drawings = new DrawingWindow(view.getContext());
            drawings.show(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    drawings = null;
                    showTools();
                }
            });
        } else
            // 开关画笔
            if (remoteControl != null && !remoteControl.isBrushOpened()) {
                remoteControl.toggleBrush();
                // 如果遥控器不在前台，则启动它
                if (!isYKForeground()) {
                    showMainPage(view.getContext());
                }
            }
        // 收起窗口
        collapse();
    }

    /**
     * When online and not projecting, the control saves the screenshot itself. When offline or
     * projecting, a listener hides the toolbar so it stays out of the capture, shows it again
     * afterwards and saves the file. With no remote control nothing happens.
     */
    final void onJiePingClick(final View view) {
        final IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            // 如果连接到大屏，并且没有投屏
            if (remoteControl.isOnline() && !remoteControl.isScreenProjectionActive()) {
                remoteControl.screenshotAndSave();
                return;
            }
            // 截屏，并进行回调处理
            remoteControl.screenshot(new OnScreenshotListener() {
                @Override
                public void onScreenshotStart() {
                    hideTools();
                }

                @Override
                public void onScreenshotResult(File file) {
                    showTools();
                    if (file != null && file.isFile()) {
                        Context ctx = view.getContext();
                        // 按科目保存截图到指定目录
                        String subjectName = Config.SubjectName;
                        // With no subject, the image is copied into the app files Pictures folder
                        // under a name built by Util.addDateTime(null) plus ".jpg", and the source
                        // is kept. With a subject, the image is copied under its own name into a
                        // per-subject folder on external storage. The source is deleted only after
                        // a successful copy and is media-scanned in place if the copy fails.
                        if (TextUtils.isEmpty(subjectName)) {// 保存到默认目录
                            File dir = new File(Config.getAppFilesDir(), "Pictures");
                            File dest = new File(dir, Util.addDateTime(null) + ".jpg");
                            if (FileUtil.copyFileTo(file, dest)) {
                                FileUtil.fileScan(ctx, dest);
                                Log.i(TAG, "保存截图成功：" + dest.getAbsolutePath());
                            } else {
                                Log.i(TAG, "保存截图失败：" + dest.getAbsolutePath());
                            }
                        } else {// 保存到爱学派文件夹，并删除原文件
                            File dir = new File(Environment.getExternalStorageDirectory(),
                                    "爱学派/爱学派相册/" + subjectName);
                            File dest = new File(dir, file.getName());
                            if (FileUtil.copyFileTo(file, dest)) {
                                file.delete();
                                FileUtil.fileScan(ctx, dest);
                                Log.i(TAG, "保存爱学派截图成功：" + dest.getAbsolutePath());
                            } else {
                                // 扫描该文件
                                FileUtil.fileScan(ctx, file);
                                Log.i(TAG, "保存爱学派截图失败：" + dest.getAbsolutePath());
                            }
                        }
                        // Shown for both branches and even after a failed copy, and it names the
                        // source file rather than dest.
                        Toast.makeText(ctx, "截图另存为：" + file.getName(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Like the projection and black-screen handlers, this leaves the window expanded.
     */
    final void onChuTiClick(View view) {
        final Context ctx = view.getContext();
        if (isRemoteControlAvailable(ctx)) {
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // 测试截屏
                remoteControl.screenshotTest();
            }
            // 更新窗口状态
            updateWindow();
        }
    }

    /**
     * The same sequence appears in the random, race, reward and vote handlers. Projection is
     * stopped first, the main page is raised if the remote-control app is not in the foreground,
     * and then the feature is opened, followed by a refresh and a collapse.
     */
    final void onDianMingClick(View view) {
        final Context ctx = view.getContext();
        if (isStudentControlAvailable(ctx)) {
            final IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // 如果正在投屏，则取消投屏状态
                if (remoteControl.isScreenProjectionActive()) {
                    remoteControl.toggleScreenProjection();
                }
                // 如果遥控器不在前台，则启动它
                if (!isYKForeground()) {
                    showMainPage(ctx);
                }
                // 具体实现由平台相关其他代码实现
                remoteControl.openRandom();
            }
            updateWindow();
            collapse();
        }
    }

    final void onQiangDaClick(View view) {
        final Context ctx = view.getContext();
        if (isStudentControlAvailable(ctx)) {
            final IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // 如果正在投屏，则取消投屏状态
                if (remoteControl.isScreenProjectionActive()) {
                    remoteControl.toggleScreenProjection();
                }
                // 如果遥控器不在前台，则启动它
                if (!isYKForeground()) {
                    showMainPage(ctx);
                }
                // 具体实现由平台相关其他代码实现
                remoteControl.openRace();
            }
            updateWindow();
            collapse();
        }
    }

    final void onJiangLiClick(View view) {
        final Context ctx = view.getContext();
        if (isStudentControlAvailable(ctx)) {
            final IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // 如果正在投屏，则取消投屏状态
                if (remoteControl.isScreenProjectionActive()) {
                    remoteControl.toggleScreenProjection();
                }
                // 如果遥控器不在前台，则启动它
                if (!isYKForeground()) {
                    showMainPage(ctx);
                }
                // 如果奖励未开启，则开启奖励
                if (!remoteControl.isRewardActivated()) {
                    // 具体实现由平台相关其他代码实现
                    remoteControl.toggleReward();
                }
            }
            updateWindow();
            collapse();
        }
    }

    final void onTouPiaoClick(View view) {
        final Context ctx = view.getContext();
        if (isStudentControlAvailable(ctx)) {
            final IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // 如果正在投屏，则取消投屏状态
                if (remoteControl.isScreenProjectionActive()) {
                    remoteControl.toggleScreenProjection();
                }
                // 如果遥控器不在前台，则启动它
                if (!isYKForeground()) {
                    showMainPage(ctx);
                }
                // 具体实现由平台相关其他代码实现
                remoteControl.openVote();
            }
            updateWindow();
            collapse();
        }
    }

    /**
     * Prevents a second click from starting another thread while one is still running
     * onButtonClick. It is set before the thread starts and cleared after the callback returns.
     */
    private boolean isRequestLock;

    final void onSuoPingClick(View view) {
        if (!isRequestLock) {
            isRequestLock = true;
            new Thread() {
                @Override
                public void run() {
                    onButtonClick(BUTTON_SUO_PING);
                    isRequestLock = false;
                }
            }.start();
        }
    }

    /**
     * Codes passed to onButtonClick so that subclasses can tell the buttons apart.
     */
    private static final int BUTTON_CHU_TI = 1;//出题
    private static final int BUTTON_DIAN_MING = 2;//点名
    private static final int BUTTON_QIANG_DA = 3;//抢答
    private static final int BUTTON_JIANG_LI = 4;//奖励
    private static final int BUTTON_TOU_PIAO = 5;//投票
    private static final int BUTTON_SUO_PING = 6;//锁屏

    /**
     * Bound to the main looper, so the visibility task runs on the UI thread whichever thread
     * calls updateMenuVisibleState.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Hook for subclasses; the default only logs.
     */
    protected void onShow() {
        Log.e(TAG, "显示全局菜单");
    }

    protected void onHide() {
        Log.e(TAG, "隐藏全局菜单");
    }

    /**
     * Debounce. Any pending run is cancelled and the task is posted again, so three calls 200 ms
     * apart produce one run, 500 ms after the last call.
     */
    final void updateMenuVisibleState() {
        uiHandler.removeCallbacks(updateMenuVisibleStateTask);
        uiHandler.postDelayed(updateMenuVisibleStateTask, 500);
    }

    public final boolean isMenuShowing() {
        GlobalWindow window = getWindow();
        return window != null && window.isMenuVisible();
    }

    final Runnable updateMenuVisibleStateTask = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "更新全局菜单可见状态");

            IRemoteControl remoteControl = Config.getRemoteControl();
            // The menu is hidden unless the control is online and isYKForeground holds. For
            // example, online with the remote-control app in the background and no media player
            // gives setHideMenu(true).
            boolean visible =
                    remoteControl != null &&
                            remoteControl.isOnline() &&
                            isYKForeground();

            GlobalWindow window = getWindow();
            if (window != null) {
                window.setHideMenu(!visible);
            }
        }
    };

    /**
     * 切换到电脑画面。
     */
    public final void changeToPcScreen(Context context) {
        // When connected, this raises the main page or resumes the media player, then refreshes
        // the window. When not connected, isRemoteControlAvailable shows the toast instead.
        if (isRemoteControlAvailable(context)) {
            final IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                showMainPage(context);
            }
            updateWindow();
        }
    }
}
