/*
 * Requests the list through ApiBusiness and passes the result_data string to the callback only
 * when result_code is 1.
 */
package com.brilemex.paperless.presenter;

import android.content.Context;

import com.brilemex.paperless.api.ApiCallback;
import com.brilemex.paperless.business.ApiBusiness;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultLoader{
	
	private Context context;
	private ApiBusiness serviceApi;
	private StringCallback callback;
	public ResultLoader(StringCallback callback, ApiBusiness serviceApi, Context context) {
		super();
		this.serviceApi = serviceApi;
		this.context = context;
		this.callback = callback;
	}
	
	public void loadData(){
		serviceApi.sendListRequest(context, new ApiCallback() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);
				try {
					String code = jsonObject.getString("result_code");
					// Any other code, or a missing key, leaves the callback uncalled; the JSON
					// error is only printed.
					if(code.equals("1")){
						String data = jsonObject.getString("result_data");
						callback.onData(data);
					}
				} catch (JSONException e) {	e.printStackTrace();}
			}
		});
	}

}
