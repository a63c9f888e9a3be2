/*
 * Turns touches on a TextureView into pan and zoom of its transform and into tap, mouse-drag,
 * scroll, page and eraser callbacks. onTouchEvent first classifies each event: a stylus pointer,
 * extra pointers, a drag past the touch slop as a mouse drag, three or more pointers or a forced
 * eraser as an eraser. It then passes the same event to GestureDetector, ScaleGestureDetector and
 * RotateGestureDetector, whose callbacks arrive in gestureListenr and the scale and rotate methods
 * here. All of them share the matrix field, which mirrors the view's transform, and points sent to
 * listeners are mapped back through its inverse into surface coordinates. Scale and rotate
 * listeners set from outside take effect only at the next ACTION_DOWN.
 */
package com.rentevio.ik.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.TextureView;
import android.view.ViewConfiguration;

import com.rentevio.common.multitouch.RotateGestureDetector;
import com.rentevio.common.multitouch.RotateGestureDetector.OnRotateGestureListener;

/**
 * 放大镜效果的Surface View，支持手势（Single touch+Multi touch）放大缩小和拖动
 */
@SuppressLint("ClickableViewAccessibility")
public class GestureTextureView extends TextureView implements OnScaleGestureListener, OnRotateGestureListener {

    /**
     * 触摸监听器
     */
    public interface OnGestureListener {

        /**
         * 长按事件
         *
         * @param rawX     原始X坐标
         * @param rawY     原始Y坐标
         * @param surfaceX 缩放变换后的X坐标
         * @param surfaceY 缩放变换后的Y坐标
         */
        void onLongPress(float rawX, float rawY, float surfaceX, float surfaceY);

        /**
         * 双击事件
         *
         * @param rawX     原始X坐标
         * @param rawY     原始Y坐标
         * @param surfaceX 缩放变换后的X坐标
         * @param surfaceY 缩放变换后的Y坐标
         */
        void onDoubleClick(float rawX, float rawY, float surfaceX, float surfaceY);

        /**
         * 单击事件
         *
         * @param rawX     原始X坐标
         * @param rawY     原始Y坐标
         * @param surfaceX 缩放变换后的X坐标
         * @param surfaceY 缩放变换后的Y坐标
         */
        void onClick(float rawX, float rawY, float surfaceX, float surfaceY);

        /**
         * 鼠标事件按下
         *
         * @param rawX     原始X坐标
         * @param rawY     原始Y坐标
         * @param surfaceX 缩放变换后的X坐标
         * @param surfaceY 缩放变换后的Y坐标
         */
        void onMouseDown(float rawX, float rawY, float surfaceX, float surfaceY);

        /**
         * 鼠标事件移动
         *
         * @param rawX     原始X坐标
         * @param rawY     原始Y坐标
         * @param surfaceX 缩放变换后的X坐标
         * @param surfaceY 缩放变换后的Y坐标
         */
        void onMouseMove(float rawX, float rawY, float surfaceX, float surfaceY);

        /**
         * 鼠标事件抬起
         *
         * @param rawX     原始X坐标
         * @param rawY     原始Y坐标
         * @param surfaceX 缩放变换后的X坐标
         * @param surfaceY 缩放变换后的Y坐标
         */
        void onMouseUp(float rawX, float rawY, float surfaceX, float surfaceY);

        /**
         * 鼠标事件取消
         */
        void onMouseEventCancel();

        /**
         * 滚动事件的距离
         *
         * @param dx 横向的距离
         * @param dy 纵向的距离
         */
        void onScroll(float dx, float dy);

        /**
         * Called from onFling for a leftward swipe along the dominant horizontal axis, or an
         * upward swipe along the vertical axis.
         */
        void onPageDown();

        /**
         * Called from onFling for a rightward or a downward swipe.
         */
        void onPageUp();

    }

    /**
     * 橡皮擦事件监听
     */
    public interface OnEraserListener {

        /**
         * 橡皮擦模式开始
         *
         * @param rawX     原始X坐标
         * @param rawY     原始Y坐标
         * @param surfaceX 缩放变换后的X坐标
         * @param surfaceY 缩放变换后的Y坐标
         * @param r        橡皮擦大小
         */
        void onEraserModeBegin(float rawX, float rawY, float surfaceX, float surfaceY, float r);

