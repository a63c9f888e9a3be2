package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 点评：category 0表扬，1待改进
 */
public class MsgReview extends Msg {

    public int category;
    public int optionIndex;
    public int optionScore;
    public String optionTag;
    public String[] studentIds;
}
