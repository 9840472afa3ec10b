/*
 * A counted purchase keyed by purchase id under code "igp", so repeated purchases of one id add to
 * a single count.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

/**
 * Внутриигровая покупка
 */
public class InGamePurchaseMetric extends AggregatedMetric {

	private static final long serialVersionUID = 5L;

	public static final String CODE = "igp";

	public InGamePurchaseMetric(String purchaseId) {
		super(CODE, purchaseId);
	}

	public String getPurchaseId() {
		return getMetricName();
	}
}
