/*
 * Screenshot reply carrying the matching requestCode and the URL of the image.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

public class MsgResponseScreenshot extends Msg {
    public int requestCode;
    public String url;
}
