/*
 * A counted event keyed by its name under code "ce". Events of this code merge into one per-name
 * count.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

/**
 * Пользовательское событие
 */
public class CustomEvent extends AggregatedMetric {

	private static final long serialVersionUID = 5L;

	public static final String CODE = "ce";

	public CustomEvent(String eventName) {
		super(CODE, eventName);
	}

	public String getEventName() {
		return getMetricName();
	}
}
