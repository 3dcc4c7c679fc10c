package com.ixderex.cache;

/**
 * 缓存数据接口
 *
 */
public interface CacheData {

    /**
     * Text kept in the table's data column; an empty result is never cached.
     */
    String buildCacheData();

    CacheData parseCacheData(String data);

    /**
     * 该对象能否被缓存
     */
    boolean isCacheable();

}
