package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 关闭直播
 */
public class MsgLiveClose extends Msg {
}
