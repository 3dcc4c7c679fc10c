/*
 * Two-level cache of CacheData values keyed by string, with a small in-memory LRU in front of
 * CacheDbHelper's SQLite table. Reads try memory first, then load the row into the caller's
 * template object and promote it to memory. Every hit records a last-used time, and these are
 * batched and written back on a database thread. Writes go to memory at once and to the database
 * through a queued job, and misses and expired entries surface as exceptions rather than null.
 */
package com.ixderex.cache;

import android.content.Context;

import com.ixderex.cache.db.CacheDbHelper;
import com.ixderex.java.LruCache2;
import com.ixderex.music.manager.DatabaseThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存类
 *
 */
public class DataCache {
    private static volatile DataCache instance;

    private Context context;
    protected LruCache2<String, CacheEntry> memoryCache;//内存缓存
    private int memoryHits = 0;//命中次数
    private int memoryMisses = 0;//未命中次数
    /**
     * Entries read since the last flush, keyed by their identity hash code; growing past 10
     * triggers a write-back of their times.
     */
    private ConcurrentHashMap<Integer, CacheEntry> pendingEntries = new ConcurrentHashMap<Integer, CacheEntry>();
    private final int maxPendingSize = 10;
    private int defaultValidTime = 60;//默认存放时间

    private DataCache() {
    }

    public static DataCache getInstance(Context context) {

        if (instance != null) {
            return instance;
        }

        synchronized (DataCache.class) {
            if (instance == null)
                instance = new DataCache(context);
        }
        return instance;
    }

    /**
     * 构造函数,初始化内存缓存
     *
     * @param context 上下文对象
     */
    private DataCache(Context context) {
        this.context = context;

        // Eviction calls onEntryEvicted, which does nothing, so evicted entries just leave memory
        // while their rows stay in the database.
        memoryCache = new LruCache2<String, CacheEntry>(2, 0) {
            public void onEntryEvicted(CacheEntry entry) {
            }

            @Override
            public void recycleEldestEntry(CacheEntry o) {
                onEntryEvicted(o);
            }
        };

    }

    /**
     * 获取缓存
     *
     * @param key  缓存键值
     * @param type 缓存数据模板
     * @return 缓存数据
     * @throws CacheExpiredException
     * @throws CacheMissException
     */
    public CacheData getData(String key, CacheData type)
            throws CacheExpiredException, CacheMissException {
        // An empty key or a null template returns null instead of throwing.
        if (TextUtil.isEmpty(key) || type == null)
            return null;

        CacheEntry entry = memoryCache.get(key);//进行查找缓存

        if (entry == null) {
            // On a memory miss the caller's template is filled from the database and becomes the
            // cached data object.
            entry = loadFromDatabase(key, type);//从数据库中读取数据
            if (entry != null) {
                LogUtil.d("DataCache", "load from db key = " + key);
            }
        } else {
            LogUtil.d("DataCache", "load from memory key = " + key);
        }

        CacheData data = null;

        if (entry != null) {
            entry.setLastUsedTime(System.currentTimeMillis());
            // Repeated reads of one entry overwrite the same slot; the 11th distinct entry starts
            // a flush.
            pendingEntries.put(entry.hashCode(), entry);
            if (pendingEntries.size() > maxPendingSize) {
                trimMemory();
            }

            data = entry.getCacheData();
        }

        if (data == null) {
            memoryMisses++;
        } else {
            memoryHits++;
        }

        // A missing row and an entry without data both end in CacheMissException; an expired entry
        // has already been promoted and had its time recorded before CacheExpiredException is
        // thrown.
        if (data == null)
            throw new CacheMissException();
        if (entry.isExpired())
            throw new CacheExpiredException();

        return data;
    }
    /**
     * 存入缓存数据
     *
     * @param key        缓存键值
     * @param data       需要缓存的数据
     * @param expiration 有效时长(单位:毫秒)
     * @return
     */
    public CacheData putData(String key, CacheData data, long expiration) {

        if (TextUtil.isEmpty(key)) {
            return null;
        }

        // Expiration is a duration in milliseconds; a zero or negative value, null data or
        // non-cacheable data stores nothing and returns null.
        if (data == null || !data.isCacheable() || expiration <= 0) {
            // we don't need to cache this data
            return null;
        }

        long enterTime = System.currentTimeMillis();
        CacheEntry entry = new CacheEntry(key, data, enterTime, expiration);
        // Memory is updated at once, while the database row appears only when the queued insert
        // job runs.
        putMemory(key, entry);
        saveToDatabase(entry);
        return data;
    }

    private void saveToDatabase(CacheEntry entry) {
        CacheDbHelper db = CacheDbHelper.getInstance(context);
        db.saveEntry(entry);
    }

    private CacheEntry loadFromDatabase(String key, CacheData data) {
        CacheEntry entry = new CacheEntry();
        CacheData cacheData = data;
        entry.setCacheData(cacheData);
        CacheDbHelper db = CacheDbHelper.getInstance(context);
        entry = db.queryEntry(key, entry);
        putMemory(key, entry);
        return entry;
    }

    private void putMemory(String key, CacheEntry entry) {
        // Entries whose data serializes to null or to an empty string are not kept in memory.
        if (TextUtil.isEmpty(key) || entry == null
                || TextUtil.isEmpty(entry.serializeData())) {
            return;
        }

        memoryCache.put(key, entry);//进行存入


    }

    private void trimMemory() {
        // Drains pendingEntries on a DatabaseThreadPool job and passes each entry to updateEntry,
        // which queues its own update on DataRequestThreadPool.
        DatabaseThreadPool.submit(new Job() {
            @Override
            protected void run() {
                for (int key : pendingEntries.keySet()) {
                    // remove returns null if another flush took the entry first, and updateEntry
                    // ignores null.
                    CacheEntry entry = pendingEntries.remove(key);
                    CacheDbHelper db = CacheDbHelper.getInstance(context);
                    db.updateEntry(entry);
                
                }

            }
        });
    }


    /**
     * 删除缓存数据
     *
     * @param key 缓存键值
     */
    public void removeData(String key) {
        // Removes the entry from memory at once, while the row delete is queued.
        if (null != memoryCache) {
            memoryCache.remove(key);
        }
        CacheDbHelper db = CacheDbHelper.getInstance(context);
        db.deleteEntry(key);
    }
}
