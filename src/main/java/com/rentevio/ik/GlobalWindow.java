/*
 * Builds and drives a floating toolbar window added through WindowManager, which switches between
 * an expanded strip of tool buttons anchored bottom-left and a collapsed logo-only form, and can
 * shrink to a 1x1 window when the menu is hidden. The constructor inflates the layout, prepares
 * one shared LayoutParams, routes each button click to the matching GlobalWindowControl callback
 * and registers itself with that controller. show and hide attach and detach the view, while
 * collapse, expand, setHideMenu, setVisible and dragging edit params and push them through
 * updateViewLayout, which only applies them while attached. updateState refreshes enablement,
 * labels and status text from Config.getRemoteControl() and the controller.
 */
package com.rentevio.ik;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevio.common.utils.Device;
import com.rentevio.common.widget.FloatFrameLayout;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

final class GlobalWindow {

    static final String TAG = "全局工具栏";

    /**
     * collapse is true in the logo-only form; showing is true only between a successful addView
     * and hide(); menuHide is true while setHideMenu has shrunk the window to 1x1.
     */
    private boolean collapse, showing, menuHide;
    /**
     * Real display width read once at construction; expand() resets params.x to this value every
     * time, discarding any dragged x.
     */
    private final int windowX;

    private final View view;
    private final ImageView logoView;
    private final View statusLayer;
    private final TextView statusView;
    private final TextView statusViewMini;
    private final View statusAnim;
    private final TextView broadcast;
    private final TextView miracast;
    private final TextView chuTi;
    private final TextView dianMing;
    private final TextView qiangDa;
    private final TextView jiangLi;
    private final TextView huaBi;
    private final TextView touPiao;
    private final TextView xiDeng;
    private final TextView suoPing;

    /**
     * Single LayoutParams instance mutated in place by every layout change and handed to addView
     * and updateViewLayout.
     */
    private final WindowManager.LayoutParams params;

    private final GlobalWindowControl controller;

    GlobalWindow(@NonNull Context context, @NonNull GlobalWindowControl controller) {
        this.controller = controller;
        // The controller gets this window reference before any view is looked up, so it can call
        // back into it later (for example through getController users or updateState triggers).
        this.controller.setWindow(this);

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.rentevio__view_global_window, null);
        ScreenAdapterTools.getInstance().loadView(view);

        Point size = Device.getDisplayRealSize(context);
        windowX = size.x;

        // 设置 WindowManager
        params = new WindowManager.LayoutParams();
        // Window type by API level: TYPE_TOAST below 23, TYPE_SYSTEM_ALERT for 23 to 25,
        // TYPE_APPLICATION_OVERLAY from 26, the only overlay type apps may use there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        }
        params.format = PixelFormat.RGBA_8888;
        params.alpha = 1;
        // Same gravity and position that expand() applies, so the first addView already shows the
        // expanded layout in place.
        params.gravity = Gravity.BOTTOM | Gravity.START;
        params.x = windowX;
        params.y = 0;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The two flags are distinct bits, so adding them equals OR-ing; not focusable lets key
        // input keep going to the windows underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE// 不可聚焦
                + WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;


