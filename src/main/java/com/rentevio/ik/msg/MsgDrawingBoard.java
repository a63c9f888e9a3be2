/*
 * Message carrying one action code, set through its only constructor.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 画板：1打开，0关闭
 */
public class MsgDrawingBoard extends Msg {

    public int action;

    public MsgDrawingBoard(int action) {
        this.action = action;
    }
}
