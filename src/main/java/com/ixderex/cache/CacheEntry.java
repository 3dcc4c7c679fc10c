/*
 * Holds one cached value with its key and millisecond timestamps; DataCache keeps it in memory and
 * CacheDbHelper maps it to a table row. Serialization goes through the wrapped CacheData, and
 * expiry is judged from the entry time plus the validity span.
 */
package com.ixderex.cache;

/**
 * 缓存实体类
 *
 */
public class CacheEntry {
    private CacheData cacheData;//数据
    private String key;//键
    private long enterTime;//存入缓存的时间
    /**
     * A duration in milliseconds that is added to enterTime, not an absolute time.
     */
    private long validTime;//有效时间
    /**
     * Set on each DataCache read and written back in batches; the database trims rows with the
     * oldest value first.
     */
    private long lastUsedTime;//最后一次访问时间

    public CacheEntry() {
    }

    public CacheEntry(String key, CacheData data, long enterTime, long validTime) {
        this.key = key;
        this.cacheData = data;
        this.enterTime = enterTime;
        this.validTime = validTime;
    }

    public CacheData getCacheData() {
        return cacheData;
    }

    public void setCacheData(CacheData data) {
        this.cacheData = data;
    }

    public void setEnterTime(long enterTime) {
        this.enterTime = enterTime;
    }

    public long getValidTime() {
        return validTime;
    }

    public void setValidTime(long validTime) {
        this.validTime = validTime;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns null when no data is attached, and DataCache keeps no such entry in memory.
     */
    public String serializeData() {
        if (cacheData == null) {
            return null;
        }
        return cacheData.buildCacheData();
    }

    /**
     * The value returned by parseCacheData is discarded, so the parse only takes effect through
     * changes to the held object.
     */
    public void parseData(String data) {
        if (cacheData == null) {
            return;
        }
        cacheData.parseCacheData(data);
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public boolean isExpired() {
        // With enterTime 10,000 and validTime 60,000 the entry expires once the clock passes
        // 70,000; exactly 70,000 still counts as valid.
        return System.currentTimeMillis() > enterTime + validTime;//当前时间超过存入时间+有效时间
    }

    @Override
    public String toString() {
        return "CacheEntry [object=" + cacheData + ", key=" + key
                + ", enterTime=" + enterTime + ", validTime=" + validTime
                + ", lastUsedTime=" + lastUsedTime + "]";
    }
}
