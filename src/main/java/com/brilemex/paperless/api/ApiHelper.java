package com.brilemex.paperless.api;

import android.content.Context;

import com.a.a.a.o;
import com.a.a.a.p;

/**
 * Static wrapper: every request goes through the one shared client.
 */
public class ApiHelper {

    public static com.a.a.a.b client = new com.a.a.a.b();

    /**
     * 发送API请求
     * @param c 上下文Context
     * @param path 链接路径
     * @param params 参数列表
     * @param callback 回调
     */
    public static void request(Context c, String path, o params, p callback){
        client.a(c,path,params,callback);
    }

    /**
     * Passes the flag straight to the shared client.
     */
    public static void setDebugMode(boolean debugMode){
        client.a(debugMode);
    }

}
