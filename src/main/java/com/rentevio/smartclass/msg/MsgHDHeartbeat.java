package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 服务端心跳
 */
public class MsgHDHeartbeat extends Msg {
}
