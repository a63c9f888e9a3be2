/*
 * Screenshot request tagged with a requestCode; thumbnailWidth stays 0 unless set after
 * construction.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

public class MsgRequestScreenshot extends Msg {
    public int requestCode;
    public int thumbnailWidth;

    public MsgRequestScreenshot(int requestCode) {
        this.requestCode = requestCode;
    }
}
