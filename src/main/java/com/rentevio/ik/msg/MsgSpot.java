/*
 * Spotlight command: open (1), close (0) or the shape action (3); the empty constructor leaves
 * action at 0, which is the close request.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 聚光灯
 */
public class MsgSpot extends Msg {

    /**
     * 请求打开聚光灯
     */
    public static final int ACTION_REQUEST_OPEN = 1;

    /**
     * 请求关闭聚光灯
     */
    public static final int ACTION_REQUEST_CLOSE = 0;

    /**
     * 聚光灯形状
     */
    public static final int ACTION_SHAPE = 3;

    public int action;

    public MsgSpot() {
    }

    public MsgSpot(int action) {
        this.action = action;
    }
}
