/*
 * Message whose constructor sets only action; position and id stay at their defaults until
 * assigned.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 媒体播放控制：0停止，2暂停，3播放，4跳转(position，微秒)
 */
public class MsgMediaPlay extends Msg {

    public int action;
    public long position;
    public String id;

    public MsgMediaPlay(int action) {
        this.action = action;
    }
}
