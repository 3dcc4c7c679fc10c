/*
 * Checked exception for a failed cache encryption; it holds a numeric code together with the
 * message.
 */
package com.ixderex.music.cache.exception;

/**
 * 缓存-加密失败，code取自CreateFileCallback
 */
public class CacheEncodeException extends Exception {
    private int code;

    public CacheEncodeException(int code, String message) {
        super(message);
        this.code = code;
    }
}
