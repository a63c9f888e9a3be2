package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 验证用户通过后服务端的响应
 */
public class MsgHDSessionInfo extends Msg {
}
