/*
 * Checks how MetricsStorage files metrics and currency counters by level, applies the config's
 * exclusions, merges storages and copies end-of-level resources. The session level decides which
 * levels toJSON emits.
 */
package com.eltenix.core.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.simple.TutorialMetric;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricsStorageTest {

	private SDKClient client;

	@Before
	public void start() {
		// Before each test the client starts with a config that excludes the "cheat" custom event.
		TestServer.reset(TestServer.config("\"result\":1,", "{\"ce\":[\"cheat\"]}"), 200);
		client = TestServer.startClient();
	}

	@Test
	public void recordedMetricsAndCurrencyGoToTheirLevels() throws Exception {
		MetricsStorage storage = new MetricsStorage(1);
		// Refused by the exclusion, so it returns false and is not counted.
		assertFalse(storage.addMetric(1, new CustomEvent("cheat")));
		assertTrue(storage.addMetric(1, new CustomEvent("win")));
		assertTrue(storage.addMetric(1, new CustomEvent("win")));
		assertTrue(storage.addMetric(1, new TutorialMetric(4)));
		storage.upEarned(1, 10, "gold");
		storage.upSpend(1, 4, "gold");
		storage.upBought(1, 1, "sword");
		// Two entries: both "win" events fold into one aggregated entry, plus the tutorial step.
		assertEquals(2, storage.size());
		assertTrue(storage.isMetricExist("t"));

		// The session's level 1 holds back level 2.
		JSONObject json = storage.toJSON();
		// Aggregated events appear as name-to-count maps, and plain metrics as a list of their
		// JSON.
		assertEquals("{\"1\":{\"events\":{\"t\":[{\"step\":4}],\"ce\":{\"win\":2}}}}", json.toString());

		// After the session level rises to 2, the counters recorded at level 1 are read from key
		// "2".
		client.getDataStorage().setLevel(2);
		JSONObject second = storage.toJSON().getJSONObject("2");
		assertEquals(10, second.getJSONObject("earned").getInt("gold"));
		assertEquals(4, second.getJSONObject("spent").getInt("gold"));
		assertEquals(1, second.getJSONObject("bought").getInt("sword"));
	}

	@Test
	public void storagesMergeLevelByLevel() throws Exception {
		// At session level 5, every level of both storages is emitted.
		client.getDataStorage().setLevel(5);
		MetricsStorage first = new MetricsStorage(1);
		first.addMetric(1, new CustomEvent("win"));
		first.upEarned(1, 5, "gold");
		MetricsStorage second = new MetricsStorage(1);
		second.setLevel(2, null, true);
		second.addMetric(1, new CustomEvent("win"));
		second.addMetric(1, new CustomEvent("lose"));
		second.addMetric(2, new TutorialMetric(1));
		second.upEarned(1, 3, "gold");

		// Merging adds counts level by level: win 1+1 gives 2, and gold 5+3 gives 8.
		first.concatStorage(second);
		JSONObject json = first.toJSON();
		JSONObject events = json.getJSONObject("1").getJSONObject("events").getJSONObject("ce");
		assertEquals(2, events.getInt("win"));
		assertEquals(1, events.getInt("lose"));
		assertEquals(8, json.getJSONObject("2").getJSONObject("earned").getInt("gold"));
		assertTrue(json.getJSONObject("2").has("timestamp"));
		assertTrue(json.has("3"));

		// Only the levels above 1 are copied, without their metrics.
		MetricsStorage copy = new MetricsStorage();
		// Copying from level 1 takes second's higher levels with their counters only, so the copy
		// holds no metrics.
		copy.copyEndLevelResources(1, second);
		JSONObject copied = copy.toJSON();
		assertFalse(copied.has("1"));
		assertEquals(3, copied.getJSONObject("2").getJSONObject("earned").getInt("gold"));
		assertFalse(copied.getJSONObject("2").has("events"));
		assertEquals(0, copy.size());
	}
}
