/*
 * Message holding a teacher ID plus a begin and end time, both UNIX timestamps.
 */
package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

public class MsgDesktopLiveResult extends Msg {
    /**
     * 已上传结果的老师的ID
     */
    public String teacherId;
    /**
     * 开始时间（UNIX时间戳）
     */
    public long beginTime;
    /**
     * 结束时间（UNIX时间戳）
     */
    public long endTime;
}
