/*
 * Message whose constructor sets action and coordinates; absolute stays false unless assigned, so
 * coordinates are not marked absolute by default.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 触摸事件：action 0按下，2移动，1抬起
 */
public class MsgMotionEvent extends Msg {

    public int action;
    public float x;
    public float y;

    /**
     * true, 绝对位置
     */
    public boolean absolute;

    public MsgMotionEvent(int action, float x, float y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }
}
