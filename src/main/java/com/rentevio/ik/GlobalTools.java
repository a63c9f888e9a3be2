/*
 * Runs a draggable overlay toolbar whose buttons send commands to the current IRemoteControl and
 * whose visibility follows that controller's state. The constructor builds the window params and
 * the inflated view once; show() attaches them to the WindowManager and hide() detaches them, so
 * this object can be shown and hidden repeatedly. Drags reported by the FloatFrameLayout write
 * into the same params and relayout the window. The drawing window exists only between show() and
 * hide(), and updateState() and the brush click both use it, so they depend on show() having run
 * first.
 */
package com.rentevio.ik;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rentevio.common.utils.Device;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.PopupWindow;

/**
 * 全局工具视图
 */
final class GlobalTools implements FloatFrameLayout.OnUpdateViewPositionListener, View.OnClickListener {
    /**
     * Inflated once in the constructor and reused for every show/hide cycle.
     */
    private final View view;
    /**
     * Shared by show() for addView and by onUpdateViewPosition() for relayout, so a dragged
     * position carries over to the next show().
     */
    private final WindowManager.LayoutParams params;
    /**
     * Guards show() and hide() so the view is added or removed once per cycle.
     */
    private boolean showing;
    /**
     * A new DrawingWindow is created in each show() and set to null in hide().
     */
    private DrawingWindow drawings;
    private final View miracast, blackScreen, broadcast, random, race, test, screenshot, brush;

    /**
     * Read only in updateState(); the setter does not refresh the buttons, so call updateState()
     * afterwards for the change to take effect.
     */
    private boolean extraViewEnabled;

    /**
     * Like extraViewEnabled, this only takes effect on the next updateState().
     */
    private boolean forceShowBroadcast;

    GlobalTools() {
        final Context context = Config.getApp();
        params = new WindowManager.LayoutParams();
        Point size = Device.getDisplayRealSize(context);
        // Android O and later use TYPE_APPLICATION_OVERLAY because apps may no longer use
        // TYPE_SYSTEM_ALERT there; earlier releases use TYPE_SYSTEM_ALERT.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1;
        params.gravity = Gravity.START | Gravity.TOP;
        // Example: on a 1080x1920 display with a 100px menu button size, x = 1080 - 200 = 880 and
        // y = 640.
        params.x = size.x - context.getResources().getDimensionPixelSize(R.dimen.rentevio__menu_button_size) * 2;  // 初始位置
        params.y = size.y / 3;  // 初始位置
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_FOCUSABLE keeps key input going to the windows underneath, so the toolbar never
        // takes focus.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With a null parent the root layout params from the XML are ignored, and the window size
        // comes from params (WRAP_CONTENT).
        view = LayoutInflater.from(context).inflate(R.layout.rentevio__view_global_tools, null);
        miracast = view.findViewById(R.id.miracast);
        miracast.setOnClickListener(this);
        blackScreen = view.findViewById(R.id.blackScreen);
        blackScreen.setOnClickListener(this);
        brush = view.findViewById(R.id.brush);
        brush.setOnClickListener(this);
        broadcast = view.findViewById(R.id.broadcast);
        broadcast.setOnClickListener(this);
        random = view.findViewById(R.id.random);
        random.setOnClickListener(this);
        race = view.findViewById(R.id.race);
        race.setOnClickListener(this);
        test = view.findViewById(R.id.test);
        test.setOnClickListener(this);
        screenshot = view.findViewById(R.id.screenshot);
        screenshot.setOnClickListener(this);
        // 设置更新悬浮视图位置的监听器
        View floatingView = view.findViewById(R.id.floatingView);
        // The window moves only when the layout's floatingView is a FloatFrameLayout; otherwise it
        // stays at the initial position.
        if (floatingView != null && floatingView instanceof FloatFrameLayout) {
            ((FloatFrameLayout) floatingView).setOnUpdateViewPositionListener(this);
        }
    }

