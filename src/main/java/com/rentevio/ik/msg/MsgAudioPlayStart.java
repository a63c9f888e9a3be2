/*
 * Each constructor fills one mode: a url leaves sampleRate and channels at zero, stream parameters
 * leave url null.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 开始播放音频：播放url，或播放随后以MsgAudioPlayData发送的音频流
 */
public class MsgAudioPlayStart extends Msg {

    public String url;
    public int sampleRate;
    public int channels;

    public MsgAudioPlayStart(String url) {
        this.url = url;
    }

    public MsgAudioPlayStart(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
}
