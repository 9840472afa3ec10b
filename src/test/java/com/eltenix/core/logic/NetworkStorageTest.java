/*
 * Checks how NetworkStorage reads a config's "exclude" field. "all" refuses every metric. A code
 * mapped to a list refuses the listed names, steps, purchase ids or networks. An empty list
 * refuses the whole code, and an entry of the wrong shape is ignored.
 */
package com.eltenix.core.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TutorialMetric;

import org.json.JSONObject;
import org.junit.Test;

public class NetworkStorageTest {

	@Test
	public void excludeAllRefusesEveryMetric() throws Exception {
		NetworkStorage storage = new NetworkStorage(new JSONObject("{\"exclude\":\"all\"}"));
		assertFalse(storage.isMetricAllowed(new TutorialMetric(1)));
		assertFalse(storage.isMetricAllowed(new CustomEvent("win")));
	}

	@Test
	public void listedValuesAndEmptyListsAreRefused() throws Exception {
		NetworkStorage storage = new NetworkStorage(new JSONObject("{\"exclude\":{\"ce\":[\"cheat\"],"
				+ "\"t\":[2],\"igp\":[\"gem\"],\"sc\":[\"fb\"],\"sp\":[]}}"));
		assertFalse(storage.isMetricAllowed(new CustomEvent("cheat")));
		assertTrue(storage.isMetricAllowed(new CustomEvent("win")));
		// Tutorial metrics match by step number, so 2 is refused and 3 is allowed.
		assertFalse(storage.isMetricAllowed(new TutorialMetric(2)));
		assertTrue(storage.isMetricAllowed(new TutorialMetric(3)));
		assertFalse(storage.isMetricAllowed(new InGamePurchaseMetric("gem")));
		assertTrue(storage.isMetricAllowed(new InGamePurchaseMetric("coin")));
		// Social metrics match by network name, not by their prefixed log name.
		assertFalse(storage.isMetricAllowed(new SocialConnectMetric("fb")));
		assertTrue(storage.isMetricAllowed(new SocialConnectMetric("vk")));
		// The empty "sp" list refuses even a network it doesn't name.
		assertFalse(storage.isMetricAllowed(new SocialPostMetric("vk")));
		// After clearing, nothing is excluded.
		storage.clearExclude();
		assertTrue(storage.isMetricAllowed(new SocialPostMetric("vk")));
	}

	@Test
	public void malformedExcludeIsSkipped() throws Exception {
		// An array instead of an object is skipped, so nothing is excluded.
		NetworkStorage storage = new NetworkStorage(new JSONObject("{\"exclude\":[\"ce\"]}"));
		assertTrue(storage.isMetricAllowed(new CustomEvent("win")));
		// Only the malformed "ce" entry is skipped, and the valid "t" list still applies.
		storage = new NetworkStorage(new JSONObject("{\"exclude\":{\"ce\":\"cheat\",\"t\":[2]}}"));
		assertTrue(storage.isMetricAllowed(new CustomEvent("cheat")));
		assertFalse(storage.isMetricAllowed(new TutorialMetric(2)));
	}
}
