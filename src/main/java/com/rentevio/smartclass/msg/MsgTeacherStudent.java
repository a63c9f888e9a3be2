package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * toTeacher flips the meaning of both fromUser and toUsers, so read it before either of them.
 */
public class MsgTeacherStudent extends Msg {
    /**
     * 是否发送给老师，true - 将消息发送给老师；false - 将消息发送给学生
     */
    public boolean toTeacher;
    /**
     * 若 toTeacher 为 true，则为信息来源的学生ID；<br/>
     * 若 toTeacher 为 false，则为发信息的老师ID
     */
    public String fromUser;
    /**
     * 若 toTeacher 为 true，则为发送给哪些老师；<br/>
     * 若 toTeacher 为 false，则为发送给哪些学生
     */
    public String[] toUsers;
    /**
     * 信息内容
     */
    public String content;
}
