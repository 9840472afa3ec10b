/*
 * Checks SDKClient start-up against TestServer. The config is kept and saved, and the next start
 * sends the saved version and keeps the exclusions on result 0. The queue of unsent storages is
 * capped and is sent on restart.
 */
package com.eltenix.core.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.simple.TutorialMetric;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKClientTest {

	@Test
	public void startKeepsTheConfigAndSendsItsVersionNextTime() throws Exception {
		TestServer.reset(TestServer.config("\"result\":1,", "{\"ce\":[\"cheat\"]}"), 200);
		SDKClient client = TestServer.startClient();
		// The config points the worker at the test server itself.
		assertEquals(TestServer.ADDRESS, client.getNetworkStorage().getWorker());
		assertEquals("app-key", client.getApplicationKey());
		JSONObject sent = new JSONObject(TestServer.webBodies.get(0));
		// With no saved config on the first start, the version is null and is left out of the
		// request.
		assertFalse(sent.has("configVersion"));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.getString("package"));

		// Result 0 keeps the saved exclusions.
		TestServer.reset("{\"result\":0,\"worker\":\"" + TestServer.ADDRESS + "\"}", 200);
		client = TestServer.startClient();
		// The second start sends the version saved by the first.
		assertEquals("v1", new JSONObject(TestServer.webBodies.get(0)).getString("configVersion"));
		assertFalse(client.getNetworkStorage().isMetricAllowed(new CustomEvent("cheat")));
		assertEquals("v1", client.getNetworkStorage().getConfigVersion());
	}

	@Test
	public void queueKeepsTheNewestHundredAndIsSentOnTheNextStart() throws Exception {
		TestServer.reset(TestServer.config("\"result\":1,", null), 200);
		SDKClient client = TestServer.startClient();
		// Queues 101 storages, steps 0 to 100, into a queue that keeps 100.
		for (int step = 0; step <= 100; step++) {
			MetricsStorage storage = new MetricsStorage(1);
			storage.addMetric(1, new TutorialMetric(step));
			client.saveToDataStorage(storage);
		}
		// The oldest storage, step 0, was dropped.
		assertEquals(100, client.getDataStorage().getStorageCount());

		// A restart loads the queue and sends it to the worker of the new config.
		client.init(RuntimeEnvironment.getApplication(), "app-key");
		// Right after init the queue is still full, because sending waits for the config reply.
		assertEquals(100, client.getDataStorage().getStorageCount());
		TestServer.await(() -> TestServer.coreBodies.size() == 100);
		// Sent in queue order, oldest first, so body i holds step i+1.
		for (int step = 1; step <= 100; step++)
			assertTrue(TestServer.coreBodies.get(step - 1).contains("\"step\":" + step + "}"));
		// Every send succeeded, so nothing was queued again, and polling the empty queue gives
		// null.
		assertEquals(0, client.getDataStorage().getStorageCount());
		assertNull(client.getDataStorage().pollStorage());
	}
}