    void show() {
        if (!showing) {
            Context context = Config.getApp();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.addView(view, params);
            }
            showing = true;
            // Each show gets a fresh drawing window, which updateState() below then reads.
            drawings = new DrawingWindow(context);
            updateState();
        }
    }

    void setExtraViewEnabled(boolean enabled) {
        extraViewEnabled = enabled;
    }

    public void setForceShowBroadcast(boolean show) {
        forceShowBroadcast = show;
    }

    /**
     * 更新状态
     */
    void updateState() {
        // Later rules overwrite earlier ones. Example: projection off, CanShare true, student
        // management supported, black screen on, extraViewEnabled true, forceShowBroadcast true:
        // the five extra buttons turn visible, the black-screen rule hides them, and the last rule
        // shows broadcast again.
        if (showing) {
            final IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // 投屏
                if (remoteControl.isScreenProjectionActive()) {
                    miracast.setActivated(true);
                    // INVISIBLE, unlike GONE, keeps the buttons' space while drawing, so the
                    // toolbar does not change size under the finger.
                    if (drawings.isShowing()) {
                        miracast.setVisibility(View.INVISIBLE);
                        blackScreen.setVisibility(View.INVISIBLE);
                        brush.setVisibility(View.INVISIBLE);
                    } else {
                        miracast.setVisibility(View.VISIBLE);
                        blackScreen.setVisibility(View.VISIBLE);
                        brush.setVisibility(View.VISIBLE);
                    }
                    broadcast.setVisibility(View.GONE);
                    random.setVisibility(View.GONE);
                    race.setVisibility(View.GONE);
                    test.setVisibility(View.GONE);
                    screenshot.setVisibility(View.GONE);
                } else {
                    miracast.setActivated(false);
                    miracast.setVisibility(View.VISIBLE);
                    blackScreen.setVisibility(View.VISIBLE);
                    brush.setVisibility(View.GONE);
                    // Leaving projection also closes any open drawing window.
                    drawings.hide();    // 隐藏画笔
                    if (Config.CanShare && remoteControl.isSupportStudentManage()) {
                        broadcast.setVisibility(View.VISIBLE);
                        random.setVisibility(View.VISIBLE);
                        race.setVisibility(View.VISIBLE);
                        test.setVisibility(View.VISIBLE);
                        screenshot.setVisibility(View.VISIBLE);
                    } else {
                        broadcast.setVisibility(View.GONE);
                        random.setVisibility(View.GONE);
                        race.setVisibility(View.GONE);
                        test.setVisibility(View.GONE);
                        screenshot.setVisibility(View.GONE);
                    }
                }
                // 黑屏、抢答和随机点名开启时，不能进行屏幕广播
                blackScreen.setActivated(remoteControl.isBlackScreen());
                if (remoteControl.isBlackScreen() || remoteControl.isRaceActivated() || remoteControl.isRandomActivated()) {
                    broadcast.setVisibility(View.GONE);
                    random.setVisibility(View.GONE);
                    race.setVisibility(View.GONE);
                    test.setVisibility(View.GONE);
                    screenshot.setVisibility(View.GONE);
                }
                broadcast.setActivated(remoteControl.isScreenBroadcastActivated());
            }
            // This applies even when there is no remote control, hiding the five extra buttons
            // regardless of any other state.
            if (!extraViewEnabled) {
                broadcast.setVisibility(View.GONE);
                random.setVisibility(View.GONE);
                race.setVisibility(View.GONE);
                test.setVisibility(View.GONE);
                screenshot.setVisibility(View.GONE);
            }
            // Only the broadcast button is brought back. It overrides the black-screen, race,
            // random and extraViewEnabled rules but still requires CanShare and student-management
            // support.
            if (forceShowBroadcast && remoteControl != null
                            && Config.CanShare && remoteControl.isSupportStudentManage()) {
                broadcast.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onUpdateViewPosition(View v, int x, int y) {
        params.x = x;
        params.y = y;
        WindowManager wm = (WindowManager) Config.getApp().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.updateViewLayout(view, params);
        }
    }

    @Override
    public void onClick(View v) {
        // updateState() runs right away to hide the buttons during drawing, and again from the
        // dismiss listener to restore them when the drawing window closes.
        if (v == brush) {
            // 画笔
            drawings.show(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    updateState();
                }
            });
            updateState();
        } else if (v == miracast) {
            // 投屏
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                // Before projection is toggled off, the app's launch activity is brought to the
                // front. NEW_TASK is needed to start it from the application context, and
                // CLEAR_TOP drops any activities above it.
                if (remoteControl.isScreenProjectionActive()) {
                    Context context = v.getContext().getApplicationContext();
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                }
                // Apart from the brush branch, onClick does not call updateState(), so these
                // toggles do not refresh the buttons here.
                remoteControl.toggleScreenProjection();
            }
        } else if (v == blackScreen) {
            // 黑屏
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                remoteControl.toggleBlackScreen();
            }
        } else if (v == broadcast) {
            // 屏幕广播
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                remoteControl.toggleScreenBroadcast();
            }
        } else if (v == random) {
            // 随机
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                remoteControl.toggleRandom();
            }
        } else if (v == race) {
            // 抢答
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                remoteControl.toggleRace();
            }
        } else if (v == test) {
            // 测试（截屏选项1）
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                remoteControl.screenshot(1);
            }
        } else if (v == screenshot) {
            // 截屏并保存
            IRemoteControl remoteControl = Config.getRemoteControl();
            if (remoteControl != null) {
                remoteControl.screenshotAndSave();
            }
        }
    }

    /**
     * params is kept, so the next show() places the toolbar where it was last dragged.
     */
    void hide() {
        if (showing) {
            WindowManager wm = (WindowManager) Config.getApp().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(view);
            }
            showing = false;
            drawings.hide();
            drawings = null;
        }
    }
}
