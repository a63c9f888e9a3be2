/*
 * Request to turn the wireless screen on (1) or off (0); with no no-argument constructor, the
 * action must always be given.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 无线屏
 */
public class MsgScreen extends Msg {

    /**
     * 请求开启无线屏
     */
    public static final int ACTION_REQUEST_TURN_ON = 1;

    /**
     * 请求关闭无线屏
     */
    public static final int ACTION_REQUEST_TURN_OFF = 0;

    public int action;

    public MsgScreen(int action) {
        this.action = action;
    }
}
