/*
 * The data constructor hands the bytes to Msg and sets only keyFrame, leaving sessionId and flag
 * zero.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 直播数据，帧体为H.264数据
 */
public class MsgLiveData extends Msg {

    public long sessionId;
    public boolean keyFrame;
    public int flag;

    public MsgLiveData() {
    }

    public MsgLiveData(byte[] data, boolean keyFrame) {
        super(data);
        this.keyFrame = keyFrame;
    }
}
