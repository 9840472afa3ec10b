/*
 * Builds the JSON body of the request for a worker-server config. It holds the config version
 * passed in and the app's package name, which is read from the Context once, at construction.
 */
package com.eltenix.core.data;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Данные запроса конфигурации рабочего сервера
 */
public class WorkerRequestData {

	private final String configVersion;

	private final String packageName;

	public WorkerRequestData(Context context, String configVersion) {
		this.configVersion = configVersion;
		this.packageName = context.getPackageName();
	}

	/**
	 * A null config version is left out.
	 */
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put("configVersion", configVersion);
			result.put("package", packageName);
		} catch (JSONException e) {
			// A put failure is only logged, and the object built so far is still returned.
			CoreLog.e("ElteNix", "", e);
		}
		return result;
	}
}
