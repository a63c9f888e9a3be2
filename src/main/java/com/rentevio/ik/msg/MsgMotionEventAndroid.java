/*
 * Copies a MotionEvent into three parallel arrays indexed by pointer index, so the message holds
 * plain values rather than the event.
 */
package com.rentevio.ik.msg;

import android.view.MotionEvent;

import com.zenlatec.net.msg.Msg;

/**
 * Android触摸事件，坐标已按比例换算到大屏
 */
public class MsgMotionEventAndroid extends Msg {

    /**
     * MotionEvent.getActionMasked()
     */
    public int action;

    /**
     * MotionEvent.getActionIndex()
     */
    public int actionIndex;

    public int[] pointerIds;
    public float[] x;
    public float[] y;

    public MsgMotionEventAndroid(MotionEvent event, float scaleX, float scaleY) {
        action = event.getActionMasked();
        actionIndex = event.getActionIndex();
        int count = event.getPointerCount();
        pointerIds = new int[count];
        x = new float[count];
        y = new float[count];
        for (int i = 0; i < count; i++) {
            pointerIds[i] = event.getPointerId(i);
            // Each coordinate is multiplied by its scale factor: x 100 with scaleX 1.5 becomes
            // 150; pointer ids travel alongside so a receiver can match fingers across events.
            x[i] = event.getX(i) * scaleX;
            y[i] = event.getY(i) * scaleY;
        }
    }
}
