/*
 * Message type with no fields of its own; only its class identifies it.
 */
package com.rentevio.ik.msg;

import com.zenlatec.net.msg.Msg;

public class MsgPCCamera extends Msg {
}
