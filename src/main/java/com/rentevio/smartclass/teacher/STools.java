/*
 * Shows a floating tool menu as an overlay window on top of other apps. The constructor builds the
 * window parameters and wires each button to a remote-control or student-control toggle, to the
 * drawing window or to the review screen. Expanding and collapsing animate the tools panel and
 * resize the overlay through setHeight(). Dragging moves the overlay through updatePosition(), and
 * releasing it snaps it to the nearer side after 300 ms. show() adds the window and registers for
 * projection broadcasts, hide() undoes both, and updateState() copies the current control states
 * onto the buttons while the menu is showing.
 */
package com.rentevio.smartclass.teacher;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.PopupWindow;
import com.rentevio.common.widget.ViewSizeWrapper;
import com.rentevio.ik.Config;
import com.rentevio.ik.DrawingWindow;
import com.rentevio.ik.IRemoteControl;

/**
 * Inflating with a null root is intended, because the inflated view becomes the root of its own
 * overlay window.
 */
@SuppressLint("InflateParams")
final class STools {

    private final View view;
    /**
     * Width of the collapsed menu in pixels: 56 dp scaled by density, e.g. 112 at density 2. It is
     * also the collapsed height, so the collapsed menu is square.
     */
    private final int width;
    /**
     * Expanded height, eight collapsed widths: 896 px at density 2.
     */
    private final int height;
    /**
     * Window parameters shared by show(), updatePosition() and setHeight(). Position and height
     * changes are written here first and reach the window manager only while showing.
     */
    private final WindowManager.LayoutParams params;

    private final ImageView origin;
    private final View tools;

    /**
     * Created on the first brush click and cleared when that drawing window is dismissed, so each
     * later click gets a new one.
     */
    private DrawingWindow drawings;

    private final ImageView brush;
    private final ImageView miracast;
    private final ImageView broadcast;
    private final ImageView test;
    private final ImageView race;
    private final ImageView random;
    private final ImageView lock;

    /**
     * The constructor reads this before anything assigns it, so a new menu always starts
     * collapsed.
     */
    private boolean expanded;
    /**
     * True between show() and hide(). Window-manager updates and updateState() check it.
     */
    private boolean showing;

