package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 连接通知
 */
public class MsgHDNotifyConnect extends Msg {

    public String uniqueId;
}
