/*
 * Screenshot message whose constructor picks the action: no arguments gives the default action, an
 * int gives a request with that thumbnail width, and a byte array gives a result whose bytes are
 * passed to the inherited setData.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 截屏
 */
public class MsgScreenshot extends Msg {

    /**
     * 默认动作
     */
    public static final int ACTION_DEFAULT = 0;

    /**
     * 请求截屏
     */
    public static final int ACTION_REQUEST = 1;

    /**
     * 返回截屏数据
     */
    public static final int ACTION_RESULT = 2;

    /**
     * 动作
     */
    public int action;

    /**
     * 缩略图宽度
     */
    public int thumbnailWidth;

    public MsgScreenshot() {
        action = ACTION_DEFAULT;
    }

    public MsgScreenshot(int thumbnailWidth) {
        action = ACTION_REQUEST;
        this.thumbnailWidth = thumbnailWidth;
    }

    public MsgScreenshot(byte[] data) {
        action = ACTION_RESULT;
        setData(data);
    }
}
