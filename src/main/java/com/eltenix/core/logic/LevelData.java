/*
 * Holds per-level player data: a level number, a new-level flag with the time it was set, and four
 * string-keyed integer tallies for balance, spent, earned and bought. The up* methods add to a
 * tally and create the key on first use. The getters hand out the live maps, so a caller that
 * changes a returned map changes this object. Because the class is Serializable, the whole object,
 * maps included, can be stored and restored as one unit.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Данные уровня
 */
public class LevelData implements Serializable {

	private static final String CLASS_NAME = LevelData.class.getSimpleName();

	/**
	 * Метка изменений
	 */
	private boolean newLevel = false;

	/**
	 * Время записи изменений
	 */
	private long timestamp = 0;

	/**
	 * Уровень
	 */
	private int level = 1;

	/**
	 * Состояние игрока (баланс)
	 */
	private HashMap<String, Integer> balance = new HashMap<String, Integer>();

	/**
	 * Потраченные деньги
	 */
	private HashMap<String, Integer> spent = new HashMap<String, Integer>();

	/**
	 * Заработанные деньги
	 */
	private HashMap<String, Integer> earned = new HashMap<String, Integer>();

	/**
	 * Покупки
	 */
	private HashMap<String, Integer> bought = new HashMap<String, Integer>();

	private static final long serialVersionUID = 5L;

	public LevelData() {
		super();
	}

	/**
	 * Goes through setNew rather than assigning the flag directly, so a level created as new also
	 * gets its timestamp at construction.
	 */
	public LevelData(int level, boolean isNew) {
		this();
		this.level = level;
		setNew(isNew);
	}

	public HashMap<String, Integer> getBalance() {
		return balance;
	}

	public HashMap<String, Integer> getBought() {
		return bought;
	}

	public HashMap<String, Integer> getEarned() {
		return earned;
	}

	public int getLevel() {
		return level;
	}

	public HashMap<String, Integer> getSpent() {
		return spent;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isNew() {
		return newLevel;
	}

	/**
	 * A null argument is ignored, so the balance map is never replaced by null and toString can
	 * always print it.
	 */
	public void setBalance(HashMap<String, Integer> balance) {
		if (balance != null) {
			this.balance = balance;
		}
	}

	/**
	 * The flag only moves one way: once true, later calls do nothing, so neither the flag nor its
	 * first timestamp can be reset; for example, setNew(true) followed by setNew(false) leaves it
	 * true.
	 */
	public void setNew(boolean isNew) {
		if (!newLevel) {
			this.newLevel = isNew;
			if (isNew)
				timestamp = DeviceUtils.getCurrentUnixTime();
		}
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nLevel: " + level);
		sb.append("\nTimestanp: " + timestamp);
		sb.append("\nIsNew: " + newLevel);
		sb.append("\nBalance: " + balance.toString());
		sb.append("\nSpent: " + spent.toString());
		sb.append("\nEarned: " + earned.toString());
		sb.append("\nBought: " + bought.toString());
		return sb.toString();
	}

	/**
	 * Adds to the existing total, or starts the total at valueAdd; for example, upBought("gem", 2)
	 * called twice gives 4. upEarned and upSpend do the same on their own maps.
	 */
	public void upBought(String key, int valueAdd) {
		if (bought.containsKey(key)) {
			Integer res = bought.get(key);
			res += valueAdd;
			bought.put(key, res);
		} else {
			bought.put(key, valueAdd);
		}
	}

	public void upEarned(String key, int valueAdd) {
		if (earned.containsKey(key)) {
			Integer res = earned.get(key);
			res += valueAdd;
			earned.put(key, res);
		} else {
			earned.put(key, valueAdd);
		}
	}

	public void upSpend(String key, int valueAdd) {
		if (spent.containsKey(key)) {
			Integer res = spent.get(key);
			res += valueAdd;
			spent.put(key, res);
		} else {
			spent.put(key, valueAdd);
		}
	}

}
