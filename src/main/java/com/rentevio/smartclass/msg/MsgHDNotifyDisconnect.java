package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 断开通知
 */
public class MsgHDNotifyDisconnect extends Msg {

    public String uniqueId;
}
