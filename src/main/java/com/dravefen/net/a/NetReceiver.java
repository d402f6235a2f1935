/*
 * Routes two broadcast actions to a ReceiverCallback: a log message or UDP server info. Each is
 * read from the intent's "data" string extra and handed on unchanged.
 */
package com.dravefen.net.a;

import android.content.Context;
import android.content.Intent;

public class NetReceiver extends ActionReceiver {

	public static final String ACTION_LOG_MSG = "action_log_msg";
	public static final String ACTION_GET_UDP_SERVER_INFO = "action_get_udp_server_info";

	public static final String[] ACTIONS = {
		ACTION_LOG_MSG,
		ACTION_GET_UDP_SERVER_INFO,
	};

	ReceiverCallback callback;

	public NetReceiver(Context context, ReceiverCallback back) {
		super(context);
		callback = back;
	}

	@Override
	public String[] getActions() {
		return ACTIONS;
	}

	/**
	 * Other actions are ignored, and nothing is forwarded when the callback is null. A missing
	 * "data" extra arrives at the callback as null.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_LOG_MSG.equals(action)) {
			String data = intent.getStringExtra("data");
			if (callback != null){
				callback.onLogMessage(data);
			}
		} else if (ACTION_GET_UDP_SERVER_INFO.equals(action)) {
			String data = intent.getStringExtra("data");
			if (callback != null){
				callback.onServerInfo(data);
			}
		}
	}

}