        // 设置 View
        view.findViewById(R.id.collapse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
            }
        });
        logoView = view.findViewById(R.id.logo);
        // The logo toggles between the two forms by reading the collapse field, so it must stay in
        // sync with what collapse() and expand() last did.
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collapse) {
                    expand();
                } else {
                    collapse();
                }
            }
        });

        statusLayer = view.findViewById(R.id.statusLayer);
        statusAnim = view.findViewById(R.id.statusAnim);
        statusView = view.findViewById(R.id.statusView);

        broadcast = view.findViewById(R.id.broadcast);
        broadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onBroadcastClick(v);
            }
        });
        miracast = view.findViewById(R.id.miracast);
        miracast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onMiracastClick(v);
            }
        });
        chuTi = view.findViewById(R.id.chuTi);
        chuTi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onChuTiClick(v);
            }
        });
        dianMing = view.findViewById(R.id.dianMing);
        dianMing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onDianMingClick(v);
            }
        });
        qiangDa = view.findViewById(R.id.qiangDa);
        qiangDa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onQiangDaClick(v);
            }
        });
        jiangLi = view.findViewById(R.id.jiangLi);
        jiangLi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onJiangLiClick(v);
            }
        });
        huaBi = view.findViewById(R.id.huaBi);
        huaBi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onHuaBiClick(v);
            }
        });
        touPiao = view.findViewById(R.id.touPiao);
        touPiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onTouPiaoClick(v);
            }
        });
        xiDeng = view.findViewById(R.id.xiDeng);
        xiDeng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onXiDengClick(v);
            }
        });
        suoPing = view.findViewById(R.id.suoPing);
        suoPing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onSuoPingClick(v);
            }
        });

        statusViewMini = view.findViewById(R.id.statusViewMini);

        View floatingView = view.findViewById(R.id.floatingView);
        // Dragging only works when the floatingView is a FloatFrameLayout; its reported position
        // is copied into params and applied, so a drag survives until the next expand() or
        // collapse() resets y.
        if (floatingView != null && (floatingView instanceof FloatFrameLayout)) {
            FloatFrameLayout floatView = (FloatFrameLayout) floatingView;
            floatView.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdateViewPositionListener() {
                @Override
                public void onUpdateViewPosition(View view, int x, int y) {
                    params.x = x;
                    params.y = y;
                    updateViewLayout();
                }
            });
        }

        // collapse is still false here, so this always runs expand(), which sets child visibility
        // and params; its updateViewLayout does nothing yet because the window is not showing.
        if (collapse) {
            collapse();
        } else {
            expand();
        }
    }

    final GlobalWindowControl getController() {
        return controller;
    }

    /**
     * Adds the view at most once. showing becomes true only if WindowManager was obtained, and the
     * controller's menu-state task runs right away instead of waiting; updateState runs in either
     * case.
     */
    void show() {
        if (showing == false) {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.addView(view, params);
                showing = true;
                controller.updateMenuVisibleStateTask.run(); // 立即执行任务
            }
            updateState();
        }
    }

    /**
     * showing is cleared even without a WindowManager. menuHide and params are left untouched, so
     * a later show() re-adds the window with the same size and position.
     */
    void hide() {
        if (showing == true) {
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(view);
            }
            showing = false;
        }
    }


    /**
     * Invisible also means FLAG_NOT_TOUCHABLE, so touches pass through the window; when not
     * showing, the flags stay in params and take effect on the next addView.
     */
    void setVisible(boolean enable) {
        android.util.Log.e(TAG, "setVisible(" + enable + ")");
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            if (enable) {
                params.flags = params.flags & (~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                view.setVisibility(View.VISIBLE);
            } else {
                params.flags = params.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE ;
                view.setVisibility(View.INVISIBLE);
            }
            updateViewLayout();
        }
    }

    /**
     * Moves a single view vertically: y 0 when visible, otherwise the real display height, which
     * puts it below the visible area.
     */
    private static void setVisible(View v, boolean visible) {
        if (visible) {
            v.setY(0);
        } else {
            Point size = Device.getDisplayRealSize(v.getContext());
            v.setY(size.y);
        }
    }


    /**
     * Collapsed still counts as visible; only detaching or hiding the menu makes this false.
     */
    public boolean isMenuVisible(){
        return showing && !menuHide;
    }


    /**
     * 隐藏/显示菜单
     *
     * @param hide 是否隐藏菜单
     */
    final void setHideMenu(boolean hide) {
        // Ignored while detached, so menuHide can only change while the window is attached.
        if (showing == false) {
            android.util.Log.e(TAG, "未显示浮窗");
            return;
        }
        // Acts only on a real change, so onHide and onShow fire once per transition.
        if (menuHide != hide) {
            menuHide = hide;
            if (menuHide) {
                controller.onHide();
            } else {
                controller.onShow();
            }
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                if (hide) {
                    // The window is shrunk to 1x1 rather than removed, so it stays attached and
                    // showing remains true.
                    params.width = 1;
                    params.height = 1;
                    wm.updateViewLayout(view, params);
                } else {
                    // menuHide is already false here, so the guard in collapse() and expand()
                    // passes; they restore height, gravity and position, while width is reset here
                    // in both branches.
                    if (collapse) {
                        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        collapse();
                    } else {
                        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        expand();
                    }
                }
            }
        }
    }

    void collapse() {
        // Refuses while the menu is hidden, because changing params here would undo the 1x1 size
        // set by setHideMenu.
        if (menuHide) {
            android.util.Log.e(TAG, "菜单已隐藏，不可收缩菜单");
            return;
        }
        ViewGroup toolsLayray = view.findViewById(R.id.toolsLayer);
        // Making the tools layer background fully transparent leaves only the logo looking like a
        // button; expand() restores alpha 255.
        toolsLayray.getBackground().setAlpha(0);
        ViewGroup tools = (ViewGroup) view.findViewById(R.id.tools);
        // Every child of the tools group except the logo is removed from layout, so WRAP_CONTENT
        // shrinks the window to the logo.
        for (int i = 0, children = tools.getChildCount(); i < children; i++) {
            View child = tools.getChildAt(i);
            if (child != logoView) {
                child.setVisibility(View.GONE);
            }
        }
        view.findViewById(R.id.collapse).setVisibility(View.GONE);
        view.setEnabled(true);
        if (isLockScreenActivated()) {
            logoView.setImageResource(R.drawable.gw_tool_collapse_logo_lock);
        } else {
            logoView.setImageResource(R.drawable.gw_tool_collapse_logo_unlock);
        }
        // Preliminary mini-status visibility; updateState at the end recomputes it, also taking
        // the controller message into account.
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null && remoteControl.isScreenBroadcastActivated()) {
            statusViewMini.setVisibility(View.VISIBLE);
        } else {
            statusViewMini.setVisibility(View.INVISIBLE);
        }
        collapse = true;

        Context context = view.getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point size = Device.getDisplayRealSize(context);
            // With TOP gravity, y equal to the real display height pins the window at the bottom
            // edge, e.g. a 1920x1080 real size gives y = 1080; x keeps its current value, dragged
            // or windowX.
            params.gravity = Gravity.TOP | Gravity.START;
            params.y = size.y;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            updateViewLayout();
        }

        updateState();
    }

    void expand() {
        if (menuHide) {
            android.util.Log.e(TAG, "菜单已隐藏，不可展开菜单");
            return;
        }
        ViewGroup toolsLayray = view.findViewById(R.id.toolsLayer);
        toolsLayray.getBackground().setAlpha(255);
        ViewGroup tools = (ViewGroup) view.findViewById(R.id.tools);
        for (int i = 0, children = tools.getChildCount(); i < children; i++) {
            View child = tools.getChildAt(i);
            if (child != logoView) {
                child.setVisibility(View.VISIBLE);
            }
        }
        view.findViewById(R.id.collapse).setVisibility(View.VISIBLE);
        // updateState runs before the layout update, so enablement and labels are already set when
        // the expanded window is applied.
        view.setEnabled(false);
        logoView.setImageResource(R.drawable.gw_tool_expand_logo);
        statusViewMini.setVisibility(View.INVISIBLE);
        collapse = false;
        updateState();

        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            // Back to the initial anchor: bottom-left gravity, x = windowX, y = 0.
            params.gravity = Gravity.BOTTOM | Gravity.START;
            params.x = windowX;
            params.y = 0;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            updateViewLayout();
        }
    }

    /**
     * Shared by all layout changes; before show() or after hide(), changes stay in params only and
     * are used by the next addView.
     */
    private void updateViewLayout() {
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            if (showing) {
                wm.updateViewLayout(view, params);
            }
        }
    }

    private void setEnabled(boolean enable, View... views) {
        for (View v : views) {
            v.setEnabled(enable);
        }
    }

    /**
     * Lock state comes from the controller, not from the remote control, unlike the other button
     * states in updateState.
     */
    private boolean isLockScreenActivated() {
        return controller.isAxpLockScreenActivated();
    }

    /**
     * Without a remote control all ten buttons are disabled and default labels restored. With one,
     * in-class enables all ten, otherwise only broadcast, miracast, xiDeng and huaBi; the online
     * rule below can then disable more. Example: not in class, online, Config.CanShare false
     * leaves only miracast, xiDeng and huaBi enabled.
     */
    void updateState() {
        IRemoteControl remoteControl = Config.getRemoteControl();
        if (remoteControl != null) {
            if (controller.isInClass()) {
                android.util.Log.d(TAG, "上课状态，大屏链接状态");
                setEnabled(true, broadcast, miracast, xiDeng, huaBi, chuTi, dianMing, qiangDa, jiangLi, touPiao, suoPing);
            } else {
                android.util.Log.d(TAG, "非上课状态，大屏链接状态");
                setEnabled(true, broadcast, miracast, xiDeng, huaBi);
                setEnabled(false, chuTi, dianMing, qiangDa, jiangLi, touPiao, suoPing);
            }

            // Applied after the in-class rule so it overrides it, disabling these five buttons
            // even during class.
            if (remoteControl.isOnline() && (!remoteControl.isSupportStudentManage() || !Config.CanShare)) {
                // 在线且不支持学生管理或不可分享时，禁用广播，点名，抢答，奖励，投票
                setEnabled(false, broadcast, dianMing, qiangDa, jiangLi, touPiao);
            }

            if (remoteControl.isScreenBroadcastActivated()) {
                broadcast.setText(R.string.gw_broadcast_on);
                broadcast.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.zrt_icon_broadcast_pressed, 0, 0);
            } else {
                broadcast.setText(R.string.gw_broadcast_off);
                broadcast.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gw_tool_broadcast, 0, 0);
            }
            if (remoteControl.isScreenProjectionActive()) {
                miracast.setText(R.string.gw_pc);
                miracast.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gw_tool_pc, 0, 0);
            } else {
                miracast.setText(R.string.gw_pad);
                miracast.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gw_tool_pad, 0, 0);
            }
            if (remoteControl.isBlackScreen()) {
                xiDeng.setText(R.string.gw_xi_deng_on);
            } else {
                xiDeng.setText(R.string.gw_xi_deng_off);
            }
            // The logo icon is only swapped while collapsed, because expanded mode always uses the
            // expand logo set in expand().
            if (isLockScreenActivated()) {
                suoPing.setText(R.string.gw_suo_ping_on);
                suoPing.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gw_tool_unlock, 0, 0);
                if (collapse) {
                    logoView.setImageResource(R.drawable.gw_tool_collapse_logo_lock);
                }
            } else {
                suoPing.setText(R.string.gw_suo_ping_off);
                suoPing.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gw_tool_lock, 0, 0);
                if (collapse) {
                    logoView.setImageResource(R.drawable.gw_tool_collapse_logo_unlock);
                }
            }

            // Status text precedence: broadcasting text wins over the controller message, which
            // wins over the default greeting; the mini text stays empty unless one of the first
            // two applies.
            statusLayer.setVisibility(View.VISIBLE);
            statusView.setText("Hi~\n我是小智");
            statusViewMini.setText("");
            String message = controller.getAxpMessage();
            if (remoteControl.isScreenBroadcastActivated()) {
                statusView.setText("广播中...");
                statusViewMini.setText("广播中...");
            } else if (message != null) {
                statusView.setText(message);
                statusViewMini.setText(message);
            }
            // The loading indicator follows the controller directly on each refresh, independent
            // of which text was chosen.
            statusAnim.setVisibility(controller.isAxpLoading() ? View.VISIBLE : View.INVISIBLE);

            // The mini status shows only in the collapsed form and only when there is broadcasting
            // or a message to display.
            if (collapse && (remoteControl.isScreenBroadcastActivated() || message != null)) {
                statusViewMini.setVisibility(View.VISIBLE);
            } else {
                statusViewMini.setVisibility(View.INVISIBLE);
            }
        } else {
            // This branch leaves statusViewMini visibility and the logo icon as they were; only
            // enablement, status layer and labels are reset.
            setEnabled(false, broadcast, miracast, xiDeng, huaBi, chuTi, dianMing, qiangDa, jiangLi, touPiao, suoPing);
            statusLayer.setVisibility(View.GONE);
            statusView.setText("");
            statusViewMini.setText("");
            broadcast.setText(R.string.gw_broadcast_off);
            miracast.setText(R.string.gw_miracast);
            xiDeng.setText(R.string.gw_xi_deng_off);
            huaBi.setText(R.string.gw_hua_bi);
            chuTi.setText(R.string.gw_chu_ti);
            dianMing.setText(R.string.gw_dian_ming);
            qiangDa.setText(R.string.gw_qiang_da);
            jiangLi.setText(R.string.gw_jiang_li);
            touPiao.setText(R.string.gw_tou_piao);
            suoPing.setText(R.string.gw_suo_ping_on);
        }
    }
}
