/*
 * Message holding one seek target, set through its only constructor.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 音频跳转
 */
public class MsgAudioPlaySeek extends Msg {

    /**
     * 位置，毫秒
     */
    public long position;

    public MsgAudioPlaySeek(long position) {
        this.position = position;
    }
}
