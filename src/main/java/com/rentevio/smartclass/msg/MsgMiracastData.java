package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 学生投屏数据，帧体为H.264数据
 */
public class MsgMiracastData extends Msg {

    public boolean keyFrame;
}
