package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 设置班级信息
 */
public class MsgChangeClass extends Msg {

    public String classId;
    public String className;
    public MsgGroups.Member[] members;
}
