package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 重置用户信息
 */
public class MsgResetUser extends Msg {
}
