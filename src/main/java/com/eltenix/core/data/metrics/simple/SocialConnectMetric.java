/*
 * A one-off metric under code "sc" for a social network connection. Each instance is kept
 * separately, and its JSON holds only the network name, while the log name adds a prefix.
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Подключение к социальной сети
 */
public class SocialConnectMetric extends Metric {

	private static final long serialVersionUID = 5L;

	public static final String CODE = "sc";

	private final String networkName;

	public SocialConnectMetric(String networkName) {
		super(CODE, "Social connect " + networkName);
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
