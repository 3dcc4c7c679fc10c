package com.ixderex.cache;

/**
 * No entry under the key.
 */
public class CacheMissException extends Exception {

    public CacheMissException() {
    }
}
