/*
 * Plain message carrying one enabled flag in a public field.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 自定义应用状态
 */
public class MsgCustomAppState extends Msg {

    public boolean enabled;
}
