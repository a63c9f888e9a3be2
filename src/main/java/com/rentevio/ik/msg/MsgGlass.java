/*
 * Message carrying one action code, set through its only constructor.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 放大镜：1打开，0关闭
 */
public class MsgGlass extends Msg {

    public int action;

    public MsgGlass(int action) {
        this.action = action;
    }
}
