/*
 * Client-side front end to the shared SocketNativeTool. The searchHost methods register this
 * object as the client callback and start UDP discovery, while connectHost, request and
 * disconnectHost drive the TCP client. Native callbacks are relayed to the ActionResponseHandler
 * given to init.
 */
package com.dravefen.net.socket;

import android.content.Context;

import com.dravefen.net.util.ActionResponseHandler;

public class ClientSocketManager implements SocketNativeTool.JNIClientCallback{
    
    private static ClientSocketManager instance;
    private Context mContext;
    private ActionResponseHandler handler;
    private ClientSocketManager(Context context){
        mContext = context;
    }
    
    /**
     * Keeps the context from the first call; contexts passed in later calls are ignored.
     */
    public synchronized static ClientSocketManager getInstance(Context context) {
        if (instance == null) {
            instance = new ClientSocketManager(context);
        }
        return instance;
    }
    
    /**
     * Must run before any native callback arrives, since the callback methods use handler without
     * a null check.
     */
    public void init(ActionResponseHandler responseHandler) {
        handler = responseHandler;
    }
    
    public void searchHost(String msg) {
        SocketNativeTool.getInstance(mContext).setClientCallback(this);
        SocketNativeTool.getInstance(mContext).startUDPClient(msg);
    }
    
    public void searchHost2(String ip,String msg) {
        SocketNativeTool.getInstance(mContext).setClientCallback(this);
        SocketNativeTool.getInstance(mContext).startUDPClient2(ip, msg);
    }
    
    /**
     * Does not register the client callback, so notifications reach this object only once a
     * searchHost call has registered it.
     */
    public void connectHost(String ip, String msg) {
        SocketNativeTool.getInstance(mContext).startTCPClient(ip, msg);
    }
    
    public void disconnectHost(){
        SocketNativeTool.getInstance(mContext).closeTCPClient();
    }
    
    public void request(String msg) {
        SocketNativeTool.getInstance(mContext).sendTCPMessage(msg);
    }
    
    @Override
    public void logMessage(String msg) {
        handler.log(msg);
    }

    @Override
    public void onNotify(String msg) {
        handler.onNotify(msg);
    }

    /**
     * The argument order is swapped here: the handler receives the host name first, then the IP.
     */
    @Override
    public void onGetHostInfo(String ip, String hostName) {
        handler.onGetHost(hostName, ip);
      
    }

}
