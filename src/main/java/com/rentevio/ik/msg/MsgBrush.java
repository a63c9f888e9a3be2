/*
 * Message whose constructor sets only action; the other fields stay at their defaults until the
 * sender fills those that action uses.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

import java.util.List;

/**
 * 画笔：0关闭，1打开(mode)，2清除，3颜色，4擦除(pointList, pointRadius)，5粗细
 */
public class MsgBrush extends Msg {

    public int action;
    public int mode;
    public int color;
    public int size;

    /**
     * 橡皮擦路径，依次为x, y
     */
    public List<Float> pointList;
    public float pointRadius;

    public MsgBrush(int action) {
        this.action = action;
    }
}
