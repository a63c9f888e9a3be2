/*
 * Carries a playback state code, one of the STATE_ constants, and the id of the media it refers
 * to.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

public class MsgMediaPlayState extends Msg {

    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_RESUME = 3;
    public static final int STATE_FAILED = -1;

    public int state;

    /**
     * 播放的媒体标识
     */
    public String id;

    /**
     * Leaves state at 0, which is STATE_STOPPED, and id null.
     */
    public MsgMediaPlayState() {
    }

    public MsgMediaPlayState(int state) {
        this.state = state;
    }
}
