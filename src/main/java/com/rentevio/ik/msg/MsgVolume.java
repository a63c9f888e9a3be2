/*
 * Message carrying a single integer volume value, with no constructors declared.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 音量
 */
public class MsgVolume extends Msg {
    public int volume;
}
