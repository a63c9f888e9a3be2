/*
 * Carries a teacher's id and name as two strings.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

public class MsgTeacherInfo extends Msg {

    /**
     * 教师信息
     */
    public String teacherId;

    public String teacherName;

}
