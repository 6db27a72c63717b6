/*
 * Hook taking a code, an id and a mode, used by ResultForwarder.
 */
package com.brilemex.paperless.presenter;

public interface ThreeArgCallback {
	void onResult(String code, String id, int mode);
}
