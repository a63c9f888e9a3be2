/*
 * Message carrying the teacher's ID and name together with the class name.
 */
package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

public class MsgUpdateServerInfo extends Msg {
    /**
     * 老师ID
     */
    public String teacherId;
    /**
     * 老师姓名
     */
    public String teacherName;
    /**
     * 班级名称
     */
    public String className;
}
