/*
 * Plain message of five public fields describing the client, with only the default constructor.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 客户端信息，连接后发给服务端
 */
public class MsgClientInfo extends Msg {

    public String mac;
    public String platform;
    public String versionName;
    public int versionCode;
    public boolean admin;
}
