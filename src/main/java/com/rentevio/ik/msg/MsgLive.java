/*
 * Plain message pairing a session id with an action code.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 请求打开(action 1)或关闭(action 0)大屏桌面直播
 */
public class MsgLive extends Msg {

    public long sessionId;
    public int action;
}
