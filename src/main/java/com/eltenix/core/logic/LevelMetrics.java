/*
 * Collects one level's metrics and currency counters. Plain metrics are kept in order in a list,
 * while aggregated ones are folded into a single instance per code. The merge methods fold another
 * level's data into this one, and resetMetrics drops the metrics but keeps the level data.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

/**
 * Метрики уровня
 */
public class LevelMetrics implements Serializable {

	private static final long serialVersionUID = 5L;

	/**
	 * Данные уровня
	 */
	private final LevelData levelData;

	/**
	 * Простые метрики
	 */
	private final ArrayList<Metric> metrics = new ArrayList<Metric>();

	/**
	 * Агрегированные метрики по коду
	 */
	private final HashMap<String, AggregatedMetric> aggregatedMetrics = new HashMap<String, AggregatedMetric>();

	public LevelMetrics(int level, boolean isNew, HashMap<String, Integer> balance) {
		levelData = new LevelData(level, isNew);
		levelData.setBalance(balance);
	}

	public LevelData getLevelData() {
		return levelData;
	}

	public ArrayList<Metric> getMetrics() {
		return metrics;
	}

	public HashMap<String, AggregatedMetric> getAggregatedMetrics() {
		return aggregatedMetrics;
	}

	/**
	 * An aggregated metric merges into the one of its code; any other is appended.
	 */
	public boolean addMetric(Metric metric) {
		if (metric instanceof AggregatedMetric) {
			// The first aggregated metric of a code is stored as the object passed in and becomes
			// the target of later merges. A caller still holding that object will therefore see
			// its counts grow, and so will another LevelMetrics it came from through
			// mergeAggregatedMetrics.
			AggregatedMetric stored = aggregatedMetrics.get(metric.getMetricCode());
			if (stored == null)
				aggregatedMetrics.put(metric.getMetricCode(), (AggregatedMetric) metric);
			else
				stored.merge((AggregatedMetric) metric);
			return true;
		}
		return metrics.add(metric);
	}

	/**
	 * Counters are added up; a non-empty balance and a new mark are taken over.
	 */
	public void mergeLevelData(LevelData data) {
		for (Entry<String, Integer> entry : data.getEarned().entrySet())
			levelData.upEarned(entry.getKey(), entry.getValue());
		for (Entry<String, Integer> entry : data.getSpent().entrySet())
			levelData.upSpend(entry.getKey(), entry.getValue());
		for (Entry<String, Integer> entry : data.getBought().entrySet())
			levelData.upBought(entry.getKey(), entry.getValue());
		// An empty balance counts as no news, so the older balance stays. The new mark always
		// takes the incoming value, even false.
		if (!data.getBalance().isEmpty())
			levelData.setBalance(data.getBalance());
		levelData.setNew(data.isNew());
	}

	public void mergeMetrics(ArrayList<Metric> newMetrics) {
		// Appends without checking for duplicates, and the same instances then belong to both
		// lists.
		metrics.addAll(newMetrics);
	}

	public void mergeAggregatedMetrics(HashMap<String, AggregatedMetric> newMetrics) {
		// Routed through addMetric, so a code that is already present is merged instead of
		// replaced.
		for (AggregatedMetric metric : newMetrics.values())
			addMetric(metric);
	}

	public void resetMetrics() {
		// Level data and its counters stay, so only getMetricsCount drops to zero.
		metrics.clear();
		aggregatedMetrics.clear();
	}

	public boolean isMetricExist(String code) {
		// Aggregated metrics are found by map key, while plain ones need a scan of the list.
		if (aggregatedMetrics.containsKey(code))
			return true;
		for (Metric metric : metrics)
			if (metric.getMetricCode().equals(code))
				return true;
		return false;
	}

	public int getMetricsCount() {
		// Each aggregated code counts once, whatever its per-key totals. For example, two "win"
		// events plus one tutorial step give 2.
		return metrics.size() + aggregatedMetrics.size();
	}

	public void upBought(String key, int value) {
		levelData.upBought(key, value);
	}

	public void upEarned(String key, int value) {
		levelData.upEarned(key, value);
	}

	public void upSpend(String key, int value) {
		levelData.upSpend(key, value);
	}

	@Override
	public String toString() {
		return levelData + "\nMetrics: " + getMetricsCount();
	}
}
