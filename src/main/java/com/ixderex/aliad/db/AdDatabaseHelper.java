/*
 * Single SQLite helper for the ad cache. getInstance builds it once with double-checked locking,
 * and the constructor opens a writable database at once, which runs onCreate or onUpgrade as
 * needed. The table has an autoincrement _id plus one column per stored CacheEntry field. query,
 * insert and delete pass straight through to the open database, and each returns a neutral value
 * when opening failed.
 */
package com.ixderex.aliad.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixderex.aliad.db.AdTableNames.CacheTable;
import com.ixderex.utils.LogUtil;

/**
 * SQLite store for cached ad creatives. The database is opened in the constructor; if that
 * fails, query returns null, insert -1 and delete 0.
 */
public class AdDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "AdDatabaseHelper";

    /**
     * volatile, so the unlocked first check in getInstance sees a fully built helper.
     */
    private static volatile AdDatabaseHelper instance = null;
    /**
     * Stays null if getWritableDatabase threw; every data method checks it first.
     */
    private SQLiteDatabase database = null;

    /**
     * The first call's name and version are kept; later calls return the same helper.
     */
    public static AdDatabaseHelper getInstance(Context context, String name, int version) {
        // Fast path without locking. The second check inside the lock stops two threads from each
        // building a helper.
        if (instance != null) {
            return instance;
        }
        synchronized (AdDatabaseHelper.class) {
            if (instance == null) {
                instance = new AdDatabaseHelper(context, name, version);
            }
        }
        return instance;
    }

    private AdDatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        // Opened only here, so after a failure the helper never retries and every later call sees
        // database as null.
        openDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "onUpgrade oldVersion = " + oldVersion + " and newVersion is " + newVersion);
        // Cached ads can be fetched again, so an upgrade simply recreates the table.
        try {
            db.execSQL("DROP TABLE IF EXISTS " + CacheTable.getTableName());
        } catch (SQLException e) {
            LogUtil.e(TAG, "can not drop table " + CacheTable.getTableName());
        }
        // Runs even if the drop failed; IF NOT EXISTS then keeps the old table as it is.
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(CacheTable.getTableName()).append(" (");
        sql.append(CacheTable._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append(CacheTable.AID).append(" INTEGER,");
        sql.append(CacheTable.DINGXIANG).append(" TEXT,");
        sql.append(CacheTable.DATU).append(" TEXT,");
        sql.append(CacheTable.XIAOTU).append(" TEXT,");
        sql.append(CacheTable.YINPIN).append(" TEXT,");
        sql.append(CacheTable.URL).append(" TEXT,");
        sql.append(CacheTable.CLICK).append(" TEXT,");
        sql.append(CacheTable.IMPRESSION).append(" TEXT,");
        sql.append(CacheTable.PLAYSTART).append(" TEXT,");
        sql.append(CacheTable.DOWNLOAD).append(" TEXT,");
        sql.append(CacheTable.DINGXIANG_MD).append(" TEXT,");
        sql.append(CacheTable.START_TIME).append(" INTEGER,");
        sql.append(CacheTable.END_TIME).append(" INTEGER,");
        sql.append(CacheTable.WIDTH).append(" INTEGER,");
        sql.append(CacheTable.HEIGHT).append(" INTEGER,");
        sql.append(CacheTable.CID).append(" INTEGER,");
        sql.append(CacheTable.PLAY_TIME).append(" INTEGER");
        sql.append(");");
        // Errors are logged and swallowed, so a failed create shows up only later, when queries or
        // inserts hit the missing table.
        try {
            db.execSQL(sql.toString());
        } catch (SQLException e) {
            LogUtil.e(TAG, "create table " + CacheTable.getTableName() + " err");
        }
    }

    private void openDatabase() {
        try {
            // Either exception leaves database null instead of failing the construction of the
            // helper.
            database = getWritableDatabase();
        } catch (IllegalStateException e) {
            database = null;
        } catch (SQLiteException e) {
            database = null;
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        if (null == database) {
            return null;
        }
        // No grouping or having clause; a null selection returns every row.
        return database.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    public long insert(String table, ContentValues values) {
        if (null == database) {
            return -1;
        }
        // SQLiteDatabase.insert also returns -1 on error, so a caller can't tell a failed open
        // from a failed insert.
        return database.insert(table, null, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        if (null == database) {
            return 0;
        }
        // Returns the number of rows removed; a null whereClause removes every row.
        return database.delete(table, whereClause, whereArgs);
    }
}
