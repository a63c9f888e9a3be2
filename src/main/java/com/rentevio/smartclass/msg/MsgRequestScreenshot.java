/*
 * Screenshot request keyed by a caller-chosen requestCode, which the response class also carries.
 */
package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

public class MsgRequestScreenshot extends Msg {

    /**
     * 唯一识别一次截屏请求
     */
    public int requestCode;

    public MsgRequestScreenshot(int requestCode) {
        this.requestCode = requestCode;
    }
}
