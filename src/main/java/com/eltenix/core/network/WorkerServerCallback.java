/*
 * Callback that receives the NetworkStorage built from the main server's config reply.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.NetworkStorage;

public interface WorkerServerCallback {

	void onReceived(NetworkStorage netStorage);
}
