/*
 * Message carrying one rotation angle in degree; the empty constructor leaves it at zero.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

public class MsgRotateEvent extends Msg {

    /**
     * 旋转角度
     */
    public float degree;

    public MsgRotateEvent() {
    }

    public MsgRotateEvent(float degree) {
        this.degree = degree;
    }
}
