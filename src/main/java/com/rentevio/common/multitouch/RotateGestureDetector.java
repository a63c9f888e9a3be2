package com.rentevio.common.multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a two-finger rotation: the turn of the line through the first two pointers.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        /**
         * A second finger went down. Return false to ignore this gesture.
         */
        boolean onRotateBegin(RotateGestureDetector detector);

        /**
         * The line turned. Return true when the turn was used; otherwise it keeps adding up into
         * the next delta.
         */
        boolean onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateGestureListener listener;
    private boolean inProgress;
    private float previousDegrees;
    private float currentDegrees;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!inProgress && event.getPointerCount() >= 2) {
                    previousDegrees = currentDegrees = angle(event);
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    currentDegrees = angle(event);
                    if (listener.onRotate(this)) {
                        previousDegrees = currentDegrees;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the first two pointers define the line; a third one lifting changes nothing.
                if (inProgress && event.getActionIndex() < 2) {
                    end();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    end();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Degrees turned since the last used onRotate, clockwise on screen positive, in (-180, 180].
     */
    public float getRotationDegreesDelta() {
        float delta = currentDegrees - previousDegrees;
        while (delta > 180) {
            delta -= 360;
        }
        while (delta <= -180) {
            delta += 360;
        }
        return delta;
    }

    private void end() {
        inProgress = false;
        listener.onRotateEnd(this);
    }

    private static float angle(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
}
