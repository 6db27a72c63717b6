package com.brilemex.paperless.presenter;

/**
 * Passes its three arguments unchanged to the callback given at construction.
 */
public class ResultForwarder {
	
	ThreeArgCallback callback;
	public ResultForwarder(ThreeArgCallback callback) {
		super();
		this.callback = callback;
	}
	
	public void forward(String getId, String nullPid, int countDownPeriod){
		callback.onResult(getId,nullPid,countDownPeriod);
	}
}
