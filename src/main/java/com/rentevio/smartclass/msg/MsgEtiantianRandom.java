/*
 * Random roll-call message with no session ID: stop by default, or a result carrying the chosen
 * student.
 */
package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

public class MsgEtiantianRandom extends Msg {
    public static final int ACTION_STOP = 0; // 关闭随机点名
    /**
     * Code 1 is unused here, unlike the race message's ACTION_START.
     */
    public static final int ACTION_RESULT = 2; // 随机结果

    public int action = ACTION_STOP;
    public String uid; // 被选中的学生ID
    public String name; // 被选中的学生姓名
    public String photo; // 被选中的学生头像

    public MsgEtiantianRandom() {
    }

    /**
     * Always yields a result message.
     */
    public MsgEtiantianRandom(String uid, String name, String photo) {
        this.action = ACTION_RESULT;
        this.uid = uid;
        this.name = name;
        this.photo = photo;
    }
}