    /**
     * Main-thread handler for the delayed snap to the screen edge.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    STools(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.width = Math.round(dm.density * 56);
        this.height = width * 8;
        this.params = new WindowManager.LayoutParams();
        // Android 8.0 and later take the application overlay type for such windows; older releases
        // use the system alert type. Both need the overlay permission.
        this.params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        this.params.format = PixelFormat.RGBA_8888;
        this.params.alpha = 1.f;
        this.params.gravity = Gravity.START | Gravity.TOP;
        this.params.x = 0;
        // Centres the expanded menu along the shorter screen side, e.g. (1080 - 896) / 2 = 92 on a
        // 1080 x 1920 display at density 2.
        this.params.y = (Math.min(dm.widthPixels, dm.heightPixels) - height) / 2;
        this.params.width = width;
        this.params.height = expanded ? height : width;
        // The overlay never takes focus, so key input keeps going to the app underneath.
        this.params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        this.view = LayoutInflater.from(context).inflate(R.layout.view_stools, null);
        this.tools = view.findViewById(R.id.tools);
        // The panel background is transparent while collapsed and fades in during expand(). Here
        // expanded is still false, so alpha is 0.
        this.tools.getBackground().setAlpha(expanded ? 255 : 0);
        this.origin = view.findViewById(R.id.origin);
        this.origin.setImageResource(expanded ? R.mipmap.ic_menu_origin_collapse : R.mipmap.ic_menu_origin);
        this.origin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        this.brush = view.findViewById(R.id.brush);
        this.brush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawings == null) {
                    drawings = new DrawingWindow(v.getContext());
                }
                // Tools are hidden while drawing. Dismissing the drawing window shows them again
                // and drops the reference, so the next click builds a fresh window.
                drawings.show(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        tools.setVisibility(View.VISIBLE);
                        drawings = null;
                    }
                });
                tools.setVisibility(View.INVISIBLE);
            }
        });
        this.miracast = view.findViewById(R.id.miracast);
        this.miracast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does not change the button's activated look. That follows the
                // projection broadcasts, which the receiver turns into updateState() calls.
                IRemoteControl remoteControl = Config.getRemoteControl();
                if (remoteControl != null) {
                    remoteControl.toggleScreenProjection();
                }
            }
        });
        this.broadcast = view.findViewById(R.id.broadcast);
        this.broadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each student button fetches the current student control and toggles one feature,
                // doing nothing when no control is available. Its activated look is refreshed by
                // updateState(), not by the click.
                IStudentControl control = App.getStudentControl();
                if (control != null) {
                    control.toggleDesktopLive();
                }
            }
        });
        this.test = view.findViewById(R.id.test);
        this.test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IStudentControl control = App.getStudentControl();
                if (control != null) {
                    control.toggleTest();
                }
            }
        });
        // This local shadows the view field, which is why the lookups below use this.view.
        View view = this.view.findViewById(R.id.fromGallery);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IStudentControl control = App.getStudentControl();
                if (control != null) {
                    control.gallery2QA();
                }
            }
        });
        this.race = this.view.findViewById(R.id.race);
        // Race and random roll call start hidden, yet their listeners and their activated states
        // in updateState() stay wired.
        this.race.setVisibility(View.GONE);
        this.race.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IStudentControl control = App.getStudentControl();
                if (control != null) {
                    control.toggleRace();
                }
            }
        });
        this.random = this.view.findViewById(R.id.random);
        this.random.setVisibility(View.GONE);
        this.random.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IStudentControl control = App.getStudentControl();
                if (control != null) {
                    control.toggleRandomRollCall();
                }
            }
        });
        this.lock = this.view.findViewById(R.id.lock);
        this.lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IStudentControl control = App.getStudentControl();
                if (control != null) {
                    control.toggleLockScreen();
                }
            }
        });
        View review = this.view.findViewById(R.id.review);
        review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, ReviewActivity.class);
                // NEW_TASK is needed because the context may not be an activity. SINGLE_TOP reuses
                // a review screen already on top instead of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
        });

        FloatFrameLayout floatingView = this.view.findViewById(R.id.floatingView);
        // Dragging reports new window coordinates, which move the overlay directly.
        floatingView.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdateViewPositionListener() {
            @Override
            public void onUpdateViewPosition(View v, int x, int y) {
                updatePosition(x, y);
            }
        });
        floatingView.setOnTouchOverListener(new FloatFrameLayout.OnTouchOverListener() {
            @Override
            public void onTouchOver(int lastTouchX, int lastTouchY) {
                // Once a touch ends, waits 300 ms and then snaps the menu to the nearer side.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        floatToEdge();
                    }
                }, 300);
            }
        });
    }

    /**
     * Stores the position even while hidden, so the next show() adds the window there. Updating
     * the layout of a window that isn't added would throw, so the update is skipped then.
     */
    private void updatePosition(int x, int y) {
        this.params.x = x;
        this.params.y = y;
        WindowManager windowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null && showing) {
            windowManager.updateViewLayout(view, params);
        }
    }

    /**
     * Same pattern as updatePosition(), for the window height only.
     */
    private void setHeight(int height) {
        this.params.height = height;
        WindowManager windowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null && showing) {
            windowManager.updateViewLayout(view, params);
        }
    }

    /**
     * 展开菜单
     */
    private void expand() {
        // The window grows to the full height at once, before the 150 ms panel animation starts,
        // so the growing panel is never clipped. The background alpha follows the animated
        // fraction, e.g. 0.5 gives round(127.5) = 128.
        if (!expanded) {
            this.expanded = true;
            final int from = params.height;
            final int to = this.height;
            ViewSizeWrapper wrapper = new ViewSizeWrapper(tools);
            ObjectAnimator anim = ObjectAnimator.ofInt(wrapper, "height", from, to);
            anim.setDuration(150);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    tools.getBackground().setAlpha(Math.round(animation.getAnimatedFraction() * 255));
                }
            });
            anim.start();
            setHeight(to);
            origin.setImageResource(R.mipmap.ic_menu_origin_collapse);
        }
    }

    /**
     * 收起菜单
     */
    private void collapse() {
        if (expanded) {
            this.expanded = false;
            final int from = params.height;
            // Animates the panel from the current height down to the collapsed square while fading
            // the background, e.g. fraction 0.5 gives 255 - 128 = 127.
            final int to = this.width;
            ViewSizeWrapper wrapper = new ViewSizeWrapper(tools);
            ObjectAnimator anim = ObjectAnimator.ofInt(wrapper, "height", from, to);
            anim.setDuration(150);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    tools.getBackground().setAlpha(255 - Math.round(animation.getAnimatedFraction() * 255));
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The window shrinks only after the animation, so the shrinking view stays
                    // visible while it runs; not if the menu was expanded again meanwhile.
                    if (!expanded) {
                        tools.getBackground().setAlpha(0);
                        setHeight(to);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled animation settles the same way as a finished one, so the window
                    // isn't left at the expanded height.
                    if (!expanded) {
                        tools.getBackground().setAlpha(0);
                        setHeight(to);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.start();
            origin.setImageResource(R.mipmap.ic_menu_origin);
        }
    }

    /**
     * 悬浮到屏幕最近的边
     */
    private void floatToEdge() {
        // Snaps horizontally only and keeps y. Left of the middle goes to x = 0, otherwise the
        // right edge. On a 1920 px wide screen with width 112, x = 1000 is not below 960, so x
        // becomes 1808.
        Resources res = view.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        final int w = dm.widthPixels;
        if (params.x < w / 2) {
            updatePosition(0, params.y);
        } else {
            updatePosition(w - width, params.y);
        }
    }

    void updateState() {
        if (showing) {
            IRemoteControl remoteControl = Config.getRemoteControl();
            // The brush is usable only while screen projection is active. When projection stops,
            // an open drawing window is hidden.
            miracast.setActivated(remoteControl != null && remoteControl.isScreenProjectionActive());
            brush.setEnabled(miracast.isActivated());

            if (!brush.isEnabled()) {
                if (drawings != null) {
                    drawings.hide();
                }
            }

            // With no student control, every student button shows as inactive.
            IStudentControl studentControl = App.getStudentControl();
            broadcast.setActivated(studentControl != null && studentControl.isDesktopLiveActivated());
            test.setActivated(studentControl != null && studentControl.isTestActivated());
            race.setActivated(studentControl != null && studentControl.isRaceActivated());
            random.setActivated(studentControl != null && studentControl.isRandomRollCallActivated());
            lock.setActivated(studentControl != null && studentControl.isLockScreenActivated());
        }
    }

    void show() {
        if (!showing) {
            Context context = view.getContext();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.addView(view, params);
            }
            // showing must be true before updateState() and floatToEdge() below, since both skip
            // their work otherwise.
            showing = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rentevio.ik.Miracast.opened");
            filter.addAction("com.rentevio.ik.Miracast.closed");
            // Projection open and close broadcasts refresh the button states. The receiver is
            // registered once per show and must be unregistered in hide(). Only this app's own
            // broadcasts reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            updateState();
            // Moves the stored position to the nearer edge before the user sees the menu there.
            floatToEdge();
        }
    }

    void hide() {
        if (showing) {
            Context context = view.getContext();
            // Undoes the single registration made in show(); the showing check keeps it from
            // running twice.
            context.unregisterReceiver(receiver);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.removeView(view);
            }
            showing = false;
        }
    }

    /**
     * Each projection open or close broadcast refreshes all button states, not only the cast
     * button.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateState();
        }
    };
}
