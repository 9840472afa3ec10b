/*
 * A one-off metric under code "sp" for a post to a social network. Each instance is kept
 * separately and serializes to just the network name, while the log name adds a prefix.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Публикация в социальной сети
 */
public class SocialPostMetric extends Metric {

	private static final long serialVersionUID = 5L;

	public static final String CODE = "sp";

	private final String networkName;

	public SocialPostMetric(String networkName) {
		super(CODE, "Social post " + networkName);
		this.networkName = networkName;
	}

	public String getNetworkName() {
		return networkName;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put("network", networkName);
	}
}
