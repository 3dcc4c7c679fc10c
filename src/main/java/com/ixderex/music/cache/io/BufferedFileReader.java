/*
 * Wraps a file in a BufferedInputStream, for the decoder and for the encoder's source reads. A
 * stream that reports mark support is rejected with DECODE_FILE_STREAM_ERROR. available, read and
 * close return 0, return -1 or do nothing when no stream is held.
 */
package com.ixderex.music.cache.io;

import android.support.annotation.NonNull;

import com.ixderex.music.cache.CacheManager;
import com.ixderex.music.cache.exception.CacheDecodeException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 缓存-进一步封装文件读取
 */
public class BufferedFileReader {
    private BufferedInputStream input;

    /**
     * ** 读取文件
     * 
     * @param path
     *            NonNull String
     * @throws FileNotFoundException
     * @throws CacheDecodeException
     */
    public BufferedFileReader(@NonNull String path)
            throws CacheDecodeException, FileNotFoundException {
        FileInputStream fis = new FileInputStream(path);
        if (fis.markSupported()) {
            throw new CacheDecodeException(
                    CacheManager.GetFileCallback.DECODE_FILE_STREAM_ERROR,
                    "file markSupported");
        }

        input = new BufferedInputStream(fis);
    }

    /**
     * ** 获取可读取的字节数
     * 
     * @return int
     * @throws IOException
     */
    public int available() throws IOException {
        if (null != input) {
            return input.available();
        }

        return 0;
    }

    /**
     * As with InputStream.read, this may fill fewer bytes than buffer.length. Callers compare the
     * count against the size they need.
     */
    public int read(byte[] buffer) throws IOException {
        if (null != input) {
            return input.read(buffer);
        }

        return -1;
    }

    public void close() throws IOException {
        if (null != input) {
            input.close();
        }
    }
}
