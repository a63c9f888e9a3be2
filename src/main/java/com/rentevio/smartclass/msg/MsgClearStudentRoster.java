package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 清空学生花名册
 */
public class MsgClearStudentRoster extends Msg {
}
