/*
 * Message whose constructor sets only action; enableClientVoice stays false unless assigned
 * afterwards.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 录音控制：0停止，1开始，2暂停，3继续，4回放
 */
public class MsgMediaRecord extends Msg {

    public int action;
    public boolean enableClientVoice;

    public MsgMediaRecord(int action) {
        this.action = action;
    }
}