        /**
         * 橡皮擦移动
         *
         * @param rawX     原始X坐标
         * @param rawY     原始Y坐标
         * @param surfaceX 缩放变换后的X坐标
         * @param surfaceY 缩放变换后的Y坐标
         */
        void onEraserMove(float rawX, float rawY, float surfaceX, float surfaceY);

        /**
         * 橡皮擦模式结束
         *
         * @param rawX     原始X坐标
         * @param rawY     原始Y坐标
         * @param surfaceX 缩放变换后的X坐标
         * @param surfaceY 缩放变换后的Y坐标
         */
        void onEraserModeEnd(float rawX, float rawY, float surfaceX, float surfaceY);

        /**
         * 是否强制橡皮擦模式：为true时单指手势即为橡皮擦
         */
        boolean isForceEraser();

    }

    /**
     * Polled through isForceEraser at every ACTION_DOWN and in onFling.
     */
    private OnEraserListener eraserListener;

    public void setOnEraserListener(OnEraserListener eraserListener) {
        this.eraserListener = eraserListener;
    }

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private RotateGestureDetector rotateGestureDetector;
    private OnGestureListener gestureListener;
    /**
     * When true, a one-pointer drag past the slop becomes mouse down, move and up; when false, a
     * one-pointer scroll pans the view instead.
     */
    private boolean mouseEventEnabled;
    /**
     * Raw slop in pixels; both checks multiply it by the current zoom first.
     */
    private float touchSlop;
    /**
     * Clamp range for the built-in zoom in onScale; an outside scale listener is not held to it.
     */
    private static final float MIN_SCALE = 1;
    private static final float MAX_SCALE = 2;
    /**
     * Copy of the view's transform; refreshed by getTransform at each ACTION_DOWN and by
     * setTransform, and used to map points back to the surface.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Surface point under the pinch focus when the scale began.
     */
    private float pivotX;
    private float pivotY;
    /**
     * Last reported position of the tracked pointer, in view coordinates.
     */
    private float pointerX;
    private float pointerY;
    /**
     * Id of the first pointer of the gesture; only this pointer drives mouse events.
     */
    private int pointerId;
    /**
     * True between onMouseDown and the matching mouse up or cancel.
     */
    private boolean mouseEventBegin;
    private boolean scrollEventBegin;
    /**
     * Set by any second pointer and cleared only at the next ACTION_DOWN, so lifting back to one
     * finger does not restart mouse events.
     */
    private boolean multipointMode;
    private boolean scaleEnabled;
    /**
     * Set when any pointer is a stylus and cleared on up or cancel; blocks scale, rotate and
     * performClick.
     */
    private boolean stylusMode;
    private boolean eraserMode;
    /**
     * Listeners active for the current gesture, copied from the pending fields at ACTION_DOWN.
     */
    private OnScaleGestureListener scaleGestureListener;
    private OnRotateGestureListener rotateGestureListener;

    // 监听器在下一次按下时生效
    public void setOnScaleGestureListener(OnScaleGestureListener scaleGestureListener) {
        this.tempScaleGestureListener = scaleGestureListener;
    }

    /**
     * Without a rotate listener, onRotateBegin and onRotate return false.
     */
    public void setOnRotateGestureListener(OnRotateGestureListener rotateGestureListener) {
        this.tempRotateGestureListener = rotateGestureListener;
    }

    private OnScaleGestureListener tempScaleGestureListener;

    private OnRotateGestureListener tempRotateGestureListener;

    public GestureTextureView(Context c) {
        super(c);
        init(c);
    }

