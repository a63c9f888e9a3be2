/*
 * Reports the spotlight as open (1) or closed (0); the empty constructor leaves state at 0,
 * meaning closed.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 聚光灯
 */
public class MsgSpotState extends Msg {

    /**
     * 已打开聚光灯
     */
    public static final int STATE_OPEND = 1;

    /**
     * 已关闭聚光灯
     */
    public static final int STATE_CLOSED = 0;

    public int state;

    public MsgSpotState() {
    }

    public MsgSpotState(int state) {
        this.state = state;
    }
}
