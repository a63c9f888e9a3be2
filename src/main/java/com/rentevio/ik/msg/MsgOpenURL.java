/*
 * Asks the receiver to open a resource given by its id and URL, with resType taken from the
 * RES_TYPE_* codes 0 to 4. The empty constructor leaves both strings null and resType at 0, which
 * is the document type.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 打开URL
 */
public class MsgOpenURL extends Msg {

    /**
     * 文档
     */
    public static final int RES_TYPE_DOCUMENT = 0;

    /**
     * 图片
     */
    public static final int RES_TYPE_IMAGE = 1;

    /**
     * 音视频
     */
    public static final int RES_TYPE_MEDIA = 2;

    /**
     * 直播
     */
    public static final int RES_TYPE_LIVE = 3;

    /**
     * LRC歌词文件
     */
    public static final int RES_TYPE_LRC = 4;

    /**
     * 资源ID
     */
    public String id;

    /**
     * 资源URL
     */
    public String url;

    /**
     * 资源类型
     */
    public int resType;

    public MsgOpenURL() {
    }

    public MsgOpenURL(String id, String url, int resType) {
        this.id = id;
        this.url = url;
        this.resType = resType;
    }
}
