/*
 * Receives the current user id and the previous one, which is null unless the id has changed.
 */
package com.eltenix.core.utils;

public interface UserIdsCallback {

	void onUserIds(String userId, String previousUserId);
}
