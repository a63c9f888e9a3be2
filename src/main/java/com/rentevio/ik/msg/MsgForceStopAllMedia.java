package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 大屏要求停止所有媒体
 */
public class MsgForceStopAllMedia extends Msg {
}
