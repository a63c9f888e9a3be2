/*
 * Plain message of two public int fields, state and mode.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 画笔状态：state 1已打开
 */
public class MsgBrushState extends Msg {

    public int state;
    public int mode;
}
