/*
 * Screenshot reply pairing a requestCode, matching the request, with a URL.
 */
package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

public class MsgResponseScreenshot extends Msg {

    /**
     * 唯一识别一次截屏请求
     */
    public int requestCode;

    /**
     * 截屏URL
     */
    public String url;
}
