/*
 * Keeps session state that is saved between runs: level, server address and name, user id,
 * timestamps, a queue of MetricsStorage batches waiting to be sent, and lists of pending keys and
 * completed ids. Batches go in through addStorage and come out oldest first through pollStorage,
 * so the list works as a bounded FIFO queue.
 */
package com.eltenix.core.logic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Хранилище сессий
 */
public class SessionStorage implements Serializable {
    
    private static final long serialVersionUID = 2L;
    
    public static final String CLASS_NAME = SessionStorage.class.getSimpleName();

    /**
     * Текущий уровень
     */
    private int level = 1;

    /**
     * Адрес сервера
     */
    private String serverAddress;

    /**
     * Название сервера
     */
    private String serverName;

    /**
     * Идентификатор пользователя
     */
    private String userId = "";
    /**
     * Время создания
     */
    private long timestamp;

    /**
     * Последнее время отправки данных
     */
    private long lastSentTime;

    /**
     * Список хранилищ
     */
    private ArrayList<MetricsStorage> storages = new ArrayList<MetricsStorage>();

    /**
     * Ожидающиеся ключи
     */
    private ArrayList<String> pendingKeys = new ArrayList<String>();
    /**
     * Завершившиеся ключи
     */
    private ArrayList<Integer> completedIds = new ArrayList<Integer>();

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setLevel(int value) {
        level = value;
    }

    public final void setTimestamp(long time) {
        timestamp = time;
    }

    /**
     * Добавить хранилище метрик
     * 
     * @param storage
     *            Хранилище метрик
     */
    public final synchronized void addStorage(MetricsStorage storage) {
        // Caps the queue at 100 by dropping the oldest batch first, so the 101st add discards the
        // first batch added.
        if (storages.size() >= 100)
            storages.remove(0);
        this.storages.add(storage);
    }

    /**
     * Setting a user id also resets lastSentTime to 0.
     */
    public final void setUserId(String userId) {
        this.userId = userId;
        this.lastSentTime = 0;
    }

    public final int getLevel() {
        return level;
    }

    /**
     * Добавить завершившийся идентификатор
     * 
     * @param id
     *            Идентификатор
     */
    public final void addCompletedId(int id) {
        completedIds.add(id);
    }

    public final void setLastSentTime(long time) {
        lastSentTime = time;
    }

    /**
     * Добавить ключ
     * 
     * @param key
     *            Ключ
     * @return Флаг добавлен или нет
     */
    public final boolean tryAddKey(String key) {
        // Returns true when the key was already pending and false when it has just been added, so
        // the result reports a duplicate rather than success.
        if (pendingKeys.contains(key)) {
            return true;
        }
        pendingKeys.add(key);
        return false;
    }

    public final String getUserId() {
        return userId;
    }

    public final void setServerAddress(String address) {
        serverAddress = address;
    }

    /**
     * Проверить завершившийся идентификатор
     * 
     * @param id
     *            Идентификатор
     * @return Завершен идентификатор или нет
     */
    public final boolean hasCompletedId(int id) {
        // A null list is replaced with an empty one, so the lookup answers false and later
        // addCompletedId calls have a list to add to.
        if (completedIds != null) {
            for (Integer i : completedIds)
                if (i == id)
                    return true;
        } else {
            completedIds = new ArrayList<Integer>();
        }
        return false;
    }

    /**
     * Опросить хранилище
     * 
     * @return Хранилище метрик
     */
    public final MetricsStorage pollStorage() {
        // An empty queue returns null instead of throwing.
        if (storages.size() == 0)
            return null;
        return storages.remove(0);
    }

    public final void setServerName(String name) {
        serverName = name;
    }

    public final int getStorageCount() {
        // A null list counts as 0.
        return storages == null ? 0 : storages.size();
    }

    public final boolean hasPendingKeys() {
        return pendingKeys.size() != 0;
    }

    public final long getLastSentTime() {
        return lastSentTime;
    }

    public final String getServerAddress() {
        return serverAddress;
    }

    public final String getServerName() {
        return serverName;
    }

    @Override
    public String toString() {
        return "Level: " + level + " UserId: " + userId;
    }

}
