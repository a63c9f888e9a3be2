package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 自定义事件
 */
public class MsgShowCustomApp extends Msg {
}
