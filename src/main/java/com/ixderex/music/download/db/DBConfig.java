package com.ixderex.music.download.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBConfig {
    public static final class DownloadItemColumns implements BaseColumns {
        /**
         * Must equal the authority registered in DBHelper's URI_MATCHER and the provider's
         * authority in the manifest.
         */
        public static final String AUTHORITY = "Ultimate.Music.MP3";

        public static Uri getContentUri() {
            return Uri.parse("content://" + DownloadItemColumns.AUTHORITY + "/" + DBHelper.TABLE_DOWNLOAD);
        }
    }
}
