/*
 * Connects Java code to the native socket library. Protected methods wrap native calls that start
 * and close UDP and TCP clients and servers and send messages. Private callback methods pass
 * results to the client and server callbacks that are currently set. Host info arriving as a
 * "key=value;key=value" string is split into IP and host name before it reaches the client
 * callback.
 */
package com.dravefen.net.socket;

import android.content.Context;
import android.util.Log;

/**
 * Singleton owning the native "dravefen_net" library; the private methods with no Java caller are invoked
 * from native code.
 */
public class SocketNativeTool {

	private static SocketNativeTool instance;
	private Context mContext;
	private JNIClientCallback clientCallback;
	private JNIServerCallback serverCallback;
	private SocketNativeTool(Context context){
		mContext = context;
	}

	public synchronized static SocketNativeTool getInstance(Context context) {
		if (instance == null) {
			instance = new SocketNativeTool(context);
		}
		return instance;
	}

	protected void setClientCallback(JNIClientCallback back) {
		clientCallback = back;
	}
	protected void setServerCallback(JNIServerCallback back) {
		serverCallback = back;
	}

	/**
	 * Each callback that is set receives the same log message, so a process acting as both client
	 * and server sees the message in both.
	 */
	private void logMessage(String msg) {
		Log.e("andy", msg);
		if (clientCallback != null) {
			clientCallback.logMessage(msg);
		}
		if (serverCallback != null) {
			serverCallback.logMessage(msg);
		}
	}

	private String getHostName() {
		if (serverCallback != null) {
			return serverCallback.getHostName();
		}
		return "";
	}

	private void onGetUDPServerInfo4Client(String info) {
	    Log.i("andy", "info="+info);
		if (info == null) {
			return;
		}
		String[] pairs = info.split(";");
		if (pairs.length < 2) {
			return;
		}
		String[] firstPair = pairs[0].split("=");
		String[] secondPair = pairs[1].split("=");
		if (firstPair.length < 2 || secondPair.length < 2) {
			return;
		}
		String ip = null;
		if (firstPair[0].contains("ip")) {
			ip = firstPair[1];
		}
		if (secondPair[0].contains("ip")) {
			ip = secondPair[1];
		}
		String hostname = null;
		if (firstPair[0].contains("hostname")) {
			hostname = firstPair[1];
		}
		if (secondPair[0].contains("hostname")) {
			hostname = secondPair[1];
		}
		
		if (clientCallback != null) {
			clientCallback.onGetHostInfo(ip, hostname);
		}
	}

	private void onNotify4Client(String info) {
	    Log.i("andy", "onNotify,info="+info);
	    if (clientCallback != null) {
            clientCallback.onNotify(info);
        }
	}

	/**
	 * The returned string is passed back to native code as the reply to a TCP request. It is ""
	 * when no server callback is set and may be null while ServerSocketManager is still buffering.
	 */
	private String replyTCPClient4Server(String request) {
		if (serverCallback != null) {
			return serverCallback.replyTCPClient(request);
		}
		return "";
	}


	/**
	 * The start wrappers catch exceptions, printing them for servers and discarding them for
	 * clients. The close, send and notify wrappers do not catch.
	 */
	protected void startUDPServer() {
	    try {
	        nativeStartUdpServer();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	protected void startTCPServer() {
	    try {
	        nativeStartTcpServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	protected void startUDPClient(String msg) {
	    try {
	        nativeStartUdpClient(msg);
        } catch (Exception e) {
        }
	}

	protected void startUDPClient2(String ip,String msg) {
	    try {
	        nativeStartUdpClient2(ip, msg);
        } catch (Exception e) {
        }
	}

	protected void startTCPClient(String ip, String msg) {
	    try {
	        nativeStartTcpClient(ip, msg);
        } catch (Exception e) {
        }
	}

	protected void notifyAllClient(String msg) {
	    nativeNotifyAllTCPClient(msg);
	}

	protected void closeUDPClient() {
	    nativeCloseUDPClient();
	}
	protected void closeUDPServer() {
	    nativeCloseUDPServer();
	}

	protected void closeTCPClient() {
	    nativeCloseTCPClient();
	}
	protected void closeTCPServer() {
	    nativeCloseTCPServer();
	}

	protected void sendTCPMessage(String msg) {
	    nativeSendTCPClientMsg(msg);
	}

	private native void nativeStartUdpServer();

	private native void nativeStartTcpServer();

	private native void nativeStartLocalServer(String path);

	private native void nativeStartUdpClient(String msg);
	
	private native void nativeStartUdpClient2(String ip, String msg);

	private native void nativeStartTcpClient(String ip, String msg);

	private native void nativeCloseUDPServer();

	private native void nativeCloseTCPServer();

	private native void nativeCloseUDPClient();

	private native void nativeCloseTCPClient();

	private native void nativeSendTCPClientMsg(String msg);

	private native void nativeNotifyAllTCPClient(String msg);


	static {
		// Runs when the class is first initialized, so the native methods are bound before
		// getInstance can return.
		System.loadLibrary("dravefen_net");
	}

	/**
	 * Implemented by ClientSocketManager, which registers itself when it searches for a host.
	 */
	public interface JNIClientCallback {

		void logMessage(String msg);
		void onNotify(String msg);
		void onGetHostInfo(String ip, String hostname);

	}

	/**
	 * Implemented by ServerSocketManager; the result of replyTCPClient becomes the TCP reply.
	 */
	public interface JNIServerCallback {

		void logMessage(String msg);
		String replyTCPClient(String msg);
		String getHostName();

	}
}
