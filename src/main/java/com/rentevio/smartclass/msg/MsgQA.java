package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 问答：action 0请求，1响应(err不为null时失败)，2发送图片(帧体)
 */
public class MsgQA extends Msg {

    public int action;
    public String content;
    public String err;
}
