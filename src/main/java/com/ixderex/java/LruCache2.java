package com.ixderex.java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A least-recently-used cache of at most maxSize entries. Each entry it drops, by eviction, trim or
 * evictAll, is handed to recycleEldestEntry. trim() keeps only the trimSize most recent entries.
 */
public class LruCache2<K, V> {

    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true);

    private final int maxSize;

    private final int trimSize;

    public LruCache2(int maxSize, int trimSize) {
        this.maxSize = maxSize;
        this.trimSize = trimSize;
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        V previous;
        synchronized (this) {
            previous = map.put(key, value);
        }
        trimToSize(maxSize);
        return previous;
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    public synchronized int size() {
        return map.size();
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    public void evictAll() {
        trimToSize(0);
    }

    public void trim() {
        trimToSize(trimSize);
    }

    /**
     * Called for each entry the cache drops; nothing by default.
     */
    public void recycleEldestEntry(V value) {
    }

    private void trimToSize(int size) {
        List<V> dropped = new ArrayList<V>();
        synchronized (this) {
            Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
            while (map.size() > size && it.hasNext()) {
                dropped.add(it.next().getValue());
                it.remove();
            }
        }
        for (V value : dropped) {
            recycleEldestEntry(value);
        }
    }
}
