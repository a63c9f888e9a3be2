package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 停止播放音频
 */
public class MsgAudioPlayStop extends Msg {
}
