/*
 * Base of every metric: a code that groups metrics of one kind and a name used for logging, with
 * each subclass supplying its own JSON payload.
 */
package com.eltenix.core.data.metrics;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Метрика
 */
public abstract class Metric implements Serializable {

	/**
	 * Every class in the metric hierarchy uses this same value. If a saved class no longer
	 * matches, IOUtils.loadStorage fails the read and returns null.
	 */
	private static final long serialVersionUID = 5L;

	/**
	 * Код метрики (ключ в "events")
	 */
	private final String metricCode;

	/**
	 * Название метрики для лога
	 */
	private final String metricName;

	protected Metric(String metricCode, String metricName) {
		this.metricCode = metricCode;
		this.metricName = metricName;
	}

	public String getMetricCode() {
		return metricCode;
	}

	public String getMetricName() {
		return metricName;
	}

	public abstract JSONObject toJSON() throws JSONException;
}
