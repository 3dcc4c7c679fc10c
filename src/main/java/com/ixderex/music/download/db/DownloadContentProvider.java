/*
 * Exposes the download table through the ContentProvider interface, passing each query, insert,
 * update and delete call unchanged to the shared DBHelper after logging the calling thread's name.
 * The helper, not this class, does the URI matching, the database checks and the change
 * notifications, and getType returns no MIME type for any URI.
 */
package com.ixderex.music.download.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixderex.utils.LogUtil;

@Keep
public class DownloadContentProvider extends ContentProvider {
    private static final String TAG = DownloadContentProvider.class.getSimpleName();


    /**
     * Set once in onCreate from the DBHelper singleton; the data methods call it without a null
     * check, so they rely on onCreate having run first.
     */
    DBHelper dbHelper;

    @Override
    public boolean onCreate() {
        LogUtil.d(TAG, "+++DownloadDatabaseHelper DownloadContentProvider onCreate");
        if (null == dbHelper)
            dbHelper = DBHelper.getInstance(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        LogUtil.d(TAG, Thread.currentThread().getName() + " query");
        return dbHelper.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        LogUtil.d(TAG, Thread.currentThread().getName() + " insert");
        return dbHelper.insert(uri, values);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        LogUtil.d(TAG, Thread.currentThread().getName() + " delete");
        return dbHelper.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        LogUtil.d(TAG, Thread.currentThread().getName() + " update");
        return dbHelper.update(uri, values, selection, selectionArgs);
    }
}
