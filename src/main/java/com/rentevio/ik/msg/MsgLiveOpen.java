/*
 * Plain message of one long and five int public fields describing the video stream.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 直播开始：视频参数，帧体为SPS/PPS
 */
public class MsgLiveOpen extends Msg {

    public long sessionId;
    public int width;
    public int height;
    public int frameRate;
    public int bitrate;
    public int pixelFormat;
}
