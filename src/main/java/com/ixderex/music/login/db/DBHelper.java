/*
 * Keeps one process-wide SQLite connection to the user database and exposes content-provider-style
 * query, insert, update and delete calls keyed by URI. getInstance builds the helper, whose
 * constructor opens a writable database at once; each data call matches its URI against the two
 * registered patterns and returns null or 0 when the connection is missing or closed. Upgrades
 * keep existing rows by renaming the old table, recreating the schema and copying the listed
 * columns back before dropping the old copy. closeDataBase ends the connection and clears the
 * singleton so the next getInstance opens a fresh one.
 */
package com.ixderex.music.login.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.ixderex.utils.LogUtil;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Shared helper; volatile so the unsynchronized first check in getInstance sees a fully built
     * instance.
     */
    private static volatile DBHelper instance = null;

    // 数据库名
    private static final String DATABASE_NAME = "UltimateUserDB.db";

    // 数据库版本号
    private static final int DATABASE_VERSION = 3;
    
    public static final String TABLE_USER = "ultimate_user";

    //urimatcher begin
    private static final UriMatcher URI_MATCHER = new UriMatcher(-1);
    /**
     * Codes returned by URI_MATCHER: USER_ITEMS for the whole table, USER_ITEM_ID for one row
     * addressed by a trailing numeric id.
     */
    public static final int USER_ITEMS = 4;
    public static final int USER_ITEM_ID = 5;
    
    static {
        // These literals must stay equal to DBConfig.UserItemColumns.AUTHORITY and TABLE_USER, or
        // URIs built by getContentUri match -1 and every data method falls through to its default
        // branch.
        URI_MATCHER.addURI("Ultimate.Music.User", "ultimate_user", 
                DBHelper.USER_ITEMS);
        URI_MATCHER.addURI("Ultimate.Music.User", "ultimate_user" + "/#",
                DBHelper.USER_ITEM_ID);
    }
    //urimatcher end
    
    private static final String TAG = "UserDatabaseHelper";
    private Context mContext;
    private SQLiteDatabase mDatabase;
    
    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
        mDatabase = null;
        // Opening here means a failed open leaves mDatabase null, which makes getInstance build a
        // new helper on its next call instead of reusing this one.
        openDataBase();
    }
    
    public static DBHelper getInstance(Context mContext) {
        // A cached helper is reused only when its connection exists; one whose open failed is
        // replaced, so each call retries the open until it succeeds.
        if (null != instance && null != instance.mDatabase) {
            return instance;
        }
        synchronized (DBHelper.class) {
            if (null == instance || null == instance.mDatabase) {
                instance = new DBHelper(mContext);
            }
        }
        return instance;
    }

    // Method is called during creation of the database   
    @Override    
    public void onCreate(SQLiteDatabase db) {
        LogUtil.d(TAG, "+++DatabaseHelper create new database!!!");
        createTable(db);
    }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "+++updateDatabase,fromVersion:" + oldVersion +  ",toVersion:" + newVersion);
        try {
            // Order matters: the old table must be renamed before createTable, because CREATE
            // TABLE IF NOT EXISTS would otherwise see the existing table and do nothing, and
            // temp_table may only be dropped after its rows are copied.
            renameTemp(db);
            createTable(db);
            insertTabel(db);
            dropTemp(db);
        } catch (Exception e) {
           e.printStackTrace();
           // rethrown so SQLiteOpenHelper rolls the upgrade back and the user row stays
           throw e;
        }
    }
    
    private void openDataBase() {
        if (null == mDatabase) {
            try {
                mDatabase = this.getWritableDatabase();
                LogUtil.d(TAG, "+++DatabaseHelper open database!!!");
            } catch (Exception e) {
                e.printStackTrace();
                mDatabase = null;
            }
        }
    }
    
    private void createTable(SQLiteDatabase db) {
        LogUtil.d(TAG, "++++create table in users database");
        try {
            // IF NOT EXISTS makes the statement a no-op when the table is already present; _id is
            // the INTEGER PRIMARY KEY, so it is the SQLite rowid that insert returns and
            // USER_ITEM_ID addresses.
            StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
            builder.append(TABLE_USER).append(" (");
            builder.append(DBConfig.UserItemColumns._ID).append(" INTEGER PRIMARY KEY,");
            builder.append(DBConfig.UserItemColumns.PUID).append(" TEXT,");
            builder.append(DBConfig.UserItemColumns.NICKNAME).append(" TEXT,");
            builder.append(DBConfig.UserItemColumns.MEMBERID).append(" TEXT,");
            builder.append(DBConfig.UserItemColumns.LIBRARYID).append(" TEXT,");
            builder.append(DBConfig.UserItemColumns.SUBSCRIPTIONPLANID).append(" INTEGER,");
            builder.append(DBConfig.UserItemColumns.VIPENDTIME).append(" TEXT,");
            builder.append(DBConfig.UserItemColumns.SPACETOTAL).append(" INTEGER,");
            builder.append(DBConfig.UserItemColumns.SPACEUSED).append(" INTEGER,");
            builder.append(DBConfig.UserItemColumns.ADDEDTIME).append(" LONG");
            builder.append(");");
            db.execSQL(builder.toString());
        } catch (SQLException ex) {
            LogUtil.d(TAG, "++++couldn't create table in users database");
            throw ex;
        }
    }
    
    private void dropTable(SQLiteDatabase db) {
        LogUtil.d(TAG, "++++drop table in users database");
        try {
            String dropTableSql = "DROP TABLE IF EXISTS " + TABLE_USER + ";";
            db.execSQL(dropTableSql);
         } catch (SQLException ex) {
             LogUtil.d(TAG, "++++couldn't drop table in users database");
             throw ex;
        }
    }
    
    private void renameTemp(SQLiteDatabase db) {
        LogUtil.d(TAG, "++++rename table in users database");
        try {
            String renameTableSql = "ALTER TABLE " + TABLE_USER + " RENAME TO temp_table;";
            db.execSQL(renameTableSql);
        } catch (SQLException ex) {
            LogUtil.d(TAG, "++++couldn't rename table in users database");
            throw ex;
        }
    }
    
    private void dropTemp(SQLiteDatabase db) {
        LogUtil.d(TAG, "++++drop table in users database");
        try {
            String dropTableSql = "DROP TABLE IF EXISTS temp_table;";
            db.execSQL(dropTableSql);
         } catch (SQLException ex) {
             LogUtil.d(TAG, "++++couldn't drop table in users database");
             throw ex;
        }
    }
    
    /**
     * Copies the listed columns from temp_table into the new table with INSERT ... SELECT, using
     * the same list on both sides so each value lands in the column of the same name; every listed
     * name must exist in the old table, or the SQLException propagates out of onUpgrade.
     */
    private void insertTabel(SQLiteDatabase db) {
        LogUtil.d(TAG, "++++insert table in users database");
        try {
            StringBuilder item = new StringBuilder();
            item.append(DBConfig.UserItemColumns._ID).append(",");
            item.append(DBConfig.UserItemColumns.PUID).append(",");
            item.append(DBConfig.UserItemColumns.NICKNAME).append(",");
            item.append(DBConfig.UserItemColumns.MEMBERID).append(",");
            item.append(DBConfig.UserItemColumns.LIBRARYID).append(",");
            item.append(DBConfig.UserItemColumns.SUBSCRIPTIONPLANID).append(",");
            item.append(DBConfig.UserItemColumns.VIPENDTIME).append(",");
            item.append(DBConfig.UserItemColumns.SPACETOTAL).append(",");
            item.append(DBConfig.UserItemColumns.SPACEUSED).append(",");
            item.append(DBConfig.UserItemColumns.ADDEDTIME);
            
            StringBuilder builder = new StringBuilder("INSERT INTO ");
            builder.append(TABLE_USER).append(" (");
            builder.append(item.toString()).append(") ");
            builder.append("SELECT ").append(item.toString());
            builder.append(" ").append("FROM temp_table").append(";");
            db.execSQL(builder.toString());
        } catch (SQLException ex) {
            LogUtil.d(TAG, "++++couldn't insert table in users database");
            throw ex;
        }
    }

    /**
     * Passes fillWindow, getWindow and onMove through to the wrapped cursor, so the wrapper still
     * offers the CrossProcessCursor interface the wrapped cursor had; the cast in the constructor
     * throws ClassCastException for a cursor without it.
     */
    private class ReadOnlyCursorWrapper extends CursorWrapper implements CrossProcessCursor {

        private CrossProcessCursor mCursor;

        public ReadOnlyCursorWrapper(Cursor cursor) {
            super(cursor);
            mCursor = (CrossProcessCursor)cursor;
        }

        @Override
        public void fillWindow(int position, CursorWindow window) {
            mCursor.fillWindow(position, window);
        }

        @Override
        public CursorWindow getWindow() {
            return mCursor.getWindow();
        }

        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            return mCursor.onMove(oldPosition, newPosition);
        }
    }
    
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, 
            String sortOrder) {
        // Only USER_ITEMS is served; a USER_ITEM_ID or unknown URI, or a missing or closed
        // connection, yields null rather than an empty cursor.
        int table = URI_MATCHER.match(url);
        LogUtil.d(TAG, "+++query,url:" + url + ",table:" + table);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        if (mDatabase == null || !mDatabase.isOpen()) {
            return null;
        }

        switch (table) {
        case USER_ITEMS:
            if (sortOrder == null || sortOrder.length() == 0) {
                sortOrder = "added_time DESC";
            }
            qb.setTables(TABLE_USER);
            if (selectionArgs != null) {
                for (String string : selectionArgs) {
                    LogUtil.d(TAG, "query string selectionArgs: " + string);
                }
            }
            String groupBy = null;
            String having = null;
            // groupBy and having are always null and there is no limit, so the cursor holds every
            // row the selection matches, newest added_time first unless the caller gave an order.
            Cursor c = qb.query(mDatabase, projection, selection, selectionArgs, groupBy, having,
                    sortOrder, null);
            if (c != null) {
                c = new ReadOnlyCursorWrapper(c);
            }
            return c;
        default:
            break;
        }
        return null;
    }
    
    public Uri insert(Uri uri, ContentValues values) {
        return insertInternal(uri, values);
    }
    
    private Uri insertInternal(Uri url, ContentValues values) {
        try {
            int table = URI_MATCHER.match(url);
            LogUtil.d(TAG, "+++insertInternal,uri:" + url + ",match:" + table);
            if (mDatabase == null) {
                LogUtil.d(TAG, "+++insertInternal, Database is null");
                return null;
            }

            if (!mDatabase.isOpen()) {
                LogUtil.d(TAG, "+++insertInternal, Database is not open");
                return null;
            }

            Uri newUrl = null;

            switch (table) {
            case USER_ITEMS:
                // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so only a
                // positive id produces a row URI.
                long rowId = mDatabase.insert(TABLE_USER, "", values);
                LogUtil.d(TAG, "+++insertInternal, rowId=" + rowId);
                if (rowId > 0) {
                    newUrl = Uri.parse(DBConfig.UserItemColumns.getContentUri() + "/" + rowId);
                    LogUtil.d(TAG, "+++insert DOWNLOAD_ITEMS,newUri:" + (newUrl));
                }
                break;
            default:
                break;
            }

            return newUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        int table = URI_MATCHER.match(url);
        LogUtil.d(TAG, "+++update,uri:" + url + ",match:" + table);

        if (mDatabase == null || !mDatabase.isOpen()) {
            return count;
        }

        switch (table) {
            case USER_ITEMS:
                // Empty ContentValues skip the update and leave count at 0; values must be
                // non-null since size() is called on it.
                if (values.size() > 0) {
                    try {
                        count = mDatabase.update(TABLE_USER, values, where, whereArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case USER_ITEM_ID:
                // Path segment 1 is the row id: for .../ultimate_user/7 the segments are
                // ultimate_user and 7, giving the clause _id = 7; the caller's where and whereArgs
                // are ignored for this form, and a failing update here is not caught.
                long rowId = Long.parseLong(url.getPathSegments().get(1));
                String mywhere = android.provider.BaseColumns._ID + " = " + rowId;
                if (values.size() > 0) {
                    LogUtil.d(TAG, "+++DOWNLOAD_ITEM_ID,update ,mywhere:" + mywhere);
                    count = mDatabase.update(TABLE_USER, values, mywhere, null);
                }
                break;
            default:
                LogUtil.d(TAG, "++unknown uri!");
                break;
        }
        return count;
    }

    public int delete(Uri url, String where, String[] whereArgs) {
        int count = 0;
        int table = URI_MATCHER.match(url);
        LogUtil.d(TAG, "+++delete,uri:" + url + ", where:" + where);

        if (mDatabase == null || !mDatabase.isOpen()) {
            return count;
        }

        switch (table) {
        case USER_ITEMS:
            // Only the table form deletes, using the caller's where clause; a null where removes
            // every row, and an id URI deletes nothing and returns 0.
            count = mDatabase.delete(TABLE_USER, where, whereArgs);
            break;
        default:
            break;
        }
        return count;
    }
    
    public void closeDataBase() {
        if (null != mDatabase) {
            try {
                mDatabase.close();
                // Clearing instance makes the next getInstance construct and open a new helper;
                // this one stays closed.
                instance = null;
                LogUtil.e(TAG, "closeDataBase");
            } catch (Exception ex) {
                mDatabase.close();
                LogUtil.e(TAG, "closeDataBase error");
                ex.printStackTrace();
            }
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        closeDataBase();
    }
}
