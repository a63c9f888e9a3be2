package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A popup added straight to the WindowManager, so it can also be a system (overlay) window. Its
 * background may carry an arrow pointing at the anchor; a touch outside it dismisses it.
 */
public class PopupWindow {

    public enum Arrow {
        /** An arrow on the right edge, pointing right (the popup sits left of its anchor). */
        RIGHT
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final Container container;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final int width;
    private final int height;
    private final int arrowSize;
    private Arrow arrow;
    private OnDismissListener onDismissListener;
    private boolean showing;

    public PopupWindow(View contentView, int width, int height) {
        this.context = contentView.getContext();
        this.width = width;
        this.height = height;
        this.arrowSize = Math.round(8 * context.getResources().getDisplayMetrics().density);
        container = new Container(context);
        container.addView(contentView, new FrameLayout.LayoutParams(
                width == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    public void setBackgroundResource(int resId) {
        container.background = resId == 0 ? null : ContextCompat.getDrawable(context, resId);
        container.updatePadding();
        container.invalidate();
    }

    public void setArrow(Arrow arrow) {
        this.arrow = arrow;
        container.updatePadding();
    }

    /**
     * Width in pixels the arrow adds to the popup; 0 without an arrow.
     */
    public int getArrowSize() {
        return arrow == null ? 0 : arrowSize;
    }

    /**
     * The popup no longer keeps the status bar hidden while it shows.
     */
    public void clearFullscreenFlag() {
        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Window type, e.g. TYPE_APPLICATION_OVERLAY to show above other apps.
     */
    public void setWindowType(int type) {
        params.type = type;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Like android.widget.PopupWindow: x and y are offsets from the window edges that gravity
     * names. The parent only supplies the window token.
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        params.gravity = gravity;
        params.x = x;
        params.y = y;
        show(parent);
    }

    /**
     * Places the popup's top-left corner at the anchor's top-left corner on screen moved by dx, dy.
     */
    public void showAtLocation(View anchor, int dx, int dy) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = location[0] + dx;
        params.y = location[1] + dy;
        show(anchor);
    }

    public void dismiss() {
        if (showing) {
            showing = false;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                try {
                    wm.removeViewImmediate(container);
                } catch (IllegalArgumentException e) {
                    // The window went away with its parent.
                }
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        }
    }

    private void show(View parent) {
        if (showing) {
            return;
        }
        params.width = width > 0 ? width + getArrowSize() : width;
        params.height = height;
        if (params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
            params.token = parent.getWindowToken();
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.addView(container, params);
            showing = true;
        }
    }

    /**
     * Draws the background behind the content and, with an arrow, the background's continuation
     * as a triangle in the padding the arrow takes.
     */
    private final class Container extends FrameLayout {
        private final Path arrowPath = new Path();
        private Drawable background;

        Container(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        /**
         * The background's own padding (e.g. a nine-patch's content area) plus the arrow.
         */
        void updatePadding() {
            Rect padding = new Rect();
            if (background != null) {
                background.getPadding(padding);
            }
            setPadding(padding.left, padding.top, padding.right + getArrowSize(), padding.bottom);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (background != null) {
                int right = getWidth() - getArrowSize();
                background.setBounds(0, 0, right, getHeight());
                background.draw(canvas);
                if (arrow == Arrow.RIGHT) {
                    float cy = getHeight() / 2f;
                    arrowPath.reset();
                    arrowPath.moveTo(right - 1, cy - arrowSize);
                    arrowPath.lineTo(getWidth(), cy);
                    arrowPath.lineTo(right - 1, cy + arrowSize);
                    arrowPath.close();
                    int save = canvas.save();
                    canvas.clipPath(arrowPath);
                    background.setBounds(0, 0, getWidth(), getHeight());
                    background.draw(canvas);
                    canvas.restoreToCount(save);
                }
            }
            super.onDraw(canvas);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }
    }
}
