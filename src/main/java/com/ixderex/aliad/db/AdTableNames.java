package com.ixderex.aliad.db;

import android.provider.BaseColumns;

/**
 * Table and column names of the ad database.
 */
public class AdTableNames {

    /**
     * Cached ad creatives, one row per creative. start_time and end_time bound when the row is
     * served; rows with both 0 never expire.
     */
    public static final class CacheTable implements BaseColumns {
        private static final String TABLE_NAME = "ad_cache";
        public static final String AID = "aid";
        public static final String DINGXIANG = "dingxiang";
        public static final String DATU = "datu";
        public static final String XIAOTU = "xiaotu";
        public static final String YINPIN = "yinpin";
        public static final String URL = "url";
        public static final String CLICK = "click";
        public static final String IMPRESSION = "impression";
        public static final String PLAYSTART = "playstart";
        public static final String DOWNLOAD = "download";
        public static final String DINGXIANG_MD = "dingxiang_md";
        public static final String START_TIME = "start_time";
        public static final String END_TIME = "end_time";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String CID = "cid";
        public static final String PLAY_TIME = "play_time";

        public static String getTableName() {
            return TABLE_NAME;
        }
    }
}
