/*
 * Holds two string-keyed maps of RecordsModel, records and samples, in one shared instance created
 * when the class loads. Callers change the returned maps directly, while remove and clean act on
 * both maps at once.
 */
package com.jalvotec.researcher.cache;

import com.jalvotec.common.model.RecordsModel;

import java.util.HashMap;
import java.util.Map;

public class Cache {

    private static final Cache instance = new Cache();

    private Map<String, RecordsModel> records = new HashMap<String, RecordsModel>();
    private Map<String, RecordsModel> samples = new HashMap<String, RecordsModel>();

    public static synchronized Cache getInstance() {
        return instance;
    }

    public Map<String, RecordsModel> getRecords() {
        return records;
    }

    public Map<String, RecordsModel> getSamples() {
        return samples;
    }

    /**
     * A key that is absent from either map is simply ignored by that map.
     */
    public void remove(String key) {
        records.remove(key);
        samples.remove(key);
    }

    public void clean() {
        records.clear();
        samples.clear();
    }
}
