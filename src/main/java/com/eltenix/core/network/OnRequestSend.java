/*
 * Callback that CoreAsyncTask calls on the main thread with the response it received.
 */
package com.eltenix.core.network;

public interface OnRequestSend {

	void OnSend(Response response);
}
