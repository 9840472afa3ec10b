/*
 * Device helpers: the current Unix time in seconds, and the user ids. The ids come from the
 * Android id and are compared with the id saved in the session.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.provider.Settings;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.SessionStorage;

/**
 * Данные устройства
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	public static long getCurrentUnixTime() {
		// Integer division truncates, so 12999 ms gives 12.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * The device id is the user id. An id other than the stored one is stored, and a non-empty
	 * stored one is handed on as the previous id.
	 */
	public static void getUserIDs(Context context, UserIdsCallback callback) {
		String userId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// SDKClient.init must have run first, because the session storage comes from it.
		SessionStorage session = SDKClient.getInstance().getDataStorage();
		String storedId = session.getUserId();
		String previousUserId = null;
		// Example: with "device-1" stored and "device-2" read, prev becomes "device-1" and
		// "device-2" is saved. On the next call the two match and prev is null.
		if (userId != null && !userId.equals(storedId)) {
			if (storedId != null && !storedId.isEmpty())
				previousUserId = storedId;
			session.setUserId(userId);
			IOUtils.saveStorage(context, session, SessionStorage.CLASS_NAME);
		}
		callback.onUserIds(userId, previousUserId);
	}
}
