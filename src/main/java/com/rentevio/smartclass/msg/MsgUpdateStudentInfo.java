package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 更新学生信息，name或photo为null时不变
 */
public class MsgUpdateStudentInfo extends Msg {

    public String id;
    public String name;
    public String photo;
    public boolean online;
}
