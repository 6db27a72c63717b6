package com.brilemex.paperless.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Static wrapper: every request goes through the one shared client.
 */
public class ApiHelper {

    public static AsyncHttpClient client = new AsyncHttpClient() {
        /**
         * Each request gets its own context over the shared one: the connection in use is kept in
         * the context, and requests running at once would otherwise read each other's.
         */
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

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
    public static void setUrlEncodingEnabled(boolean enabled){
        client.setURLEncodingEnabled(enabled);
    }

}
