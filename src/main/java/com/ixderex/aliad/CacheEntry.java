/*
 * Holds one ad creative and maps it to and from a row of the cache table. The Cursor constructor
 * reads every stored column plus the row _ID. getContentValues writes the same columns back
 * without _ID. Third-party impression and click URLs live only in memory, in lists created on the
 * first add. The picture and audio getters turn a media URL into a local path by hashing it, so
 * the same URL always maps to the same cache file.
 */
package com.ixderex.aliad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Keep;

import com.ixderex.aliad.db.AdTableNames.CacheTable;
import com.ixderex.utils.MD5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One ad creative: its media URLs, report URLs, targeting and serving period. The media files are
 * cached under AdUtil.getCacheDir, each named by the MD5 of its URL.
 */
@Keep
public class CacheEntry {
    /**
     * Row id from the table; it stays 0 for an entry built from values.
     */
    private int id;
    private int aid;
    private String dingXiang;//投放关键字
    private String datu;//大图
    private String xiaotu;//小图
    private String yinpin;//音频
    private String url;//落地页
    private String click;//点击上报
    private String impression;//展示上报
    private String playstart;//播放上报
    private String download;//下载上报
    private String dingXiangMD;//投放关键字的MD5, 逗号分隔
    /**
     * Bounds of the serving period, copied unchanged to START_TIME and END_TIME. Nothing in this
     * class checks them.
     */
    private long startTime;
    private long endTime;
    private int width;
    private int height;
    private int cid;
    private int playTime;
    /**
     * Not stored in the table, so an entry read back through the Cursor constructor has both lists
     * null.
     */
    private List<String> thirdImp;
    private List<String> thirdClk;

    public CacheEntry(int aid, String dingXiang, String datu, String xiaotu, String yinpin, String url,
                      String click, String impression, String playstart, String download, String dingXiangMD,
                      long startTime, long endTime, int width, int height, int cid, int playTime) {
        this.aid = aid;
        this.dingXiang = dingXiang;
        this.datu = datu;
        this.xiaotu = xiaotu;
        this.yinpin = yinpin;
        this.url = url;
        this.click = click;
        this.impression = impression;
        this.playstart = playstart;
        this.download = download;
        this.dingXiangMD = dingXiangMD;
        this.startTime = startTime;
        this.endTime = endTime;
        this.width = width;
        this.height = height;
        this.cid = cid;
        this.playTime = playTime;
    }

    /**
     * Reads the cursor's current row of the cache table. Third-party URLs are not stored there.
     */
    public CacheEntry(Cursor cursor) {
        // Each column is looked up by name. The cursor must come from a query that selects all
        // these columns and must be positioned on a row.
        this(cursor.getInt(cursor.getColumnIndex(CacheTable.AID)),
                cursor.getString(cursor.getColumnIndex(CacheTable.DINGXIANG)),
                cursor.getString(cursor.getColumnIndex(CacheTable.DATU)),
                cursor.getString(cursor.getColumnIndex(CacheTable.XIAOTU)),
                cursor.getString(cursor.getColumnIndex(CacheTable.YINPIN)),
                cursor.getString(cursor.getColumnIndex(CacheTable.URL)),
                cursor.getString(cursor.getColumnIndex(CacheTable.CLICK)),
                cursor.getString(cursor.getColumnIndex(CacheTable.IMPRESSION)),
                cursor.getString(cursor.getColumnIndex(CacheTable.PLAYSTART)),
                cursor.getString(cursor.getColumnIndex(CacheTable.DOWNLOAD)),
                cursor.getString(cursor.getColumnIndex(CacheTable.DINGXIANG_MD)),
                cursor.getLong(cursor.getColumnIndex(CacheTable.START_TIME)),
                cursor.getLong(cursor.getColumnIndex(CacheTable.END_TIME)),
                cursor.getInt(cursor.getColumnIndex(CacheTable.WIDTH)),
                cursor.getInt(cursor.getColumnIndex(CacheTable.HEIGHT)),
                cursor.getInt(cursor.getColumnIndex(CacheTable.CID)),
                cursor.getInt(cursor.getColumnIndex(CacheTable.PLAY_TIME)));
        // Set after this(...), because a delegating constructor call has to come first.
        this.id = cursor.getInt(cursor.getColumnIndex(CacheTable._ID));
    }

