/*
 * Pairs a list of models with a key-to-item map built once from a KeyResolver, giving both ordered
 * access and lookup by key.
 */
package com.jalvotec.android.common;

import com.jalvotec.android.common.model.BaseModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class IndexedHashList<T extends BaseModel> {


    private static final IndexedHashList<?> emptyInstance = new IndexedHashList<>();
    private HashMap<String, BaseModel> data = new HashMap<>();
    private List<T> list = Collections.emptyList();

    private IndexedHashList() {}

    /**
     * Duplicate keys leave both items in the list but only the later one in the map; getItem
     * returns null for unknown keys.
     */
    public IndexedHashList(List<T> list, KeyResolver keyResolver) {
        this.list = list;
        for (T t : list) {
            data.put(keyResolver.getKey(t), t);
        }
    }

    public List<T> getList() {
        return list;
    }

    public T getItem(String key) {
        return (T) data.get(key);
    }

    public static IndexedHashList empty() {
        return emptyInstance;
    }

    public interface KeyResolver {
        public String getKey(BaseModel t);
    }
}
