package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Хранилище метрик
 */
public class MetricsStorage implements Serializable {

	/**
	 * Метрики пользователя по уровням
	 */
	private HashMap<String, LevelMetrics> levels = new HashMap<String, LevelMetrics>();

	private static final long serialVersionUID = 5L;
	public static final String NAME = MetricsStorage.class.getSimpleName();

	/**
	 * Конструктор хранилища метрик
	 */
	public MetricsStorage() {
		super();
	}

	/**
	 * Конструктор хранилища метрик с заданным уровнем
	 * 
	 * @param level
	 *            Уровень пользователя
	 */
	public MetricsStorage(int level) {
		this();
		setLevel(level, null, false);
	}

	/**
	 * A zero timestamp and empty maps are left out of the JSON entirely, so a level with no data
	 * writes an empty object.
	 */
	private static void writeLevelData(JSONObject data, LevelData levelData)
			throws JSONException {
		if (levelData.getTimestamp() != 0) {
			data.put("timestamp", levelData.getTimestamp());
		}

		if (levelData.getBalance().size() > 0) {
			JSONObject balance = new JSONObject();

			for (Entry<String, Integer> entry : levelData.getBalance()
					.entrySet()) {
				balance.put(entry.getKey(), entry.getValue());
			}
			data.put("balance", balance);
		}

		if (levelData.getEarned().size() > 0) {
			JSONObject internal = new JSONObject();
			for (Entry<String, Integer> entry : levelData.getEarned()
					.entrySet()) {
				internal.put(entry.getKey(), entry.getValue());
			}
			data.put("earned", internal);
		}

		if (levelData.getSpent().size() > 0) {
			JSONObject internal = new JSONObject();
			for (Entry<String, Integer> entry : levelData.getSpent().entrySet()) {
				internal.put(entry.getKey(), entry.getValue());
			}
			data.put("spent", internal);
		}

		if (levelData.getBought().size() > 0) {
			JSONObject bought = new JSONObject();
			for (Entry<String, Integer> entry : levelData.getBought()
					.entrySet()) {
				bought.put(entry.getKey(), entry.getValue());
			}
			data.put("bought", bought);
		}
	}

	/**
	 * Добавить метрику в хранилище
	 * 
	 * @param userLevel
	 *            Уровень пользователя
	 * @param metric
	 *            Метрика
	 * @return Добавлена или нет метрика
	 */
	public synchronized boolean addMetric(int userLevel, Metric metric) {
		// The result is false when there is no network config or the metric is excluded. The level
		// key must already exist (see setLevel), because the lookup result is used directly.
		boolean result = false;
		NetworkStorage netSt = SDKClient.getInstance().getNetworkStorage();
		if (netSt != null) {
			if (netSt.isMetricAllowed(metric)) {
				result = levels.get(String.valueOf(userLevel)).addMetric(metric);
				if (result)
					CoreLog.i("ElteNix",
							"Event Add: " + metric.getMetricName());
				else
					CoreLog.i("ElteNix", "Failed add "
							+ metric.getMetricName() + " event");
			}
		}
		return result;
	}

	/**
	 * Конкатенация хранилищ
	 * 
	 * @param newStorage
	 */
	public void concatStorage(MetricsStorage newStorage) {
		if (newStorage != null) {
			// Levels missing here are adopted as the same LevelMetrics object from newStorage.
			// Existing levels get the data, metrics and aggregated metrics merged in.
			for (Entry<String, LevelMetrics> entry : newStorage.levels.entrySet()) {
				String key = entry.getKey();
				LevelMetrics value = entry.getValue();
				if (this.levels.get(entry.getKey()) == null) {
					// если в хранилище нет такого уровня - добавим
					this.levels.put(key, value);
				} else {
					// если у нас есть такое значение добавляем свойства
					LevelMetrics userStorage = this.levels.get(key);
					userStorage.mergeLevelData(value.getLevelData());
					userStorage.mergeMetrics(value.getMetrics());
					userStorage.mergeAggregatedMetrics(value.getAggregatedMetrics());
				}
			}
		}
	}

	/**
	 * Скопировать ресурсы уровней выше заданного
	 *
	 * @param configLevel
	 *            Уровень пользователя
	 * @param storage
	 *            Хранилище метрик
	 */
	public void copyEndLevelResources(int configLevel, MetricsStorage storage) {
		// Only levels above configLevel are taken. Their metrics are reset on the shared object,
		// which also empties them in the source storage.
		for (Entry<String, LevelMetrics> entry : storage.levels.entrySet()) {
			if (entry.getValue().getLevelData().getLevel() > configLevel) {
				LevelMetrics levelMetrics = entry.getValue();
				levelMetrics.resetMetrics();
				levels.put(entry.getKey(), levelMetrics);
			}
		}
	}

