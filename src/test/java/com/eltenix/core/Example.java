/*
 * Runs the library end to end under Robolectric against a stub server: the client starts, two
 * levels of metrics are recorded in one storage, and the storage is sent to the worker. waitFor
 * idles the main looper because CoreAsyncTask delivers responses there, and callbacks run only
 * when the looper is idled. The server address goes into a system property before the client is
 * used.
 */
package com.eltenix.core;

import android.content.Context;
import android.provider.Settings;

import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.simple.TutorialMetric;
import com.eltenix.core.logic.MetricsSender;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.stubs.StubServer;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The library as a game uses it, against the stub servers: `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void playTwoLevels() throws Exception {
		StubServer stub = new StubServer(Paths.get("stubs", "config.json"));
		// This must come before anything loads NetworkConsts, which reads the property only once.
		System.setProperty("eltenix.main.server", stub.getAddress());
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");

		SDKClient client = SDKClient.getInstance();
		client.init(context, "example-app-key");
		// init returns before the config arrives, and the callback sets the network storage once
		// the looper runs.
		waitFor(() -> client.getNetworkStorage() != null);
		NetworkStorage config = client.getNetworkStorage();
		System.out.println("Config received: worker " + config.getWorker() + ", version "
				+ config.getConfigVersion() + ", " + config.getCountForRequest() + " metrics or "
				+ config.getTimeForRequest() + " ms a request");

		MetricsStorage storage = new MetricsStorage(1);
		storage.addMetric(1, new TutorialMetric(1));
		storage.addMetric(1, new TutorialMetric(2));
		storage.addMetric(1, new CustomEvent("enemy_killed"));
		storage.addMetric(1, new CustomEvent("enemy_killed"));
		// Prints whether this event is accepted, which depends on the exclusions in the stub's
		// config.
		System.out.println("Excluded event accepted: " + storage.addMetric(1, new CustomEvent("debug_event")));
		storage.upEarned(1, 120, "gold");
		storage.upSpend(1, 30, "gold");

		HashMap<String, Integer> balance = new HashMap<String, Integer>();
		balance.put("gold", 90);
		// The storage tests show that the session level decides which levels toJSON emits, so it
		// is raised together with the storage's level.
		client.getDataStorage().setLevel(2);
		storage.setLevel(2, balance, true);
		storage.addMetric(2, new CustomEvent("enemy_killed"));
		storage.addMetric(2, new InGamePurchaseMetric("sword"));
		storage.upBought(2, 1, "sword");
		storage.upSpend(2, 50, "gold");

		System.out.println("Sending: " + storage.toJSON().toString(2));
		MetricsSender.sendMetrics(context, config.getWorker(), storage);
		// A successful send sets the session's last-sent time, and that is what ends the wait.
		waitFor(() -> client.getDataStorage().getLastSentTime() != 0);
		stub.stop();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 s in all, idling the main looper each round so
		// queued callbacks run.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		if (!done.getAsBoolean())
			throw new AssertionError("no answer from the stub server");
	}
}
