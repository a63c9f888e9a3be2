package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 打开电子书
 */
public class MsgOpenEbook extends Msg {
}
