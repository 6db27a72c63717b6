/*
 * Passes a code, an id and a mode straight to the callback given at construction.
 */
package com.brilemex.paperless.presenter;

public class ResultForwarder {
	
	ThreeArgCallback callback;
	public ResultForwarder(ThreeArgCallback callback) {
		super();
		this.callback = callback;
	}
	
	public void forward(String code, String id, int mode){
		callback.onResult(code,id,mode);
	}
}
