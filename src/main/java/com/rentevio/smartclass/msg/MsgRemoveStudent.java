package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 删除学生
 */
public class MsgRemoveStudent extends Msg {

    public String id;
}
