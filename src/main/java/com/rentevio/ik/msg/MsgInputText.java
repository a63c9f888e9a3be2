/*
 * Message carrying one text string, set through its only constructor.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 输入文本
 */
public class MsgInputText extends Msg {

    public String text;

    public MsgInputText(String text) {
        this.text = text;
    }
}
