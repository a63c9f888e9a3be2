/*
 * Drives GestureTextureView with synthetic single-finger touch events and records which listener
 * callbacks fire, with and without the eraser button held. It also checks that
 * GestureTextureContainer can receive a touch with no texture view inside. drag builds a new view
 * and a new Recorder for each call, so the two drags in one test share no state.
 */
package com.rentevio.ik.widget;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The eraser button (OnEraserListener.isForceEraser) turns a one-finger drag into an eraser stroke;
 * without it the drag is a mouse drag. Neither, however quick, turns a page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GestureTextureViewTest {

    /**
     * Serves as both the gesture listener and the eraser listener. Only the mouse, page and eraser
     * callbacks are logged, so clicks, long presses and scrolls never appear in calls. The view
     * reads forceEraser through isForceEraser.
     */
    private static class Recorder implements GestureTextureView.OnGestureListener, GestureTextureView.OnEraserListener {
        final List<String> calls = new ArrayList<>();
        boolean forceEraser;

        @Override public void onLongPress(float x, float y, float sx, float sy) { }
        @Override public void onDoubleClick(float x, float y, float sx, float sy) { }
        @Override public void onClick(float x, float y, float sx, float sy) { }
        @Override public void onMouseDown(float x, float y, float sx, float sy) { calls.add("mouseDown"); }
        @Override public void onMouseMove(float x, float y, float sx, float sy) { calls.add("mouseMove"); }
        @Override public void onMouseUp(float x, float y, float sx, float sy) { calls.add("mouseUp"); }
        @Override public void onMouseEventCancel() { }
        @Override public void onScroll(float dx, float dy) { }
        @Override public void onPageDown() { calls.add("pageDown"); }
        @Override public void onPageUp() { calls.add("pageUp"); }
        @Override public void onEraserModeBegin(float x, float y, float sx, float sy, float r) { calls.add("eraserBegin"); }
        @Override public void onEraserMove(float x, float y, float sx, float sy) { calls.add("eraserMove"); }
        @Override public void onEraserModeEnd(float x, float y, float sx, float sy) { calls.add("eraserEnd"); }
        @Override public boolean isForceEraser() { return forceEraser; }
    }

    private static List<String> drag(boolean forceEraser) {
        GestureTextureView view = new GestureTextureView(RuntimeEnvironment.getApplication());
        // Layout gives the view a 1000x1000 size so every touch point lies inside it.
        view.layout(0, 0, 1000, 1000);
        // Mouse events are turned on so the drag without the eraser reports mouse callbacks.
        view.setMouseEventEnabled(true);
        Recorder recorder = new Recorder();
        recorder.forceEraser = forceEraser;
        view.setOnGestureListener(recorder);
        view.setOnEraserListener(recorder);
        // All events share down time t. The finger moves from 100,100 to 400,400 within 60 ms, a
        // fast diagonal swipe that is still expected to produce no pageDown or pageUp.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 300, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 400, 400, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 400, 400, 0));
        return recorder.calls;
    }

    @Test
    public void eraserButtonMakesAOneFingerDragAnEraserStroke() {
        // Without the eraser, the two moves produce a single mouseMove. In eraser mode each move
        // is reported, giving two eraserMove calls.
        assertEquals(Arrays.asList("mouseDown", "mouseMove", "mouseUp"), drag(false));
        assertEquals(Arrays.asList("eraserBegin", "eraserMove", "eraserMove", "eraserEnd"), drag(true));
    }

    /** A touch that no child of a container without a texture view takes. */
    @Test
    public void containerWithoutTextureViewTakesATouch() {
        // A container with no children. The test has no assertion and passes as long as
        // dispatching the down event does not throw.
        GestureTextureContainer container = new GestureTextureContainer(RuntimeEnvironment.getApplication());
        container.layout(0, 0, 100, 100);
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
    }
}
