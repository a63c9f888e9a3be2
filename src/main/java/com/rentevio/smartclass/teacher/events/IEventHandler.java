/*
 * Contract for the message handlers: onHandleMessage returns true when it consumed a message, and
 * online and offline are lifecycle hooks around it.
 */
package com.rentevio.smartclass.teacher.events;

import android.content.Context;

import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.NetworkService;
import com.zenlatec.net.msg.Msg;

public interface IEventHandler extends NetworkService.OnReceiveMessageListener {
	void online(Context context);

	boolean onHandleMessage(INetworkUtils utils, String srcIP, Msg msg);

	void offline(Context context);
}
