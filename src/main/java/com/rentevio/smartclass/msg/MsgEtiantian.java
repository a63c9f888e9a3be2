/*
 * Generic message pairing an integer action code with a JSON payload carried as a string; the
 * constants name codes 1 to 11 for action.
 */
package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

public class MsgEtiantian extends Msg {
    public static final int ACTION_OPEN_RACE = 1;
    public static final int ACTION_CLOSE_RACE = 2;
    public static final int ACTION_RACE_RESULT = 3;
    public static final int ACTION_OPEN_RANDOM = 4;
    public static final int ACTION_CLOSE_RANDOM = 5;
    public static final int ACTION_RANDOM_RESULT = 6;
    public static final int ACTION_RACE_WINDOW_OPENED = 7;
    public static final int ACTION_RACE_WINDOW_CLOSED = 8;
    public static final int ACTION_RANDOM_WINDOW_OPENED = 9;
    public static final int ACTION_RANDOM_WINDOW_CLOSED = 10;
    public static final int ACTION_REWARD_RESULT = 11;
    /**
     * No default is set, so an unassigned action is 0, which matches none of the constants.
     */
    public int action;
    public String jsonObject;   // json对象
}
