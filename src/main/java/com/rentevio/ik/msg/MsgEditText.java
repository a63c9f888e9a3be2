/*
 * Plain message carrying the text content in one public string field.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 编辑文本
 */
public class MsgEditText extends Msg {

    public String content;
}
