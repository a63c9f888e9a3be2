/*
 * Makes a FrameLayout draggable by taking over a gesture once it moves far enough.
 * dispatchTouchEvent records the finger's start point and the view's or window's starting position
 * on each ACTION_DOWN. onInterceptTouchEvent takes the gesture from the children once it passes
 * the touch slop, and onTouchEvent turns each later move into a new position: the start position
 * plus the signed raw finger displacement. The download, origin, sign and dragging fields carry
 * that state across the calls of one gesture.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * FrameLayout that can be dragged. A drag starts once the finger moves past the touch slop (taps
 * still reach the children) and reports the position the view should take: inside an overlay
 * window the window's x/y (as its gravity counts them), otherwise its x/y in the parent. The
 * listener moves it.
 */
public class FloatFrameLayout extends FrameLayout {

    public interface OnUpdateViewPositionListener {
        void onUpdateViewPosition(View view, int x, int y);
    }

    public interface OnTouchOverListener {
        /**
         * A drag has ended; the arguments are the last raw screen coordinates of the finger.
         */
        void onTouchOver(int lastTouchX, int lastTouchY);
    }

    /**
     * Slop in pixels for this device; movement up to this on both axes still counts as a tap.
     */
    private final int touchSlop;
    private OnUpdateViewPositionListener positionListener;
    private OnTouchOverListener touchOverListener;
    private float downRawX, downRawY;
    private int originX, originY;
    /**
     * Either 1 or -1: the factor that turns finger displacement into a change of the window's x or
     * y.
     */
    private int signX, signY;
    private boolean dragging;

    public FloatFrameLayout(Context context) {
        this(context, null);
    }

    public FloatFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnUpdateViewPositionListener(OnUpdateViewPositionListener listener) {
        this.positionListener = listener;
    }

    public void setOnTouchOverListener(OnTouchOverListener listener) {
        this.touchOverListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dispatchTouchEvent sees every gesture's DOWN, whether a child or this view ends up
        // taking it, so the start state is captured here.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downRawX = ev.getRawX();
            downRawY = ev.getRawY();
            dragging = false;
            signX = signY = 1;
            // Only the root's WindowManager params of a system window type are moved as a window;
            // any other root means moving the view inside its parent.
            ViewGroup.LayoutParams rootParams = getRootView().getLayoutParams();
            if (rootParams instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) rootParams).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) rootParams;
                originX = lp.x;
                originY = lp.y;
                // Window x and y count from the edges the gravity names: from the right or the
                // bottom they grow against the finger.
                int gravity = Gravity.getAbsoluteGravity(lp.gravity, getLayoutDirection());
                // Example: with right gravity and lp.x 100, a finger moving 30 px right gives 100
                // - 30 = 70, a smaller gap to the right edge, so the window follows the finger.
                if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                    signX = -1;
                }
                if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                    signY = -1;
                }
            } else {
                // getX includes translation, so the origin is where the view currently appears in
                // its parent.
                originX = Math.round(getX());
                originY = Math.round(getY());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the children a CANCEL and routes the rest of the gesture to
        // onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && pastSlop(ev)) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming DOWN when no child took it keeps later moves coming here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // When this view took the gesture from DOWN, onInterceptTouchEvent is no longer
                // called, so the slop is checked here as well.
                if (!dragging && pastSlop(ev)) {
                    dragging = true;
                }
                if (dragging && positionListener != null) {
                    // Raw screen coordinates stay fixed while the view moves under the finger;
                    // e.g. origin 200 and a move of 15.6 px gives 200 + 16 = 216.
                    positionListener.onUpdateViewPosition(this,
                            originX + signX * Math.round(ev.getRawX() - downRawX),
                            originY + signY * Math.round(ev.getRawY() - downRawY));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A gesture that never passed the slop ends without a report.
                if (dragging) {
                    dragging = false;
                    if (touchOverListener != null) {
                        touchOverListener.onTouchOver(Math.round(ev.getRawX()), Math.round(ev.getRawY()));
                    }
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private boolean pastSlop(MotionEvent ev) {
        // Past the slop on either axis alone is enough.
        return Math.abs(ev.getRawX() - downRawX) > touchSlop || Math.abs(ev.getRawY() - downRawY) > touchSlop;
    }
}
