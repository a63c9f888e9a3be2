package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 音频数据(ADTS)，数据在帧体中
 */
public class MsgAudioPlayData extends Msg {
}
