/*
 * Reconnects the shared TcpSocketManager on a network change when a network is up and a server
 * address is set, or shows a toast and clears its connecting flag when no network is up; the first
 * broadcast an instance gets is ignored.
 */
package com.brilemex.paperless.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.brilemex.paperless.app.App;
import com.brilemex.paperless.tcp.TcpSocketManager;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.util.ToastUtil;

/**
 * 网络状态变化广播接收器
 */
public class ConnectionReceiver extends BroadcastReceiver {
    /**
     * False until the first broadcast arrives, which only sets it and never triggers a reconnect.
     */
    private boolean registered=false;
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.e("Tag","网络发生变化~·");
    	if(registered){
    		if(isNetworkAvailable(context)){
    			// An empty IP or a port of 0 means no server is configured, so nothing happens.
    			if(!ProtocolUtil.isEmptyString(App.serverIp)&&App.serverPort!=0){
    				TcpSocketManager.getInstance().connecting=true;
    	    		TcpSocketManager.getInstance().connect();
    	    		Log.e("Tag","网络连接成功~·");
    			}
    		}else{
    			ToastUtil.showToast(context, "当前无网络连接！");
    			TcpSocketManager.getInstance().connecting=false;
    		}
    	}
    	else{
    		//默认首次接到广播
			registered = true;
		}
    }
    
    /**
     * False for a null context or no active network; otherwise the active network's availability.
     */
    public boolean isNetworkAvailable(Context context){
    	if(context!=null){
    		ConnectivityManager 				connectivityManager = null;
        	NetworkInfo 						activeNetInfo = null;
        	
        	connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	activeNetInfo = connectivityManager.getActiveNetworkInfo();
        	if(activeNetInfo!=null){
        		return activeNetInfo.isAvailable();
        	}else{
        		return false;
        	}
    	}
    	else{
    		return false;
    	}
    }
}
