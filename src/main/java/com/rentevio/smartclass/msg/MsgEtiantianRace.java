/*
 * Race message: an action code and a session ID, plus the winning student's ID, name and photo
 * when action is ACTION_RESULT.
 */
package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

public class MsgEtiantianRace extends Msg {
    public static final int ACTION_STOP = 0; // 关闭抢答器
    public static final int ACTION_START = 1; // 启动抢答器
    public static final int ACTION_RESULT = 2; // 抢答结果

    public int action = ACTION_STOP;
    public long sessionId; // 会话ID
    public String uid; // 抢答成功的学生ID
    public String name; // 抢答成功的学生姓名
    public String photo; // 抢答成功的学生头像

    /**
     * Leaves action at ACTION_STOP and every other field at its default.
     */
    public MsgEtiantianRace() {
    }

    /**
     * For start or stop commands; uid, name and photo stay null.
     */
    public MsgEtiantianRace(long sessionId, int action) {
        this.sessionId = sessionId;
        this.action = action;
    }

    /**
     * Sets ACTION_RESULT itself, so callers pass only the session and the winner's details.
     */
    public MsgEtiantianRace(long sessionId, String uid, String name, String photo) {
        this.action = ACTION_RESULT;
        this.sessionId = sessionId;
        this.uid = uid;
        this.name = name;
        this.photo = photo;
    }
}
