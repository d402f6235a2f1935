/*
 * Server-side front end to SocketNativeTool. initServer registers this object as the server
 * callback and starts the UDP and TCP servers once, and exitServer closes both. Native code calls
 * back here to log, to get the host name or to answer a TCP request, all through the
 * ActionRequestHandler.
 */
package com.dravefen.net.socket;

import android.content.Context;
import android.util.Log;

import com.dravefen.net.util.ActionRequestHandler;

import org.json.JSONObject;

public class ServerSocketManager implements SocketNativeTool.JNIServerCallback {

	private static ServerSocketManager instance;
	private Context mContext;
	private ActionRequestHandler handler;
	/**
	 * Makes repeated initServer calls do nothing, keeping the first handler, until exitServer
	 * clears the flag.
	 */
	private boolean isInit;

	private ServerSocketManager(Context context) {
	    mContext = context;
	}

	public synchronized static ServerSocketManager getInstance(Context context) {
	    if (instance == null) {
	        instance = new ServerSocketManager(context);
	    }
	    return instance;
	}

	public void initServer(ActionRequestHandler handler) {
	    if (isInit) {
	        return;
	    }
	    this.handler = handler;
	    SocketNativeTool mNative = SocketNativeTool.getInstance(mContext);
	    mNative.setServerCallback(this);
	    mNative.startUDPServer();
	    mNative.startTCPServer();
	    isInit = true;
	}

	public void exitServer() {
	    closeUDPServer();
	    closeTCPServer();
	    isInit = false;
	}

	public void notifyAllClient(String notify) {
	    SocketNativeTool.getInstance(mContext).notifyAllClient(notify);
	}

	private void closeUDPServer() {
	   SocketNativeTool.getInstance(mContext).closeUDPServer();
	}

	private void closeTCPServer() {
	    SocketNativeTool.getInstance(mContext).closeTCPServer();
	}

	@Override
	public void logMessage(String msg) {
	    handler.log(msg);
	}

	// 缓存请求内容
	StringBuffer requestBuffer = new StringBuffer();

	/**
	 * Reassembles JSON requests that arrive split. A message that parses on its own is answered at
	 * once and clears the buffer; otherwise it is appended and the whole buffer is tried. For
	 * example, "{\"a\":" returns null with the buffer kept, then "1}" completes "{\"a\":1}", which
	 * is answered. A null result means no reply yet.
	 */
	@Override
	public String replyTCPClient(String msg) {
	    Log.e("andy", "request=" + msg);
	    try {
	        // 看是否能够将请求转换为json对象
	        new JSONObject(msg);
	        requestBuffer = new StringBuffer();
	        return handler.response(msg);
	    } catch (Exception e) {
	        requestBuffer.append(msg);
	        try {
	            // 看是否能将缓存的内容转换为json对象
	            String buffered = requestBuffer.toString();
	            new JSONObject(buffered);
	            requestBuffer = new StringBuffer();
	            return handler.response(buffered);
	        } catch (Exception e2) {
	            // Buffer still incomplete: it is kept for the next fragment and nothing is answered
	            // yet; text that cannot start a JSON object is dropped.
	            if (!requestBuffer.toString().trim().startsWith("{")) {
	                requestBuffer = new StringBuffer();
	            }
	            return null;
	        }
	    }
	}

    /**
     * Depends on initServer having set the handler.
     */
    @Override
    public String getHostName() {
       return handler.getHostName();
    }

}
