/*
 * Plain message carrying the new screen width and height as ints.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 大屏配置改变
 */
public class MsgConfigChanged extends Msg {

    public int screenWidth;
    public int screenHeight;
}
