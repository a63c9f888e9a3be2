/*
 * Starts a QA session. startQA remembers the content source and sends a MsgQA with action 0. When
 * a MsgQA with action 1 comes back, the handler, on the UI thread, either shows its error text or
 * opens QAActivity carrying that source.
 */
package com.rentevio.smartclass.teacher.events;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.rentevio.smartclass.msg.MsgQA;
import com.rentevio.smartclass.teacher.QAActivity;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

public class QAEventHandler implements IEventHandler {
	private QAActivity.ContentSource source;

	@Override
	public boolean onHandleMessage(INetworkUtils utils, String srcIP, final Msg msg) {
		if (msg instanceof MsgQA) {
			final MsgQA params = (MsgQA) msg;
			utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Messages with other action values are consumed but ignored.
					if (params.action == 1) {
						openQA(utils.getContext(), params.err);
					}
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void online(Context context) {

	}

	@Override
	public void offline(Context context) {

	}

	private void openQA(Context context, String errmsg) {
		if (errmsg != null) {
			Toast.makeText(context, errmsg, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(context, QAActivity.class);
			// CLEAR_TOP brings an existing QAActivity to the top by clearing the activities above
			// it, instead of stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("content_source", source);
			context.startActivity(intent);
		}
	}

	public void startQA(INetworkUtils utils, QAActivity.ContentSource source) {
		this.source = source;
		MsgQA msg = new MsgQA();
		msg.action = 0;
		utils.sendMsgAsync(null, msg);
	}
}
