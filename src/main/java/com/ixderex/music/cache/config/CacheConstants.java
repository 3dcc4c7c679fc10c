/*
 * Sizes for the encrypted music cache: plaintext is read in pieces of 65536 bytes, and each piece
 * encrypts to one segment that is one AES block longer.
 */
package com.ixderex.music.cache.config;

/**
 * 缓存-常量
 */
public class CacheConstants {
    /**
     * 解密后文件的路径，拼接在Context.getCacheDir()之后
     */
    public static final String CACHE_DIR = "/music_cache/decoded";

    /**
     * 加密时使用的AES/CBC初始向量，getBytes()后为16字节，写在文件头中
     */
    public static final String IV = "7c1e0a94d35b28f6";

    /**
     * AES分组长度
     */
    private static final int AES_BLOCK_SIZE = 16;

    /**
     * ** 每次从源文件读取并加密为一段的明文长度
     * 
     * @return int AES分组长度的整数倍
     */
    public static int readBufferSize() {
        // 16 * 4096 = 65536 bytes, a whole number of AES blocks.
        return AES_BLOCK_SIZE * 4096;
    }

    /**
     * ** 一段完整明文加密后的长度：PKCS7填充为整组的明文再补一个分组
     * 
     * @return int 不小于readBufferSize()，SongId段才会落在已有分段之前
     */
    public static int segmentSize() {
        // 65536 + 16 = 65552. PKCS7 adds a full extra block to plaintext that already fills whole
        // blocks.
        return readBufferSize() + AES_BLOCK_SIZE;
    }
}
