package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 设置用户信息
 */
public class MsgChangeUser extends Msg {

    public String userId;
    public String userName;
    public String userPhoto;
}
