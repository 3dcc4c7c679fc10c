/*
 * Checked exception for a failed cache decryption; it carries a numeric code alongside the
 * message, readable through getCode.
 */
package com.ixderex.music.cache.exception;

/**
 * 缓存-解密失败，code取自GetFileCallback
 */
public class CacheDecodeException extends Exception {
    private int code;

    public CacheDecodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
