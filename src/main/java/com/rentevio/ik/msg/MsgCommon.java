/*
 * Plain message carrying a single action code in one public field.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 通用指令：action 0断开连接
 */
public class MsgCommon extends Msg {

    public int action;
}