    public GestureTextureView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    public GestureTextureView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        init(c);
    }

    public void setOnGestureListener(OnGestureListener l) {
        this.gestureListener = l;
    }

    public void setMouseEventEnabled(boolean mouseEventEnabled) {
        this.mouseEventEnabled = mouseEventEnabled;
    }

    public boolean isMouseEventEnabled() {
        return mouseEventEnabled;
    }

    private void init(Context c) {
        ViewConfiguration cfg = ViewConfiguration.get(c);
        touchSlop = cfg.getScaledTouchSlop();
        gestureDetector = new GestureDetector(c, gestureListenr);
        scaleGestureDetector = new ScaleGestureDetector(c, this);
        // Quick scale is off so a double tap followed by a drag is not read as a zoom, leaving
        // double taps to GestureDetector.
        scaleGestureDetector.setQuickScaleEnabled(false);
        rotateGestureDetector = new RotateGestureDetector(c, this);
    }

    /**
     * Set when a mouse drag starts, reset at ACTION_DOWN; onFling reads it to suppress page turns.
     */
    private boolean mouseEventTriggered = false;

    public boolean isMouseEventTriggered() {
        return mouseEventTriggered;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        // Scans every pointer; once found, stylus mode lasts until the gesture ends.
        for (int i = 0; i < pointerCount; i++) {
            // 判断是否为手写笔模式
            if (event.getToolType(i) == MotionEvent.TOOL_TYPE_STYLUS) {
                stylusMode = true;
                break;
            }
        }
        // 区分 MouseEvent、ScrollEvent、MultipointEvent
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerX = event.getX();
                pointerY = event.getY();
                pointerId = event.getPointerId(0);

                multipointMode = false;

                mouseEventBegin = false;

                scrollEventBegin = false;

                mouseEventTriggered = false;

                scaleGestureListener = tempScaleGestureListener;
                rotateGestureListener = tempRotateGestureListener;

                // Pulls the view's current transform so mapping and clamping start from what is on
                // screen.
                getTransform(matrix);

                // A forced eraser (the toolbar's eraser button) turns a one-finger gesture into an
                // eraser gesture from its first touch.
                if (eraserListener != null && eraserListener.isForceEraser()) {
                    eraserMode = true;
                    // Width and height of zero make onEraserModeBegin report the minimum radius.
                    onEraserModeBegin(pointerX, pointerY, 0, 0);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                multipointMode = true;

                // Fires on the third pointer; two pointers stay a scroll or pinch.
                if (!eraserMode && event.getPointerCount() > 2) {
                    eraserMode = true;

                    // 取消单击事件和鼠标事件
                    if (mouseEventBegin) {
                        // 多点模式，cancel
                        onMouseUp(pointerX, pointerY);
                        onMouseEventCancel();
                    }
                    mouseEventBegin = false;

                    RectF r = new RectF();
                    getEraserRect(event, r);
                    // Radius comes from the bounding box of all pointers, reported at their
                    // centroid.
                    onEraserModeBegin(getEraserFocusX(event), getEraserFocusY(event), r.width(), r.height());
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                // 橡皮擦移动模式优先
                if (eraserMode) {
                    // The eraser follows the centroid of all pointers, not the tracked one.
                    onEraserMove(getEraserFocusX(event), getEraserFocusY(event));
                    break;
                }

                final int index = event.findPointerIndex(pointerId);
                // The tracked pointer may already have lifted; then this move is ignored.
                if (index == -1) {
                    break;
                }

                float x = event.getX(index);
                float y = event.getY(index);
                if (mouseEventBegin) {
                    if (multipointMode) {
                        // 多点模式，cancel
                        onMouseUp(pointerX, pointerY);
                        onMouseEventCancel();
                        mouseEventBegin = false;
                    } else {
                        pointerX = x;
                        pointerY = y;
                        onMouseMove(pointerX, pointerY);
                    }
                } else if (!multipointMode && mouseEventEnabled) {
                    // 鼠标事件和滚屏事件
                    float touchSlop = this.touchSlop * getSurfaceScale();
                    // 移动的距离是否足够大
                    if (Math.abs(pointerX - x) > touchSlop || Math.abs(pointerY - y) > touchSlop) {
                        mouseEventBegin = true;
                        // Reported at the starting point, before pointerX and pointerY move to the
                        // current one.
                        onMouseDown(pointerX, pointerY);
                        pointerX = x;
                        pointerY = y;
                        mouseEventTriggered = true;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mouseEventBegin) {
                    // 鼠标事件：必须笔在范围内才抬起
                    int up_idx = event.findPointerIndex(pointerId);
                    // If the tracked pointer is not in this event, the last known position is
                    // used.
                    if (up_idx != -1) {
                        pointerX = event.getX(up_idx);
                        pointerY = event.getY(up_idx);
                    }
                    onMouseUp(pointerX, pointerY);
                }

                // 设置橡皮擦抬起事件
                if (eraserMode) {
                    eraserMode = false;
                    // Reported at the centroid of the pointers in the final event.
                    onEraserModeEnd(getEraserFocusX(event), getEraserFocusY(event));
                }

                stylusMode = false;
                break;
        }

        // All three detectors see every event, even during mouse or eraser gestures; those are
        // gated inside the callbacks.
        gestureDetector.onTouchEvent(event);
        scaleGestureDetector.onTouchEvent(event);
        rotateGestureDetector.onTouchEvent(event);
        // Always consumes, so the whole gesture keeps arriving here.
        return true;
    }

    public void setScaleEnabled(boolean enable) {
        scaleEnabled = enable;
    }

    /**
     * 重置缩放和移动的变换
     */
    public void resetTransform() {
        matrix.reset();
        setTransform(matrix);
    }

    @Override
    public void setTransform(Matrix transform) {
        super.setTransform(transform);
        // Keeps matrix equal to what was applied; resetTransform passes matrix itself, which is
        // harmless.
        matrix.set(transform);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Reapplies the stored transform on each invalidate.
        setTransform(matrix);
    }

    /**
     * Static, so shared by all instances and overwritten by each call; callers must read the
     * result before mapping again.
     */
    private static final float[] srcPoint = new float[2];
    private static final float[] dstPoint = new float[2];

    private float[] getSurfaceOriginalPoint(float x, float y) {
        // 获取原始坐标
        srcPoint[0] = x;
        srcPoint[1] = y;
        // Inverts view-to-surface mapping; at scale 2 with translation (-100,-50), view (300,250)
        // maps to surface (200,150).
        matrix.invert(invertMatrix);
        invertMatrix.mapPoints(dstPoint, srcPoint);
        return dstPoint;
    }

    private static final float[] values = new float[9];
    private static final Matrix invertMatrix = new Matrix();

    public void performClick(float x, float y) {
        // Taps made with a stylus are not reported as clicks.
        if (!stylusMode) {
            onSingleTap(x, y);
        }
    }

    public float getSurfaceScale() {
        // 获取当前缩放倍数
        matrix.getValues(values);
        // The x scale stands for the zoom; onScale always sets both axes equal.
        return values[Matrix.MSCALE_X];
    }

    private float getSurfacTranslateX() {
        // 获取当前移动的距离
        matrix.getValues(values);
        return values[Matrix.MTRANS_X];
    }

    private float getSurfacTranslateY() {
        // 获取当前移动的距离
        matrix.getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    /**
     * Pans, then clamps so the surface always covers the view. At scale 2 a translation of 40 puts
     * view (0,0) at surface -20, so shifting by -20*2 brings it back to 0; with width 1000 and
     * translation -1200, view (1000,y) maps to 1100, and shifting by 100*2 leaves translation
     * -1000. At scale 1 every pan clamps back to zero.
     */
    private void postTranslate(float dx, float dy) {
        matrix.postTranslate(dx, dy);

        // 限制在边界内
        float[] p;

        p = getSurfaceOriginalPoint(0, 0);
        if (p[0] < 0) {
            matrix.postTranslate(p[0] * getSurfaceScale(), 0);
        }
        if (p[1] < 0) {
            matrix.postTranslate(0, p[1] * getSurfaceScale());
        }

        final float w = getWidth();
        final float h = getHeight();
        p = getSurfaceOriginalPoint(w, h);
        if (p[0] > w) {
            matrix.postTranslate((p[0] - w) * getSurfaceScale(), 0);
        }
        if (p[1] > h) {
            matrix.postTranslate(0, (p[1] - h) * getSurfaceScale());
        }
    }

    /**
     * Each forwarder sends both the view point and its surface point, and does nothing without a
     * listener.
     */
    private void onLongPress(float rawX, float rawY) {
        if (gestureListener != null) {
            float[] p = getSurfaceOriginalPoint(rawX, rawY);
            gestureListener.onLongPress(rawX, rawY, p[0], p[1]);
        }
    }

    private void onDoubleTap(float rawX, float rawY) {
        if (gestureListener != null) {
            float[] p = getSurfaceOriginalPoint(rawX, rawY);
            gestureListener.onDoubleClick(rawX, rawY, p[0], p[1]);
        }
    }

    private void onSingleTap(float rawX, float rawY) {
        if (gestureListener != null) {
            float[] p = getSurfaceOriginalPoint(rawX, rawY);
            gestureListener.onClick(rawX, rawY, p[0], p[1]);
        }
    }

    private void onMouseDown(float rawX, float rawY) {
        if (gestureListener != null) {
            float[] p = getSurfaceOriginalPoint(rawX, rawY);
            gestureListener.onMouseDown(rawX, rawY, p[0], p[1]);
        }
    }

    private void onMouseMove(float rawX, float rawY) {
        if (gestureListener != null) {
            float[] p = getSurfaceOriginalPoint(rawX, rawY);
            gestureListener.onMouseMove(rawX, rawY, p[0], p[1]);
        }
    }

    private void onMouseUp(float rawX, float rawY) {
        if (gestureListener != null) {
            float[] p = getSurfaceOriginalPoint(rawX, rawY);
            gestureListener.onMouseUp(rawX, rawY, p[0], p[1]);
        }
    }

    private void onMouseEventCancel() {
        if (gestureListener != null) {
            gestureListener.onMouseEventCancel();
        }
    }

    private void onScroll(float dx, float dy) {
        // No panning while erasing.
        if (eraserMode) {
            return;
        }

        final float x = getSurfacTranslateX();
        final float y = getSurfacTranslateY();

        postTranslate(dx, dy);
        setTransform(matrix);

        if (gestureListener != null) {
            float s = getSurfaceScale();

            float ax = getSurfacTranslateX() - x;
            float ay = getSurfacTranslateY() - y;

            // Movement the pan could not absorb (translation changed by under 1 px) is passed on
            // in surface units; movement the pan took is reported as 0. At scale 1 every pan
            // clamps, so a 30 px drag reports 30.
            dx = Math.abs(ax) < 1 ? dx / s : 0;
            dy = Math.abs(ay) < 1 ? dy / s : 0;
            gestureListener.onScroll(dx, dy);
        }
    }

    private void onPageDown() {
        if (gestureListener != null) {
            gestureListener.onPageDown();
        }
    }

    private void onPageUp() {
        if (gestureListener != null) {
            gestureListener.onPageUp();
        }
    }

    private GestureDetector.SimpleOnGestureListener gestureListenr = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public void onLongPress(MotionEvent e) {
            GestureTextureView.this.onLongPress(e.getX(), e.getY());
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            GestureTextureView.this.onDoubleTap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            GestureTextureView.this.onSingleTap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int count = e2.getPointerCount();
            // Two pointers always pan; one pointer pans only while mouse events are off, and also
            // reports a mouse move at its current point.
            if (2 == count || !mouseEventEnabled) {
                if (1 == count) {
                    GestureTextureView.this.onMouseMove(e2.getX(), e2.getY());
                }

                // 滚屏事件必须达到一定的距离
                if (!scrollEventBegin) {
                    final float dx = Math.abs(e1.getX() - e2.getX());
                    final float dy = Math.abs(e1.getY() - e2.getY());
                    // Measured from the gesture's first event, with the zoom-scaled slop; once
                    // passed it stays set until the next down.
                    final float touchSlop = GestureTextureView.this.touchSlop * getSurfaceScale();
                    if (dx > touchSlop || dy > touchSlop) {
                        scrollEventBegin = true;
                    }
                }

                if (scrollEventBegin) {
                    // GestureDetector distances are previous minus current, so negation gives the
                    // drag direction.
                    GestureTextureView.this.onScroll(-distanceX, -distanceY);
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A mouse drag (a brush stroke among them) or a forced eraser stroke turns no page.
            if (mouseEventTriggered || eraserListener != null && eraserListener.isForceEraser()) {
                return false;
            }
            // 手指离开屏幕时的x轴坐标
            float endX = e2.getX();
            float endY = e2.getY();
            float beginX = e1.getX();
            float beginY = e1.getY();
            // The dominant axis decides: 200 px across and 50 px down with negative velocityX
            // turns to onPageDown.
            if (Math.abs(endX - beginX) > Math.abs(endY - beginY)) {
                if (velocityX < 0) {
                    Log.i("手势", "左滑");
                    GestureTextureView.this.onPageDown();
                } else {
                    Log.i("手势", "右滑");
                    GestureTextureView.this.onPageUp();
                }
            } else {
                if (velocityY < 0) {
                    Log.i("手势", "上滑");
                    GestureTextureView.this.onPageDown();
                } else {
                    Log.i("手势", "下滑");
                    GestureTextureView.this.onPageUp();
                }
            }
            return true;
        }

    };

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (scaleGestureListener != null) {
            scaleGestureListener.onScaleBegin(detector);
        } else {
            // The focus is stored in surface coordinates so onScale can scale about the same
            // content point.
            float[] p = getSurfaceOriginalPoint(detector.getFocusX(), detector.getFocusY());
            pivotX = p[0];
            pivotY = p[1];
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (eraserMode || stylusMode) {
            return false;
        }

        if (scaleGestureListener != null) {
            scaleGestureListener.onScale(detector);
        } else {
            if (!scaleEnabled) {
                // Returns true so the detector keeps its running state even though nothing is
                // zoomed.
                return true;
            }

            float s = getSurfaceScale();

            s *= detector.getScaleFactor();

            if (s < MIN_SCALE) {
                s = MIN_SCALE;
            } else if (s > MAX_SCALE) {
                s = MAX_SCALE;
            }

            // setScale rebuilds the whole matrix about the pivot, leaving it at its own view
            // position; the translate then moves it under the current focus and clamps. With pivot
            // (200,150) and focus (220,160) the shift is (20,10).
            matrix.setScale(s, s, pivotX, pivotY);
            postTranslate(detector.getFocusX() - pivotX, detector.getFocusY() - pivotY);
            setTransform(matrix);
        }

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (scaleGestureListener != null) {
            scaleGestureListener.onScaleEnd(detector);
        } else {
            if (!scaleEnabled) {
                return;
            }

            // A zero pan only reapplies the edge clamp once the pinch ends.
            postTranslate(0, 0);
            setTransform(matrix);
        }
    }

    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
        // Decided by the rotate listener alone; with none, this returns false.
        return rotateGestureListener != null && rotateGestureListener.onRotateBegin(detector);
    }

    @Override
    public boolean onRotate(RotateGestureDetector detector) {
        if (eraserMode || stylusMode) {
            return false;
        }

        if (rotateGestureListener != null) {
            rotateGestureListener.onRotate(detector);
        }
        return rotateGestureListener != null;
    }

    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
        if (rotateGestureListener != null) rotateGestureListener.onRotateEnd(detector);
    }

    /**
     * Bounding box of all pointers, seeded with the first so it never includes (0,0) by default.
     */
    private void getEraserRect(MotionEvent e, RectF r) {
        int c = e.getPointerCount();
        if (c > 0) {
            // 以第一个触点为初始范围
            r.set(e.getX(0), e.getY(0), e.getX(0), e.getY(0));
        }
        for (int i = 0; i < c; i++) {
            r.left = Math.min(e.getX(i), r.left);
            r.top = Math.min(e.getY(i), r.top);
            r.right = Math.max(e.getX(i), r.right);
            r.bottom = Math.max(e.getY(i), r.bottom);
        }
    }

    private float getEraserFocusX(MotionEvent e) {
        float x = 0;
        int c = e.getPointerCount();
        for (int i = 0; i < c; i++) {
            x += e.getX(i);
        }
        // Centroid of all pointers in the event.
        return x / c;
    }

    private float getEraserFocusY(MotionEvent e) {
        float y = 0;
        int c = e.getPointerCount();
        for (int i = 0; i < c; i++) {
            y += e.getY(i);
        }
        return y / c;
    }

    private void onEraserModeBegin(float rawX, float rawY, float width, float height) {
        if (eraserListener != null) {
            // Both sides are clamped to 48 dp through 96 dp and the smaller is the radius: at
            // density 2 a 60 by 300 px box gives 96 and 192, so r is 96.
            float m = 48 * getResources().getDisplayMetrics().density;
            float m2 = m + m;
            float r = Math.min(Math.min(Math.max(width, m), m2), Math.min(Math.max(height, m), m2));
            float[] p = getSurfaceOriginalPoint(rawX, rawY);
            eraserListener.onEraserModeBegin(rawX, rawY, p[0], p[1], r);
        }
    }

    private void onEraserMove(float rawX, float rawY) {
        if (eraserListener != null) {
            float[] p = getSurfaceOriginalPoint(rawX, rawY);
            eraserListener.onEraserMove(rawX, rawY, p[0], p[1]);
        }
    }

    private void onEraserModeEnd(float rawX, float rawY) {
        if (eraserListener != null) {
            float[] p = getSurfaceOriginalPoint(rawX, rawY);
            eraserListener.onEraserModeEnd(rawX, rawY, p[0], p[1]);
        }
    }

}
