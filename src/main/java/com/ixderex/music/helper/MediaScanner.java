/*
 * Asks the system media scanner to index one file and relays the result to an optional listener.
 * scanFile hands this object in as the callback, and onScanCompleted forwards the path and content
 * URI. The listener is read only when the scan ends, so one set after scanFile still gets the
 * result. With no listener, the result is dropped.
 */
package com.ixderex.music.helper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * 通知媒体库扫描文件，扫描完成后回调MediaScannerListener
 */
public class MediaScanner implements MediaScannerConnection.OnScanCompletedListener {
    private Context mContext;

    private MediaScannerListener mListener;

    public MediaScanner(Context context) {
        mContext = context;
    }

    public void setMediaScannerListener(MediaScannerListener listener) {
        mListener = listener;
    }

    /**
     * ** 扫描单个文件
     * 
     * @param path
     *            String 文件路径
     * @param mimeType
     *            String 文件类型，可为null
     */
    public void scanFile(String path, String mimeType) {
        // Single-element arrays. A null mimeType lets the scanner infer the type from the file
        // extension.
        MediaScannerConnection.scanFile(mContext, new String[] { path },
                new String[] { mimeType }, this);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        if (null != mListener) {
            // uri is null when scanning failed or the file was not added to the media database.
            mListener.onScanCompleted(path, uri);
        }
    }

    public interface MediaScannerListener {
        void onScanCompleted(String path, Uri uri);
    }
}
