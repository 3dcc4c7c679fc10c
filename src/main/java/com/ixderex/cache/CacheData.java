/*
 * Lets a cached value convert to and from a string and say whether it may be cached.
 */
package com.ixderex.cache;

/**
 * 缓存数据接口
 *
 */
public interface CacheData {

    String buildCacheData();

    CacheData parseCacheData(String data);

    /**
     * 该对象能否被缓存
     */
    boolean isCacheable();

    /**
     * 该对象在内存中大约占用的字节数
     */
    long calculateMemSize();

}