	/**
	 * Метрика существует или нет
	 * 
	 * @param metricCode
	 *            Код метрики
	 * @return Существует или нет метрика
	 */
	public boolean isMetricExist(String metricCode) {
		boolean result = false;
		for (Entry<String, LevelMetrics> entry : levels.entrySet()) {
			if (entry.getValue().isMetricExist(metricCode)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Установить уровень
	 * 
	 * @param level
	 *            Уровень
	 * @param balance
	 *            Баланс
	 * @param levelIsNew
	 *            Активность уровня
	 */
	public void setLevel(int level, HashMap<String, Integer> balance,
			boolean levelIsNew) {
		// Ensures both this level and the next one exist. For example, setLevel(3, ...) creates
		// "3" and "4", so counters credited to currentLevel + 1 always find an entry.
		String levelKey = String.valueOf(level);
		String newLevelKey = String.valueOf(level + 1);
		if (!levels.containsKey(levelKey)) {
			// если уровень не создан - создадим
			levels.put(levelKey, new LevelMetrics(level, levelIsNew,
					balance));
		} else {
			// если есть - дополним данными
			levels.get(levelKey).getLevelData().setNew(levelIsNew);
			levels.get(levelKey).getLevelData().setBalance(balance);
		}

		// закрываем предыдущий уровень и открываем последующий
		if (!levels.containsKey(newLevelKey)) {
			levels.put(newLevelKey, new LevelMetrics(level + 1, false,
					null));
		}
	}

	/**
	 * Кол-во всех метрик в хранилище
	 * 
	 * @return Кол-во всех метрик в хранилище
	 */
	public int size() {
		// Counts metrics only. Level data alone gives 0, and sendMetrics skips a storage of size
		// 0.
		int result = 0;
		for (LevelMetrics item : levels.values()) {
			result += item.getMetricsCount();
		}
		return result;
	}

	/**
	 * Преобразование хранилища метрик в json
	 * 
	 * @return Преобразованное хранилище метрик в json
	 */
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			for (Entry<String, LevelMetrics> entry : levels.entrySet()) {
				LevelData levelData = entry.getValue().getLevelData();
				ArrayList<Metric> metrics = entry.getValue()
						.getMetrics();
				HashMap<String, AggregatedMetric> aggregatedMetrics = entry
						.getValue().getAggregatedMetrics();
				// Only levels up to the current level of the data storage are written, so the
				// still-open next level is held back.
				if (levelData.getLevel() <= SDKClient.getInstance()
						.getDataStorage().getLevel()) {
					JSONObject data = new JSONObject();
					MetricsStorage.writeLevelData(data, levelData);
					JSONObject events = new JSONObject();
					if (metrics.size() > 0) {
						for (Metric metric : metrics) {
							if (!events.has(metric.getMetricCode())) {
								events.put(metric.getMetricCode(), new JSONArray());
							}
							events.getJSONArray(metric.getMetricCode()).put(
									metric.toJSON());
						}
					}

					if (aggregatedMetrics.size() > 0) {
						for (Entry<String, AggregatedMetric> aggMetricEntry : aggregatedMetrics
								.entrySet()) {
							AggregatedMetric aggMetric = aggMetricEntry
									.getValue();
							// Plain metrics come first. An aggregated metric whose code is already
							// present is skipped, and otherwise its "entries" value is used.
							if (!events.has(aggMetric.getMetricCode())) {
								events.put(aggMetric.getMetricCode(),
										aggMetric.toJSON().get("entries"));
							}
						}
					}
					if (events.length() > 0) {
						data.put("events", events);
					}
					result.put(entry.getKey(), data);
				}
			}

		} catch (Exception e) {
			CoreLog.e(NAME, "", e);
		}
		return result;
	}

	@Override
	public String toString() {
		return "MetricsStorage{" +
				"userMetrics=" + levels +
				'}';
	}

	/**
	 * Подсчитать покупки пользователя
	 * 
	 * @param currentLevel
	 *            Текущий уровень пользователя
	 * @param value
	 *            Значение покупки
	 * @param itemType
	 *            Тип покупки
	 */
	public void upBought(int currentLevel, int value, String itemType) {
		// Purchases are credited to the level after currentLevel. For example, currentLevel 2 goes
		// to "3", which setLevel(2, ...) creates.
		String levelKey = String.valueOf(currentLevel + 1);
		levels.get(levelKey).upBought(itemType, value);
	}

	/**
	 * Подсчитать заработанную валюту пользователя
	 * 
	 * @param currentLevel
	 *            Текущий уровень пользователя
	 * @param value
	 *            Значение валюты
	 * @param currencyName
	 *            Имя валюты
	 */
	public void upEarned(int currentLevel, int value, String currencyName) {
		String levelKey = String.valueOf(currentLevel + 1);
		levels.get(levelKey).upEarned(currencyName, value);
	}

	/**
	 * Подсчитать потраченную валюту пользователя
	 * 
	 * @param currentLevel
	 *            Текущий уровень пользователя
	 * @param value
	 *            Значение
	 * @param currencyName
	 *            Тип валюты
	 */
	public void upSpend(int currentLevel, int value, String currencyName) {
		String levelKey = String.valueOf(currentLevel + 1);
		levels.get(levelKey).upSpend(currencyName, value);
	}

}
