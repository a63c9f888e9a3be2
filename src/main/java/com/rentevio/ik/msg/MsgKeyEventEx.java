/*
 * Key message whose flags field is a bit set: each setter ORs in its own power of two, so setters
 * combine and repeat harmlessly, e.g. setShiftFlag then setCtrlFlag gives 3, and a second
 * setShiftFlag still leaves 3.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 按键，可带Shift/Ctrl/Alt组合键
 */
public class MsgKeyEventEx extends Msg {

    public static final int FLAG_SHIFT = 1;
    public static final int FLAG_CTRL = 2;
    public static final int FLAG_ALT = 4;

    public int keyCode;

    /**
     * FLAG_* 的组合
     */
    public int flags;

    public MsgKeyEventEx(int keyCode) {
        this.keyCode = keyCode;
    }

    public void setShiftFlag() {
        flags |= FLAG_SHIFT;
    }

    public void setCtrlFlag() {
        flags |= FLAG_CTRL;
    }

    public void setAltFlag() {
        flags |= FLAG_ALT;
    }
}
