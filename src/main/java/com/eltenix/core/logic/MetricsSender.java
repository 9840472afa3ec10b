/*
 * Sends collected metrics over the network in two steps. requestWorkerServer asks the main server
 * which worker host to use and reports the resulting NetworkStorage through a callback.
 * sendMetricsWithUserIds then posts a MetricsStorage as JSON to that worker. Both run through
 * CoreAsyncTask, so results arrive in callbacks rather than as return values. A failed post asks
 * for a fresh worker and tries again, up to three attempts in all, after which the metrics are
 * handed to SDKClient to keep in its data storage.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.WorkerRequestData;
import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.network.WorkerServerCallback;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.UserIdsCallback;
import com.eltenix.core.utils.log.CoreLog;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricsSender {

	private static String LOG_TAG = MetricsSender.class.getSimpleName();

	public static void requestWorkerServer(final Context context,
										   final WorkerServerCallback callback) {
		// This is the previously saved storage, if any. Its config version goes into the request,
		// and result cases 0 and 2 below reuse this object.
		NetworkStorage netStorage = IOUtils.loadStorage(context,
				NetworkStorage.class, NetworkStorage.CLASS_NAME);

		Request request = new Request(NetworkConsts.MAIN_SERVER + "/web");
		request.addParameter("f", "get_worker_server_url_v3");
		request.addParameter("id", SDKClient.getInstance().getApplicationKey());
		request.setNeedSigned(true);

		JSONObject jsonContent = new WorkerRequestData(context, netStorage != null ? netStorage
				.getConfigVersion() : null).toJSON();

		request.setPostData(jsonContent.toString().getBytes());

		CoreAsyncTask task = new CoreAsyncTask(new OnRequestSend() {
			@Override
			public void OnSend(Response response) {
				NetworkStorage st = null;
				try {
					String resMes = response.getResponseMessage();
					if (resMes != null && !resMes.equals("")) {
						JSONObject content = new JSONObject(resMes);

						// Defaults to -1 when the key is missing; any negative result builds the
						// storage straight from the whole response.
						int result = content.optInt("result", -1);

						// параметры именно текущего запроса
						String worker = content.optString("worker");
						int timeForRequest = content.optInt("timeForRequest");
						int countForRequest = content.optInt("countForRequest");
						int eventParamsCount = content
								.optInt("eventParamsCount");

						// Result 0 keeps the saved storage, 1 builds a new one from the response,
						// and 2 keeps the saved one but clears its exclusions and config version.
						// Any other non-negative value ends with a fresh empty storage. In every
						// case the worker and request limits from this response overwrite the
						// stored ones.
						if (result >= 0) {
							switch (result) {
								case 0:
									st = netStorage;
									break;
								case 1:
									st = new NetworkStorage(content);
									break;
								case 2:
									st = netStorage;
									if (st != null) {
										st.clearExclude();
										st.resetConfigVersion();
									}
									break;
							}

							if (st == null)
								st = new NetworkStorage();
							st.setWorker(worker);
							st.setTimeForRequest(timeForRequest);
							st.setCountForRequest(countForRequest);
							st.setEventParamsCount(eventParamsCount);
						} else {
							st = new NetworkStorage(content);
						}

							/* 0 - old ver
                             * 1 - new ver
                             * 2 - clear
                             */
					}
				} catch (JSONException ex) {
					CoreLog.e("ElteNix", "", ex);
				}
				// Empty or unparsable responses still reach the callback with a default storage,
				// so the callback always receives a non-null object.
				if (st == null)
					st = new NetworkStorage();
				if (callback != null)
					callback.onReceived(st);
			}
		});
		task.execute(request);
	}

	public static void sendMetrics(final Context context,
								   final String serverAddress, final MetricsStorage metrics) {
		sendMetricsWithUserIds(context, serverAddress, metrics, 1);
	}

	/**
	 * attempt counts from 1: on failure, attempts 1 and 2 start a new worker lookup and retry,
	 * while attempt 3 saves the metrics instead.
	 */
	static void sendMetricsWithUserIds(final Context context,
											  final String serverAdress, final MetricsStorage metrics,
											  final int attempt) {
		if (metrics == null || metrics.size() == 0)
			return;
		// With no worker address the metrics are kept locally instead of being sent.
		if (serverAdress == null || serverAdress.isEmpty()) {
			CoreLog.i(LOG_TAG, "Not active node server. Save ...");
			SDKClient.getInstance().saveToDataStorage(metrics);
			return;
		}
		DeviceUtils.getUserIDs(context, new UserIdsCallback() {
			@Override
			public void onUserIds(String userId, String previousUserId) {

				Request request = new Request(serverAdress + "/core");
				request.addParameter("uid", userId);
				// The prev parameter is added only when a previous user id exists.
				if (previousUserId != null)
					request.addParameter("prev", previousUserId);
				request.addParameter("id", SDKClient.getInstance()
						.getApplicationKey());
				request.setNeedSigned(true);
				request.setPostData(metrics.toJSON().toString().getBytes());

				CoreAsyncTask task = new CoreAsyncTask(new OnRequestSend() {
					@Override
					public void OnSend(Response response) {
						if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
							CoreLog.i(LOG_TAG, "Error: "
									+ response.getResponseCode());
							switch (response.getResponseCode()) {
								case HttpURLConnection.HTTP_BAD_REQUEST:
								case HttpURLConnection.HTTP_FORBIDDEN:
								case HttpURLConnection.HTTP_INTERNAL_ERROR:
								// Every non-200 code takes this same path; the listed codes add
								// nothing beyond the default case.
								default:
									if (attempt < 3) {
										requestWorkerServer(context,
												new WorkerServerCallback() {
													@Override
													public void onReceived(
															NetworkStorage netStorage) {
														String newAdress = netStorage
																.getWorker();
														sendMetricsWithUserIds(context,
																newAdress, metrics, attempt + 1);
													}
												});
									} else {
										if (serverAdress != null
												&& !serverAdress.isEmpty()) {
											SDKClient.getInstance()
													.saveToDataStorage(metrics);
										}
									}
									break;
							}
						} else {
							// Only a 200 reply updates the last interaction time.
							SDKClient.getInstance()
									.setLastInteractionTime(DeviceUtils
											.getCurrentUnixTime());
						}
					}
				});
				task.execute(request);
			}
		});
	}
}
