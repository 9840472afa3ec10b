/*
 * Process-wide entry point holding the app key, the worker config and the session storage. init
 * must run before the save methods, which use the context and session it sets. init loads both
 * storages from app files, then asks the main server for a worker config. When the config arrives,
 * it replaces and saves the old one, and every storage queued at that moment is sent to the new
 * worker.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.network.WorkerServerCallback;
import com.eltenix.core.utils.IOUtils;

/**
 * Точка входа библиотеки
 */
public class SDKClient {

	private static final SDKClient INSTANCE = new SDKClient();

	private Context context;

	private String applicationKey;

	/**
	 * Конфигурация рабочего сервера
	 */
	private NetworkStorage networkStorage;

	/**
	 * Хранилище сессии: уровень и очередь неотправленных метрик
	 */
	private SessionStorage dataStorage;

	private SDKClient() {
	}

	public static SDKClient getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads the saved storages, asks the main server for the worker config, keeps and saves it,
	 * then sends the queued metrics to the new worker.
	 */
	public void init(Context context, String applicationKey) {
		// The application context is kept, not the caller's, so the singleton holds nothing tied
		// to a shorter-lived component.
		this.context = context.getApplicationContext();
		this.applicationKey = applicationKey;
		dataStorage = IOUtils.loadStorage(this.context, SessionStorage.class,
				SessionStorage.CLASS_NAME);
		// A missing or unreadable file gives null, so the session then starts empty.
		if (dataStorage == null)
			dataStorage = new SessionStorage();
		// On a first launch there is no saved file, so networkStorage stays null until the
		// callback runs.
		networkStorage = IOUtils.loadStorage(this.context, NetworkStorage.class,
				NetworkStorage.CLASS_NAME);

		MetricsSender.requestWorkerServer(this.context, new WorkerServerCallback() {
			@Override
			public void onReceived(NetworkStorage netStorage) {
				networkStorage = netStorage;
				// Saving the config lets the next start send its version, as the client test
				// checks.
				IOUtils.saveStorage(SDKClient.this.context, netStorage, NetworkStorage.CLASS_NAME);
				// A failed send queues its storage again, so only the storages queued now are
				// polled.
				for (int i = dataStorage.getStorageCount(); i > 0; i--)
					MetricsSender.sendMetrics(SDKClient.this.context, netStorage.getWorker(),
							dataStorage.pollStorage());
			}
		});
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	public NetworkStorage getNetworkStorage() {
		return networkStorage;
	}

	public SessionStorage getDataStorage() {
		return dataStorage;
	}

	public void saveToDataStorage(MetricsStorage storage) {
		dataStorage.addStorage(storage);
		// Each change is written at once, so the queue survives a restart. The client test shows
		// the queue keeping only the newest 100 storages.
		IOUtils.saveStorage(context, dataStorage, SessionStorage.CLASS_NAME);
	}

	public void setLastInteractionTime(long time) {
		// The interaction time is stored as the session's last-sent time and saved straight away.
		dataStorage.setLastSentTime(time);
		IOUtils.saveStorage(context, dataStorage, SessionStorage.CLASS_NAME);
	}
}
