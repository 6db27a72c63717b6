/*
 * Base request callback whose failure, progress and success hooks do nothing unless overridden.
 */
package com.brilemex.paperless.api;

import android.content.Context;

import org.json.JSONObject;

public class ApiCallback {
    public void onFailure(Context c){
    }

    public void onProgress(int progress, int total){
    }


    public void onSuccess(JSONObject jsonObject){

    }



}
