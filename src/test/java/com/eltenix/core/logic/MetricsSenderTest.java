/*
 * Checks MetricsSender against TestServer in three areas. The first is how a config reply's result
 * field chooses between keeping, clearing and rebuilding the config. The second is the query and
 * signature that a metrics send carries. The third is how failed sends and sends without an
 * address end up in the session queue.
 */
package com.eltenix.core.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricsSenderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Sets the server to answer with this body and status 200, then waits until the callback has
	 * delivered a config.
	 */
	private NetworkStorage requestConfig(String answer) {
		TestServer.reset(answer, 200);
		AtomicReference<NetworkStorage> received = new AtomicReference<>();
		MetricsSender.requestWorkerServer(context, received::set);
		TestServer.await(() -> received.get() != null);
		return received.get();
	}

	/**
	 * A storage with one "win" event at level 1, so it is not empty and no test config excludes
	 * it.
	 */
	private static MetricsStorage storageWithEvent() {
		MetricsStorage storage = new MetricsStorage(1);
		storage.addMetric(1, new CustomEvent("win"));
		return storage;
	}

	@Test
	public void workerConfigFollowsTheResult() {
		// Starts from a saved config that excludes "cheat", so later checks can tell kept data
		// from cleared data.
		TestServer.reset(TestServer.config("\"result\":1,", "{\"ce\":[\"cheat\"]}"), 200);
		TestServer.startClient();

		// 2 keeps the saved config but clears its exclusions and version.
		NetworkStorage cleared = requestConfig("{\"result\":2,\"worker\":\"w2\",\"countForRequest\":3}");
		assertEquals("w2", cleared.getWorker());
		assertEquals(3, cleared.getCountForRequest());
		assertEquals("", cleared.getConfigVersion());
		// Allowed now, although the saved config excluded it.
		assertTrue(cleared.isMetricAllowed(new CustomEvent("cheat")));

		// 1 and a missing result build the config from the response.
		NetworkStorage fresh = requestConfig(TestServer.config("\"result\":1,", "\"all\""));
		// The time and version come from TestServer.config, and "all" then refuses every metric.
		assertEquals(30000, fresh.getTimeForRequest());
		assertEquals("v1", fresh.getConfigVersion());
		assertFalse(fresh.isMetricAllowed(new CustomEvent("win")));
		NetworkStorage whole = requestConfig("{\"worker\":\"w3\",\"exclude\":{\"ce\":[]}}");
		assertEquals("w3", whole.getWorker());
		// A missing countForRequest reads as 0 here, unlike the 10 that an empty body gives.
		assertEquals(0, whole.getCountForRequest());
		// An empty "ce" list refuses every custom event.
		assertFalse(whole.isMetricAllowed(new CustomEvent("win")));

		// An empty body gives the defaults.
		NetworkStorage empty = requestConfig("");
		assertEquals("", empty.getWorker());
		assertEquals(120000, empty.getTimeForRequest());
		assertEquals(10, empty.getCountForRequest());
	}

	@Test
	public void sentMetricsCarryTheUserIdsAndASignature() throws Exception {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		TestServer.reset(TestServer.config("\"result\":1,", null), 200);
		SDKClient client = TestServer.startClient();
		MetricsSender.sendMetrics(context, TestServer.ADDRESS, storageWithEvent());
		TestServer.await(() -> client.getDataStorage().getLastSentTime() != 0);
		String query = TestServer.coreQueries.get(0);
		// The query starts with uid and the app key and ends with the sign, the hex SHA-256 of the
		// exact body the server received.
		assertTrue(query.startsWith("uid=device-1&id=app-key&sign="));
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(TestServer.coreBodies.get(0).getBytes("UTF-8"));
		// %064x of the unsigned digest pads to 64 hex digits, matching CoreAsyncTask's two digits
		// per byte, leading zeros included.
		assertTrue(query.endsWith(String.format("%064x", new BigInteger(1, digest))));

		// A new Android id makes the next send carry the old id as prev.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		MetricsSender.sendMetrics(context, TestServer.ADDRESS, storageWithEvent());
		TestServer.await(() -> TestServer.coreQueries.size() == 2);
		assertTrue(TestServer.coreQueries.get(1).startsWith("uid=device-2&prev=device-1&"));
	}

	@Test
	public void failedSendsAreTriedThreeTimesThenQueued() {
		TestServer.reset(TestServer.config("\"result\":1,", null), 500);
		SDKClient client = TestServer.startClient();
		MetricsSender.sendMetrics(context, TestServer.ADDRESS, storageWithEvent());
		// Status 500 fails every attempt, and after three attempts the storage is queued once.
		TestServer.await(() -> client.getDataStorage().getStorageCount() == 1);
		assertEquals(3, TestServer.coreQueries.size());
		assertEquals(3, TestServer.webBodies.size());
		// Nothing succeeded, so the last-sent time is still 0.
		assertEquals(0, client.getDataStorage().getLastSentTime());

		// Without an address the metrics are queued at once; an empty storage is not sent.
		MetricsSender.sendMetrics(context, "", storageWithEvent());
		assertEquals(2, client.getDataStorage().getStorageCount());
		// An empty storage is dropped: neither the queue nor the query count changes.
		MetricsSender.sendMetrics(context, TestServer.ADDRESS, new MetricsStorage(1));
		assertEquals(2, client.getDataStorage().getStorageCount());
		assertEquals(3, TestServer.coreQueries.size());
	}
}
