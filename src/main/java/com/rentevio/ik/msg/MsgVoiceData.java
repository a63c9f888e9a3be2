/*
 * Voice message pairing a data payload, passed to the inherited setData, with its pts timestamp.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

public class MsgVoiceData extends Msg {

    /**
     * 时间戳
     */
    public long pts;

    public MsgVoiceData() {
    }

    public MsgVoiceData(byte[] data, long pts) {
        this.pts = pts;
        setData(data);
    }
}
