/*
 * Plain message of playback position, duration and two capability flags.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 媒体播放信息，时间单位微秒
 */
public class MsgMediaPlayInfo extends Msg {

    public long position;
    public long duration;
    public boolean canSeek;
    public boolean canPause;
}
