/*
 * Counts occurrences per key instead of keeping one object per occurrence. A new instance counts
 * its key once, merge folds another instance's counts in, and toJSON writes the map under
 * "entries".
 */
package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

import java.util.HashMap;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Метрика, считающая записи по ключу
 */
public abstract class AggregatedMetric extends Metric {

	private static final long serialVersionUID = 5L;

	/**
	 * Кол-во записей по ключу
	 */
	private final HashMap<String, Integer> entries = new HashMap<String, Integer>();

	protected AggregatedMetric(String metricCode, String key) {
		super(metricCode, key);
		// The key is also the metric name, so every new instance starts with a count of 1 for that
		// name.
		entries.put(key, 1);
	}

	/**
	 * Adds the counts of another metric of the same code to this one.
	 */
	public void merge(AggregatedMetric metric) {
		for (Entry<String, Integer> entry : metric.entries.entrySet()) {
			Integer count = entries.get(entry.getKey());
			// Example: this {win:2} merged with {win:1, lose:1} becomes {win:3, lose:1}. The other
			// metric is left unchanged.
			entries.put(entry.getKey(), count == null ? entry.getValue() : count + entry.getValue());
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("entries", new JSONObject(entries));
		return result;
	}
}
