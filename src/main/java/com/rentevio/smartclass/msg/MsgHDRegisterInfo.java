package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 连接后向服务端注册
 */
public class MsgHDRegisterInfo extends Msg {

    public static final int USER_TYPE_TEACHER = 1;

    public int userType;
    public String uniqueId;
}
