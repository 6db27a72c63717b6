package com.brilemex.paperless.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Static wrapper: every request goes through the one shared client.
 */
public class ApiHelper {

    public static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * 发送API请求
     * @param c 上下文Context
     * @param path 链接路径
     * @param params 参数列表
     * @param callback 回调
     */
    public static void request(Context c, String path, RequestParams params, ResponseHandlerInterface callback){
        client.post(c,path,params,callback);
    }

    /**
     * Passes the flag straight to the shared client.
     */
    public static void setDebugMode(boolean debugMode){
        client.setURLEncodingEnabled(debugMode);
    }

}
