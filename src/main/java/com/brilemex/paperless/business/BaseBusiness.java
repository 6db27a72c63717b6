/*
 * Supplies the JSON fields every request shares and the single HTTP path all requests take.
 * Subclasses add their keys to the object from buildCommonParams, then sendRequest posts the form
 * params to App's server URL through ApiHelper. It reports back through the caller's ApiCallback.
 */
package com.brilemex.paperless.business;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.api.ApiHelper;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseBusiness {

	/**
	 * Stored at construction; sendRequest ignores it and uses its own context argument for both
	 * the request and the failure callback.
	 */
	public Context context;

	public BaseBusiness(Context context) {
		super();
		this.context = context;
	}

	protected JSONObject buildCommonParams() {
		// A new object is made on each call, so keys one request adds never carry over into the
		// next.
		JSONObject root = new JSONObject();
		try {
			root.put("package", "com.brilemex.paperless");
			root.put("version", "1");
			root.put("device", "0000");
			root.put("device_type", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root;
	}

	protected void sendRequest(final Context context, RequestParams params, final ApiCallback callback) {
		// Only a JSONObject success body reaches callback.onSuccess. The three failure overloads
		// all end in callback.onFailure(context), which drops the status code, headers and
		// throwable.
		ApiHelper.request(context, App.getServerUrl(), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.e("BaseBusiness",response.toString());
					callback.onSuccess(response);
			}
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				callback.onProgress(bytesWritten, totalSize);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				callback.onFailure(context);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				Log.e("BaseBusiness","网络错误请检查@@3");
				callback.onFailure(context);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
				Log.e("BaseBusiness","网络错误请检查@@0");
				callback.onFailure(context);
			}
		});
		Log.e("BaseBusiness", "----------" + App.getServerUrl());
	}
}
