/*
 * Describes a server: its id and name, platform (matching one of the "pc" or "android" constants),
 * version, screen size, client limit and FTP and HTTP addresses.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 服务端信息
 */
public class MsgServerInfo extends Msg {

    /**
     * PC
     */
    public static final String PLATFORM_PC = "pc";

    /**
     * Android
     */
    public static final String PLATFORM_ANDROID = "android";

    public long serverId;
    public String name;
    public String platform;
    public String versionName;
    public int versionCode;
    public String ftpUrl;
    public int screenWidth;
    public int screenHeight;
    public boolean useable;
    public int maxClients;
    public String teacherId;
    public String httpUrl;
    public boolean version5x;

    @Override
    public String toString() {
        // Only id, name, platform, version and useable are printed, one per line; screen size,
        // URLs, client limit and teacherId are left out.
        return String.format("serverId = %s\nname = %s\nplatform = %s\nversionName = %s\nversionCode = %d\nuseable = %s",
                serverId, name, platform, versionName, versionCode, useable);
    }
}
