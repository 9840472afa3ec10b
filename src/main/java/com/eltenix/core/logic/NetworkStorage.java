/*
 * Holds the sending configuration returned by the worker lookup: worker address, request interval,
 * batch size, event parameter limit, config version, and rules for which metrics to drop. It is
 * built either with defaults or from a server JSON object. MetricsSender then overwrites the
 * worker and limits through the setters. isMetricAllowed applies the exclusion rules to one metric
 * at a time, and clearExclude with resetConfigVersion wipe the rules when the server reply calls
 * for it.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TutorialMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Хранилище сетевых данных
 */
public class NetworkStorage implements Serializable {

    private static final long serialVersionUID = 5L;
    
    public static final String CLASS_NAME = NetworkStorage.class.getSimpleName();

    /**
     * Время для запроса
     */
    private long timeForRequest = 120;

    /**
     * Кол-во для запроса
     */
    private int countForRequest = 10;

    /**
     * Кол-во параметров
     */
    private int eventParamsCount = 10;

    /**
     * Empty until set; MetricsSender treats an empty worker address as no server and stores the
     * metrics locally.
     */
    private String worker = "";

    /**
     * События, которые нужно исключить
     */
    private HashMap<String, ArrayList<Object>> exclude;

    /**
     * Конфигурационная версия
     */
    private String configVersion;

    /**
     * When true, every metric is refused whatever exclude holds; only the JSON constructor sets
     * it, when exclude is the string "all".
     */
    private boolean excludeAll;

    public NetworkStorage() {
        exclude = new HashMap<String, ArrayList<Object>>();
    }

    /**
     * Missing keys fall back to the org.json opt defaults (empty string or 0), not to the field
     * defaults of 120 and 10, so a sparse response yields zero limits.
     */
    public NetworkStorage(JSONObject content) {
        worker = content.optString("worker");
        countForRequest = content.optInt("countForRequest");
        timeForRequest = content.optLong("timeForRequest");
        eventParamsCount = content.optInt("eventParamsCount");

        // получаем информацию об исключениях
        Object obj = content.opt("exclude");
        // When the value is "all", the exclude map stays null; isMetricAllowed returns before
        // reading it, and clearExclude checks for null.
        if (obj != null) {
            if (obj instanceof String && obj.equals("all")) {
                excludeAll = true;
            } else if (obj instanceof JSONObject) {
                exclude = new HashMap<String, ArrayList<Object>>();
                Iterator<String> it = ((JSONObject) obj).keys();
                while (it.hasNext()) {
                    String metricCode = it.next();
                    // An entry whose value is not an array is skipped, so that code gets no rule
                    // and its metrics stay allowed.
                    JSONArray excluded = ((JSONObject) obj).optJSONArray(metricCode);
                    if (excluded == null)
                        continue;
                    ArrayList<Object> values = new ArrayList<Object>();
                    for (int i = 0; i < excluded.length(); i++) {
                        values.add(excluded.opt(i));
                    }
                    exclude.put(metricCode, values);
                }
            } else {
                exclude = new HashMap<String, ArrayList<Object>>();
            }
        } else {
            exclude = new HashMap<String, ArrayList<Object>>();
        }
        configVersion = content.optString("configVersion");
    }

    public final long getTimeForRequest() {
        // The interval is stored in seconds and returned in milliseconds, so the default 120
        // becomes 120000.
        return timeForRequest * 1000;
    }

    public final void setTimeForRequest(int time) {
        timeForRequest = time;
    }

    public final void setWorker(String worker) {
        this.worker = worker;
    }

    public final boolean isMetricAllowed(Metric metric) {
        boolean result = true;
        if (excludeAll)
            return false;
        else {
            String metricCode = metric.getMetricCode();
            // A code missing from exclude is allowed. A code mapped to an empty list refuses every
            // metric of that code. Otherwise only metrics with a matching event name, step,
            // purchase id or network are refused, and other metric types with a non-empty list
            // stay allowed.
            ArrayList<Object> metricTypes = exclude.get(metricCode);
            if (metricTypes == null)
                return true;
            if (metricTypes.size() == 0)
                return false;

            try {
                if (metric instanceof CustomEvent) {
                    String eventName = ((CustomEvent) metric).getEventName();
                    for (Object c : metricTypes)
                        if (c.equals(eventName))
                            return false;
                } else if (metric instanceof TutorialMetric) {
                    int step = ((TutorialMetric) metric).getStep();
                    for (Object stepObj : metricTypes)
                        if ((Integer) stepObj == step)
                            return false;
                } else if (metric instanceof InGamePurchaseMetric) {
                    String purchaseId = ((InGamePurchaseMetric) metric)
                            .getPurchaseId();
                    for (Object i : metricTypes)
                        if (i.equals(purchaseId))
                            return false;
                } else if (metric instanceof SocialConnectMetric
                        || metric instanceof SocialPostMetric) {
                    SocialConnectMetric sEventConnect = null;
                    if (metric instanceof SocialConnectMetric)
                        sEventConnect = (SocialConnectMetric) metric;
                    SocialPostMetric sEventPost = null;
                    if (metric instanceof SocialPostMetric)
                        sEventPost = (SocialPostMetric) metric;
                    String network = null;
                    if (sEventConnect != null)
                        network = sEventConnect.getNetworkName();
                    else if (sEventPost != null)
                        network = sEventPost.getNetworkName();
        
                    // A social metric without a network name is allowed.
                    if (network != null) {
                        for (Object i : metricTypes)
                            if (i.equals(network))
                                return false;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    public final int getCountForRequest() {
        return countForRequest;
    }

    public final void setCountForRequest(int countForRequest) {
        this.countForRequest = countForRequest;
    }

    public final int getEventParamsCount() {
        return eventParamsCount;
    }

    public final void setEventParamsCount(int eventParamsCount) {
        this.eventParamsCount = eventParamsCount;
    }

    public final String getWorker() {
        return worker;
    }

    public final String getConfigVersion() {
        return configVersion;
    }

    public final void clearExclude() {
        if (exclude != null) {
            exclude.clear();
        }
    }

    /**
     * Only an existing version is replaced, and it becomes an empty string; a null version stays
     * null.
     */
    public final void resetConfigVersion() {
        if (configVersion != null) {
            this.configVersion = "";
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nNetworkStorage:");
        sb.append("\nWorker: " + worker);
        return sb.toString();
    }
}
