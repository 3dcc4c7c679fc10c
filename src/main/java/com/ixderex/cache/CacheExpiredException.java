package com.ixderex.cache;

/**
 * The entry was found but its valid time is over.
 */
public class CacheExpiredException extends Exception {

    public CacheExpiredException() {
    }
}
