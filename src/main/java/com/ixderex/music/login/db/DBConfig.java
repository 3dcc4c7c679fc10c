/*
 * Names the columns of the single user table and builds the content URI that addresses it;
 * DBHelper uses these names in its SQL and matches the same authority and table path in its URI
 * matcher.
 */
package com.ixderex.music.login.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class DBConfig {
    public static final class UserItemColumns implements BaseColumns {
        public static final String AUTHORITY = "Ultimate.Music.User";
        public static final String PUID = "puid"; 
        public static final String NICKNAME = "nickname";                    
        public static final String MEMBERID = "member_id";                    
        public static final String LIBRARYID = "library_id";                    
        public static final String SUBSCRIPTIONPLANID = "subscription_plan_id";
        public static final String VIPENDTIME = "vip_end_time";                    
        public static final String SPACETOTAL = "space_total";                    
        public static final String SPACEUSED = "space_used";                    
        public static final String ADDEDTIME = "added_time";

        public static Uri getContentUri() {
            return Uri.parse("content://" + UserItemColumns.AUTHORITY + "/" + DBHelper.TABLE_USER);
            }
    }
}
