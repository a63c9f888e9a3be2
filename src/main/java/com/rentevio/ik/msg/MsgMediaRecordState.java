/*
 * Plain message of a state code, a position and a paused flag.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 录音状态：0停止，1开始，2暂停，3继续，4恢复(position, paused)
 */
public class MsgMediaRecordState extends Msg {

    public int state;
    public long position;
    public boolean paused;
}