    /**
     * The row of the cache table for this entry, as CacheEntry(Cursor) reads it.
     */
    public ContentValues getContentValues() {
        // _ID is left out, so an insert gets a new autoincrement id rather than reusing this
        // entry's.
        ContentValues values = new ContentValues();
        values.put(CacheTable.AID, aid);
        values.put(CacheTable.DINGXIANG, dingXiang);
        values.put(CacheTable.DATU, datu);
        values.put(CacheTable.XIAOTU, xiaotu);
        values.put(CacheTable.YINPIN, yinpin);
        values.put(CacheTable.URL, url);
        values.put(CacheTable.CLICK, click);
        values.put(CacheTable.IMPRESSION, impression);
        values.put(CacheTable.PLAYSTART, playstart);
        values.put(CacheTable.DOWNLOAD, download);
        values.put(CacheTable.DINGXIANG_MD, dingXiangMD);
        values.put(CacheTable.START_TIME, startTime);
        values.put(CacheTable.END_TIME, endTime);
        values.put(CacheTable.WIDTH, width);
        values.put(CacheTable.HEIGHT, height);
        values.put(CacheTable.CID, cid);
        values.put(CacheTable.PLAY_TIME, playTime);
        return values;
    }

    public int getId() {
        return id;
    }

    public String getDingXiang() {
        return dingXiang;
    }

    public String getDingXiangMD() {
        return dingXiangMD;
    }

    public void setDingXiangMD(String dingXiangMD) {
        this.dingXiangMD = dingXiangMD;
    }

    public String getDatu() {
        return datu;
    }

    public String getXiaotu() {
        return xiaotu;
    }

    public String getYinpin() {
        return yinpin;
    }

    public String getUrl() {
        return url;
    }

    public String getClick() {
        return click;
    }

    public String getImpression() {
        return impression;
    }

    public String getPlaystart() {
        return playstart;
    }

    public String getDownload() {
        return download;
    }

    /**
     * cid and playTime have setters but no getters here; they reach the table only through
     * getContentValues.
     */
    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    /**
     * null until the first URL is added.
     */
    public List<String> getThirdImp() {
        return thirdImp;
    }

    /**
     * The list is created on first use. Duplicates are kept, so the same URL added twice appears
     * twice.
     */
    public void addThirdImp(String url) {
        if (null == thirdImp) {
            thirdImp = new ArrayList<String>();
        }
        thirdImp.add(url);
    }

    public List<String> getThirdClk() {
        return thirdClk;
    }

    public void addThirdClk(String url) {
        if (null == thirdClk) {
            thirdClk = new ArrayList<String>();
        }
        thirdClk.add(url);
    }

    /**
     * 大图的本地缓存路径
     */
    public String getBigPic(Context context) {
        return getCachePath(context, datu);
    }

    /**
     * 小图的本地缓存路径
     */
    public String getSmallPic(Context context) {
        return getCachePath(context, xiaotu);
    }

    /**
     * 音频的本地缓存路径
     */
    public String getMp3(Context context) {
        return getCachePath(context, yinpin);
    }

    /**
     * A missing URL still gets a path (the MD5 of "null"); nothing is downloaded to it.
     */
    private String getCachePath(Context context, String fileUrl) {
        // The file name is MD5Util.encode of the URL under the ad cache folder. Big picture, small
        // picture and audio share that folder, and two fields holding the same URL share one file.
        return AdUtil.getCacheDir(context) + File.separator + MD5Util.encode(fileUrl);
    }
}
