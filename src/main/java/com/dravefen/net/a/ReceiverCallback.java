/*
 * Receives the "data" strings that NetReceiver takes from broadcasts.
 */
package com.dravefen.net.a;

public interface ReceiverCallback {
	void onLogMessage(String msg);
	void onServerInfo(String info);
}
