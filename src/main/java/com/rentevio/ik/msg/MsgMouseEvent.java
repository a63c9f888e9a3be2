/*
 * Carries one mouse action as a message: an ACTION_* code plus an x/y pair, which the absolute
 * flag marks as an absolute position when true. The no-argument constructor defaults to a click,
 * and the shorter constructors chain down, leaving dx and dy at zero.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

public class MsgMouseEvent extends Msg {

    /**
     * 点击
     */
    public static final int ACTION_CLICK = 1;

    /**
     * 双击
     */
    public static final int ACTION_DOUBLE_CLICK = 2;

    /**
     * 右击
     */
    public static final int ACTION_RIGHT_CLICK = 3;

    /**
     * 移动
     */
    public static final int ACTION_MOVE = 4;

    /**
     * 滚轮
     */
    public static final int ACTION_SCROLL = 5;

    public int action;
    public float dx;
    public float dy;

    /**
     * true, 绝对位置
     */
    public boolean absolute;

    public MsgMouseEvent() {
        this(ACTION_CLICK);
    }

    public MsgMouseEvent(int action) {
        this(action, 0, 0);
    }

    public MsgMouseEvent(int action, float dx, float dy) {
        this.action = action;
        this.dx = dx;
        this.dy = dy;
    }
}
