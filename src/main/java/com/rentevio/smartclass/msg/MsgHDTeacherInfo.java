package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 老师信息，头像为本地图片时以帧体发送
 */
public class MsgHDTeacherInfo extends Msg {

    public String courseSession;
    public String schoolId;
    public String schoolName;
    public String classId;
    public String className;
    public String teacherId;
    public String name;
    public String avatar;
}
