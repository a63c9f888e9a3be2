package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 任务开关：action 1打开，0关闭，2错误(err)
 */
public class MsgSwitchButton extends Msg {

    public int action;
    public int taskId;
    public String[] userIds;
    public String err;
}
