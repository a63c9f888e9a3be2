/*
 * Reports whether the wireless screen is on (1) or off (0); the no-argument constructor leaves
 * state at 0, which reads as off.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 无线屏
 */
public class MsgScreenState extends Msg {

    /**
     * 已开启无线屏
     */
    public static final int STATE_TURN_ON = 1;

    /**
     * 已关闭无线屏
     */
    public static final int STATE_TURN_OFF = 0;

    public int state;

    public MsgScreenState() {
    }

    public MsgScreenState(int state) {
        this.state = state;
    }
}
