/*
 * Message with a single public flag, set through its only constructor.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 暂停(true)或继续(false)播放音频
 */
public class MsgAudioPlayPause extends Msg {

    public boolean pause;

    public MsgAudioPlayPause(boolean pause) {
        this.pause = pause;
    }
}
