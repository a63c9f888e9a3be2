/*
 * Message with an action code, a single host, a list of hosts and a port.
 */
package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

public class MsgHDDesktopLive extends Msg {
    public int action;

    /**
     * 直播地址，主播有效
     */
    public String host;

    /**
     * 观看直播的学生IP地址列表
     */
    public String[] hosts;

    public int port;
}
