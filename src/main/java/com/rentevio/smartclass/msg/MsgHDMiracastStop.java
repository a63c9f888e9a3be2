package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 停止学生投屏
 */
public class MsgHDMiracastStop extends Msg {
}
