/*
 * Photo-frame message holding photo addresses and the index to show first; the empty constructor
 * leaves urls null.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 电子相框
 */
public class MsgPhotos extends Msg {

    /**
     * 要显示的照片的资源地址
     */
    public String[] urls;

    /**
     * 默认显示第几张照片
     */
    public int index;

    public MsgPhotos() {

    }

    public MsgPhotos(String[] urls, int index) {
        this.urls = urls;
        this.index = index;
    }
}
