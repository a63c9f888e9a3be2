/*
 * Plain message of three public fields with only the default constructor.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 音频播放状态，时间单位毫秒
 */
public class MsgAudioPlayState extends Msg {

    public long position;
    public long duration;
    public boolean pause;
}
