/*
 * SQLite store behind DataCache, a single table named cache with a unique key, the serialized data
 * and millisecond enter, last-used and valid times. One helper instance opens the writable
 * database in its constructor and keeps the handle for every call. Inserts run on
 * DatabaseThreadPool and replace any row for the key, then trim the table to 200 rows by least
 * recent use. Deletes and updates run on DataRequestThreadPool, queryEntry reads on the calling
 * thread, and because inserts and updates use different pools their relative order is not fixed.
 */
package com.ixderex.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixderex.cache.CacheEntry;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.DatabaseThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

public class CacheDbHelper extends SQLiteOpenHelper {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * helper.
     */
    private static volatile CacheDbHelper instance = null;
    private SQLiteDatabase database = null;
    /**
     * The row limit that trimCache enforces after each insert.
     */
    private static int maxEntries = 200;

    public static CacheDbHelper getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        synchronized (CacheDbHelper.class) {
            if (instance == null) {
                instance = new CacheDbHelper(context);
            }
        }
        return instance;

    }

    private CacheDbHelper(Context context) {
        // Schema version 2; raising it makes onUpgrade drop and recreate the table, which discards
        // every cached row.
        super(context, "97ting_cache.db", null, 2);
        // Opening here runs onCreate or onUpgrade at once, so database is set before getInstance
        // returns, or left null if opening failed.
        openDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
        // Set here too because onCreate runs inside getWritableDatabase; openDatabase then assigns
        // the same handle.
        database = db;
    }

    private void createTable(SQLiteDatabase db) {
        try {
            // Times are stored as INTEGER milliseconds, and every column except _id and key is NOT
            // NULL.
            String sql = "CREATE TABLE IF NOT EXISTS cache ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "key TEXT UNIQUE,"
                    + "data TEXT NOT NULL,"
                    + "enter_time INTEGER NOT NULL,"
                    + "last_used_time INTEGER NOT NULL,"
                    + "valid_time INTEGER NOT NULL); ";
            db.execSQL(sql);
        } catch (SQLException e) {
            LogUtil.e("CacheDBHelper", "create cache db err");
            e.printStackTrace();
        }
    }

    private void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS cache");
        } catch (SQLException e) {
            LogUtil.e("CacheDBHelper", "can not  drop table cache");
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d("CacheDBHelper", "onupgrade oldVersion = " + oldVersion + " and newVersion is " + newVersion);
        // There is no migration: the upgrade discards all rows and rebuilds an empty table.
        dropTable(db);
        createTable(db);
    }

    private void openDatabase() {
        try {
            database = getWritableDatabase();
        } catch (IllegalStateException e) {
            database = null;
        } catch (SQLiteException e) {
            database = null;
        }

    }

    public void insertEntry(final String key, final String data,
                            final long validTime) {
        // An empty key or empty data is dropped silently, so entries with empty serializations are
        // never saved.
        if (TextUtil.isEmpty(key) || TextUtil.isEmpty(data)) {
            return;
        }

        // The old row is cleared first because key is UNIQUE. The delete and the insert run in
        // the same job on DatabaseThreadPool.
        final String[] keyArgs = {key};

        final ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("data", data);
        // Both times are taken when the call is made, not when the queued job runs.
        values.put("enter_time", System.currentTimeMillis());
        values.put("last_used_time", System.currentTimeMillis());
        values.put("valid_time", validTime);

        DatabaseThreadPool.submit(new Job() {

            @Override
            protected void run() {
                try {
                    database.delete("cache", "key=?", keyArgs);
                    database.insert("cache", null, values);
                    // The trim runs in the same job right after the insert, so the new row counts
                    // toward the 200-row limit.
                    trimCache();
                } catch (SQLiteException e) {
                    LogUtil.d("Job", "insertCacheEntry error , " + e.getMessage());
                }
            }
        });
    }

    public void saveEntry(CacheEntry entry) {
        this.insertEntry(entry.getKey(), entry.serializeData(),
                entry.getValidTime());
    }

    public CacheEntry queryEntry(String key, CacheEntry entry) {
        LogUtil.d("CacheDBHelper", "get key : " + key);
        // Unlike the writes, this query runs synchronously on the caller's thread.
        if (TextUtil.isEmpty(key) || entry == null) {
            LogUtil.d("CacheDBHelper", "get error , url is invalidate");
            return null;
        }

        final String selection = "key=?";
        final String[] args = {key};

        Cursor cursor = database.query("cache", null, selection, args,
                null, null, null);

        if (cursor == null) {
            return null;
        }

        int count = cursor.getCount();
        // When no row exists for the key the result is null and the passed entry keeps only its
        // data template.
        if (count == 0) {
            cursor.close();
            return null;
        }

        // Because key is UNIQUE there is at most one row, so only the first is read.
        cursor.moveToFirst();
        readEntry(entry, cursor);
        cursor.close();

        return entry;
    }

    private void readEntry(CacheEntry entry, Cursor cursor) {

        if (entry == null || cursor == null) {
            return;
        }
        entry.setKey(cursor.getString(cursor.getColumnIndex("key")));
        // The data string is parsed into the entry's existing CacheData rather than into a new
        // object.
        entry.parseData(cursor.getString(cursor.getColumnIndex("data")));
        entry.setEnterTime(cursor.getLong(cursor.getColumnIndex("enter_time")));
        entry.setLastUsedTime(cursor.getLong(cursor
                .getColumnIndex("last_used_time")));
        entry.setValidTime(cursor.getLong(cursor.getColumnIndex("valid_time")));
    }

    /**
     * 根据key删除指定记录
     *
     * @param key 唯一键值
     */
    public void deleteEntry(String key) {
        if (TextUtil.isEmpty(key)) {
            LogUtil.d("CacheDBHelper", "delete error , key is invalidate");
            return;
        }
        final String[] args = {key};

        // Queued on DataRequestThreadPool rather than on the insert pool, so a delete and an
        // insert for the same key may run in either order.
        DataRequestThreadPool.submit(new Job() {

            @Override
            protected void run() {
                database.delete("cache", "key=?", args);

            }
        });
    }

    public void trimCache() {
        // Deletes the row count minus 200 rows with the smallest last_used_time: 205 rows give
        // LIMIT 0, 5 and remove the five least recently used, while 150 rows give max(-50, 0) = 0
        // and remove none.
        String sql = " _id IN (SELECT _id FROM cache ORDER BY last_used_time LIMIT 0, max((SELECT COUNT(*) FROM CACHE)-"
                + maxEntries + ", 0))";
        // Runs on the caller's thread; insertEntry calls it from inside its database job.
        database.delete("cache", sql, null);
    }

    public void updateEntry(CacheEntry cacheEntry) {
        if (cacheEntry == null) {
            LogUtil.d("CacheDBHelper", "update error cacheEntry is null");
            return;
        }

        final ContentValues values = new ContentValues();
        // Only the usage and validity times change, while data and enter_time stay as inserted; a
        // key with no row updates nothing.
        values.put("last_used_time", cacheEntry.getLastUsedTime());
        values.put("valid_time", cacheEntry.getValidTime());

        final String where = "key=?";
        final String[] args = {cacheEntry.getKey()};

        DataRequestThreadPool.submit(new Job() {

            @Override
            protected void run() {
                database.update("cache", values, where, args);
            }
        });
    }

    private void closeDatabase() {
        // Returns without doing anything if opening failed or the handle is already closed.
        if (null == database || !database.isOpen()) {
            return;
        }

        try {
            database.close();
        } catch (Exception e) {
            LogUtil.d("CacheDBHelper", "closeDataBase error");
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() {
        try {
            // Any Throwable from finalization or closing is thrown again unchanged through
            // rethrow.
            super.finalize();
            closeDatabase();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // 不经声明原样抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable propagates as it is. At
        // the call site T is inferred as an unchecked type, so no throws clause is needed, and the
        // throw in finalize only satisfies the compiler because rethrow never returns.
        throw (T) thrown;
    }

}
