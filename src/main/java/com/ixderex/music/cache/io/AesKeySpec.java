/*
 * SecretKeySpec subclass that adds nothing; the key bytes and algorithm name go straight to the
 * parent.
 */
package com.ixderex.music.cache.io;

import javax.crypto.spec.SecretKeySpec;

/**
 * 缓存-AES密钥，原始字节由CacheHelper.mixKeys生成
 */
public class AesKeySpec extends SecretKeySpec {

    public AesKeySpec(byte[] key, String algorithm) {
        super(key, algorithm);
    }
}
