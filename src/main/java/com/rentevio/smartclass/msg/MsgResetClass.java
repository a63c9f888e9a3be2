package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 重置班级信息
 */
public class MsgResetClass extends Msg {
}
