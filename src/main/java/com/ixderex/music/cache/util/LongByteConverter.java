/*
 * Converts a long to 8 big-endian bytes and back, for every length and ID field in cache files.
 * For example, 258 becomes 00 00 00 00 00 00 01 02.
 */
package com.ixderex.music.cache.util;

/**
 * long与字节数组的转换
 */
public class LongByteConverter {

    public static byte[] toBytes(long value) {
        int bytes = 8;
        byte[] result = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            int offset = (result.length - i - 1) * 8;
            result[i] = (byte) ((value >> offset) & 0xFF);
        }

        return result;
    }

    public static long fromBytes(byte[] bytes) {
        int length = 8;
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }

        return value;
    }
}
