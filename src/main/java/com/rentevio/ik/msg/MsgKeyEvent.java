/*
 * Message holding one key code; the no-argument constructor leaves it at zero.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 按键，keyCode为Android键码
 */
public class MsgKeyEvent extends Msg {

    public int keyCode;

    public MsgKeyEvent() {
    }

    public MsgKeyEvent(int keyCode) {
        this.keyCode = keyCode;
    }
}
