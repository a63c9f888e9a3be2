/*
 * Plain message carrying a single state code in one public field.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 画板状态：state 1已打开
 */
public class MsgDrawingBoardState extends Msg {

    public int state;
}
