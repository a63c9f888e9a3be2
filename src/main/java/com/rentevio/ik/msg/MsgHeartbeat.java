package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 心跳
 */
public class MsgHeartbeat extends Msg {
}
