package com.ixderex.music.oauth.database.table;

import android.net.Uri;

/**
 * The URIs of the token table, as TokenDatabaseHelper's UriMatcher knows them.
 */
public class TokenUris {

	private static final String AUTHORITY = "Ultimate.Music.Oauth";

	public static final TokenUris tokenTable = new TokenUris("ultimate_token");

	private final String mTableName;

	private TokenUris(String tableName) {
		mTableName = tableName;
	}

	public String getUrl() {
		return "content://" + AUTHORITY + "/" + mTableName;
	}

	public static Uri getContentUri() {
		return Uri.parse(tokenTable.getUrl());
	}
}
