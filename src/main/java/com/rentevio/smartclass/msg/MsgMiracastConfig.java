package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 学生投屏开始：视频参数
 */
public class MsgMiracastConfig extends Msg {

    public int width;
    public int height;
    public int frameRate;
    public int bitrate;
}
