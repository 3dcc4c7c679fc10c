/*
 * Keeps a local table of cached ad entries in one database helper, opened through a lazily created
 * single instance. Rows are added one at a time and read back by aid value as CacheEntry objects,
 * limited to those whose time window covers a given moment. Expired rows are removed together with
 * the picture and audio files each entry points to on storage.
 */
package com.ixderex.aliad;

import android.content.Context;
import android.database.Cursor;

import com.ixderex.aliad.db.AdDatabaseHelper;
import com.ixderex.aliad.db.AdTableNames;
import com.ixderex.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class AdCacheDao {
    private final AdDatabaseHelper database;
    /**
     * Single shared instance, created on the first getInstance call; only the Context from that
     * first call ever reaches the database helper.
     */
    private static AdCacheDao instance;

    private AdCacheDao(Context context) {
        database = AdDatabaseHelper.getInstance(context, "TingAd.db", 2);
    }

    /**
     * Synchronized so two threads calling at once cannot both see null and build two helpers;
     * later calls ignore their Context argument.
     */
    protected static synchronized AdCacheDao getInstance(Context context) {
        if (null == instance) {
            instance = new AdCacheDao(context);
        }
        return instance;
    }

    /**
     * Matches the given value against the aid column and removes every such row, whatever its time
     * window.
     */
    protected void clearEntry(int categoryId) {
        database.delete(AdTableNames.CacheTable.getTableName(), "aid=?", new String[]{String.valueOf(categoryId)});
    }

    protected void addEntry(CacheEntry entry) {
        database.insert(AdTableNames.CacheTable.getTableName(), entry.getContentValues());
    }

    /**
     * Reads all matching rows into memory and closes the cursor before deleting anything, so no
     * row is removed while the cursor is still walking the table. For each row the big picture,
     * small picture and audio files go first, then the row itself by _id. Example with now = 1000:
     * a row with start 100 and end 900 is removed; a row whose start or end is 0 is kept, and so
     * is a row ending exactly at 1000, since the test is strictly less.
     */
    protected void deleteExpired(Context context, long now) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("end_time").append("<?");
        whereClause.append(" AND "); // 开始时间和结束时间都为 0 的数据去除在外
        whereClause.append("start_time").append("!=0");
        whereClause.append(" AND ");
        whereClause.append("end_time").append("!=0");
        String[] whereArgs = new String[]{String.valueOf(now)};
        Cursor cursor = database.query(AdTableNames.CacheTable.getTableName(), null, whereClause.toString(), whereArgs, null);
        List<CacheEntry> ads = null;
        if (null != cursor && cursor.getCount() > 0) {
            ads = new ArrayList<CacheEntry>();
            cursor.moveToFirst();
            do {
                CacheEntry entry = new CacheEntry(cursor);
                ads.add(entry);
            } while (cursor.moveToNext());
        }
        if (null != cursor) {
            cursor.close();
        }
        // An empty result leaves ads null, so nothing is deleted once the cursor is closed.
        if (null == ads) {
            return;
        }
        for (CacheEntry ad : ads) {
            FileUtil.deleteFile(ad.getBigPic(context));
            FileUtil.deleteFile(ad.getSmallPic(context));
            FileUtil.deleteFile(ad.getMp3(context));
            this.deleteById(ad.getId());
        }
    }

    protected void deleteById(int id) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("_id").append("=?");
        String[] whereArgs = new String[]{String.valueOf(id)};
        database.delete(AdTableNames.CacheTable.getTableName(), whereClause.toString(), whereArgs);
    }

    /**
     * @param adId ad id
     * @param now  now
     * @return null when nothing matches
     */
    protected List<CacheEntry> queryEntries(int adId, long now) {
        // Both bounds are strict: for now = 1000, a row starting at 1000 or ending at 1000 is not
        // returned, and a row with end_time 0 never matches. Results come earliest start first.
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("aid").append("=?");
        whereClause.append(" AND ");
        whereClause.append("start_time").append("<?");
        whereClause.append(" AND ");
        whereClause.append("end_time").append(">?");
        String[] whereArgs = new String[]{String.valueOf(adId), String.valueOf(now), String.valueOf(now)};
        StringBuilder sortOrder = new StringBuilder();
        sortOrder.append("start_time").append(" ASC");
        Cursor cursor = database.query(AdTableNames.CacheTable.getTableName(), null, whereClause.toString(), whereArgs, sortOrder.toString());
        List<CacheEntry> list = null;
        if (null != cursor && cursor.getCount() > 0) {
            list = new ArrayList<CacheEntry>();
            cursor.moveToFirst();
            do {
                CacheEntry entry = new CacheEntry(cursor);
                list.add(entry);
            } while (cursor.moveToNext());
        }
        if (null != cursor) {
            cursor.close();
        }
        return list;
    }
}
