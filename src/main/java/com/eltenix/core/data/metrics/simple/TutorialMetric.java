/*
 * A one-off metric under code "t" for a reached tutorial step. For example, step 4 serializes to
 * {"step":4} and is logged as "Tutorial step 4".
 */
package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Шаг обучения
 */
public class TutorialMetric extends Metric {

	private static final long serialVersionUID = 5L;

	public static final String CODE = "t";

	private final int step;

	public TutorialMetric(int step) {
		super(CODE, "Tutorial step " + step);
		this.step = step;
	}

	public int getStep() {
		return step;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put("step", step);
	}
}
