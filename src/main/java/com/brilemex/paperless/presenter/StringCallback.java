/*
 * Hook receiving a raw data string, as ResultLoader delivers it.
 */
package com.brilemex.paperless.presenter;

public interface StringCallback {
	void onData(String dataString);
}
