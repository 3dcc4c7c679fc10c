/*
 * Keeps one SQLite database with a single "download" table and serves query, insert, update and
 * delete requests on it, routed by content URIs that a static UriMatcher sorts into "all rows" or
 * "one row by id". getInstance builds the helper, and its constructor opens a writable database at
 * once, so SQLiteOpenHelper runs onCreate or onUpgrade during construction. Each data method first
 * checks that the shared mDatabase is non-null and open, and otherwise returns null or 0. Changes
 * are announced through the content resolver, and closeDataBase clears the singleton so the next
 * getInstance builds a new helper.
 */
package com.ixderex.music.download.db;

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
	private static final String TAG = "DownloadDatabaseHelper";
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "TingMp3DB.db";
	public static final String TABLE_DOWNLOAD = "download";
	/**
	 * Stays null when getWritableDatabase failed, and getInstance treats that as a reason to build
	 * a new helper.
	 */
	private SQLiteDatabase mDatabase;
	private Context mContext;
	

	private static final UriMatcher URI_MATCHER;

	public static final int DOWNLOAD_ITEMS = 4;
	public static final int DOWNLOAD_ITEM_ID = 5;

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("Ultimate.Music.MP3", TABLE_DOWNLOAD, DOWNLOAD_ITEMS);
		URI_MATCHER.addURI("Ultimate.Music.MP3", TABLE_DOWNLOAD + "/#",DOWNLOAD_ITEM_ID);
	}

	/**
	 * Volatile so that the unlocked first check in getInstance sees a fully constructed helper.
	 */
	private static volatile DBHelper instance = null;

	/**
	 * Forwards the CrossProcessCursor methods to the wrapped cursor and adds no behaviour of its
	 * own; the constructor casts, so a wrapped cursor that is not a CrossProcessCursor throws
	 * ClassCastException.
	 */
	private class ReadOnlyCursorWrapper extends CursorWrapper implements
			CrossProcessCursor {
		private CrossProcessCursor mCursor;

		public ReadOnlyCursorWrapper(Cursor cursor) {
			super(cursor);
			mCursor = (CrossProcessCursor) cursor;
		}

		@Override
		public void fillWindow(int index, CursorWindow cursorWindow) {
			mCursor.fillWindow(index, cursorWindow);
		}

		@Override
		public CursorWindow getWindow() {
			return mCursor.getWindow();
		}

		@Override
		public boolean onMove(int rowlen, int collen) {
			return mCursor.onMove(rowlen, collen);
		}
	}

	/**
	 * The fast path skips the lock when the current helper opened its database; inside the lock
	 * the check is repeated, so two threads cannot both build a helper. The context is used only
	 * when a helper is built, and later callers' contexts are ignored.
	 */
	protected static DBHelper getInstance(Context context) {
		LogUtil.d(TAG, "+++DownloadDatabaseHelper getInstance");
		if ((null != instance) && (null != instance.mDatabase)) {
			LogUtil.d(TAG, "+++DownloadDatabaseHelper return instance");
			return instance;
		}
		synchronized (DBHelper.class) {
			if ((null == instance) || (null == instance.mDatabase)) {
				instance = new DBHelper(context);
			}
		}
		return instance;
	}

	DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		LogUtil.d(TAG, "+++DownloadDatabaseHelper DBHelper");
		this.mContext = context;
		this.mDatabase = null;
		openDataBase();
	}

	public void onCreate(SQLiteDatabase db) {

		LogUtil.d(TAG,
				"+++DownloadDatabaseHelper create new database!!!");
		createTable(db);
	}

	public void onUpgrade(SQLiteDatabase db,
			int oldVersion, int newVersion) {
		LogUtil.d(TAG, "+++updateDatabase,fromVersion:"
				+ oldVersion + ",toVersion:" + newVersion);

		// Order matters. The old table must be renamed before createTable(), because CREATE TABLE
		// IF NOT EXISTS does nothing while "download" still exists. The copy needs both tables,
		// and temp_table is dropped last. An exception is logged and rethrown, so SQLiteOpenHelper
		// rolls the whole upgrade back and the database keeps its old version and rows.
		try {
			renameTemp(db);
			createTable(db);
			insertTabel(db);
			dropTemp(db);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Does nothing if a database is already held; a failed open is only logged, leaving mDatabase
	 * null so that the next getInstance call tries again with a new helper.
	 */
	protected void openDataBase() {
		if (null == this.mDatabase)
			try {
				this.mDatabase = getWritableDatabase();
				LogUtil.d(TAG,
						"+++DownloadDatabaseHelper open database!!!");
			} catch (Exception e) {
				e.printStackTrace();
				this.mDatabase = null;
			}
	}

	/**
	 * The column list must stay in step with insertTabel, because an upgrade copies rows by column
	 * name; a column named there but absent from the old table makes the SELECT fail and rolls the
	 * upgrade back.
	 */
	private void createTable(SQLiteDatabase db) {
		LogUtil.d(TAG,
				"++++create table in downloads database");
		try {
			StringBuilder sb = new StringBuilder(
					"CREATE TABLE IF NOT EXISTS ").append(TABLE_DOWNLOAD)
					.append(" (");
			
			// INTEGER PRIMARY KEY makes _id an alias of the rowid, so the id returned by insert is
			// the _id used in item URIs.
			sb.append("_id").append(" INTEGER PRIMARY KEY,");
			sb.append("_data").append(" TEXT,");
			sb.append("url").append(" TEXT,");
			sb.append("url_md").append(" TEXT,");
			sb.append("singer_img").append(" TEXT,");
			sb.append("lyric_url").append(" TEXT,");
			sb.append("track_title").append(" TEXT,");
			sb.append("artist").append(" TEXT,");
			sb.append("album").append(" TEXT,");
			sb.append("file_type").append(" INTEGER,");
			sb.append("postfix").append(" TEXT,");
			// By SQLite's type-name rules LONG gives NUMERIC affinity, which still stores whole
			// numbers as integers.
			sb.append("total_bytes").append(" LONG,");
			sb.append("current_bytes").append(" LONG,");
			sb.append("save_path").append(" TEXT,");
			sb.append("save_name").append(" TEXT,");
			sb.append("file_name").append(" TEXT,");
			sb.append("visibility").append(" INTEGER,");
			sb.append("control").append(" INTEGER,");
			sb.append("status").append(" INTEGER,");
			sb.append("added_time").append(" LONG,");
			sb.append("last_mod").append(" LONG,");
			sb.append("scanned").append(" INTEGER,");
			sb.append("bitrate").append(" TEXT,");
			sb.append("song_id").append(" LONG");
			sb.append(");");
			
			db.execSQL(sb.toString());
		} catch (SQLException e) {
			LogUtil.d(TAG,
					"++++couldn't create table in downloads database");
			throw e;
		}
	}

	private void dropTable(SQLiteDatabase db) {
		LogUtil.d(TAG,
				"++++drop table in downloads database");
		try {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD
					+ ";");
		} catch (SQLException e) {
			LogUtil.d(TAG,
					"++++couldn't drop table in downloads database");
			throw e;
		}
	}

	/**
	 * Throws if "download" does not exist, which aborts the upgrade in onUpgrade.
	 */
	private void renameTemp(SQLiteDatabase db) {
		LogUtil.d(TAG,
				"++++rename table in downloads database");
		try {
			db.execSQL("ALTER TABLE " + TABLE_DOWNLOAD
					+ " RENAME TO temp_table;");
		} catch (SQLException e) {
			LogUtil.d(TAG,
					"++++couldn't rename table in downloads database");
			throw e;
		}
	}

	private void dropTemp(SQLiteDatabase db) {
		LogUtil.d(TAG,
				"++++drop table in downloads database");
		try {
			db.execSQL("DROP TABLE IF EXISTS temp_table;");
		} catch (SQLException e) {
			LogUtil.d(TAG,
					"++++couldn't drop table in downloads database");
			throw e;
		}
	}

	private void insertTabel(SQLiteDatabase db) {
		LogUtil.d(TAG,
				"++++insert table in downloads database");
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("_id").append(",");
			sb.append("_data").append(",");
			sb.append("url").append(",");
			sb.append("url_md").append(",");
			sb.append("singer_img").append(",");
			sb.append("lyric_url").append(",");
			sb.append("track_title").append(",");
			sb.append("artist").append(",");
			sb.append("album").append(",");
			sb.append("file_type").append(",");
			sb.append("postfix").append(",");
			sb.append("total_bytes").append(",");
			sb.append("current_bytes").append(",");
			sb.append("save_path").append(",");
			sb.append("save_name").append(",");
			sb.append("file_name").append(",");
			sb.append("visibility").append(",");
			sb.append("control").append(",");
			sb.append("status").append(",");
			sb.append("added_time").append(",");
			sb.append("last_mod").append(",");
			sb.append("scanned").append(",");
			sb.append("bitrate").append(",");
			sb.append("song_id");
			
			// The same list is used on both sides, so every old row is copied with its _id
			// unchanged and item URIs keep pointing at the same rows.
			db.execSQL("INSERT INTO " + TABLE_DOWNLOAD + " (" + sb.toString()
					+ ") SELECT " + sb.toString()
					+ " FROM temp_table;");
		} catch (SQLException e) {
			LogUtil.d(TAG,
					"++++couldn't insert table in downloads database");
			throw e;
		}
	}

	/**
	 * Only DOWNLOAD_ITEMS is served; item-id URIs, unknown URIs and a missing or closed database
	 * all return null. A null or empty sortOrder becomes newest first by added_time.
	 */
	protected Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs,
			String sortOrder) {
		int match = URI_MATCHER.match(uri);
		LogUtil.d(TAG, "+++query,url:" + uri + ",table:"
				+ match);

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		ReadOnlyCursorWrapper wrapper;
		Cursor cursor;
		String str = sortOrder;
		if (null != this.mDatabase && this.mDatabase.isOpen()) {
			switch (match) {
			default:
				break;
			case DOWNLOAD_ITEMS:
				if (sortOrder == null || sortOrder.length() == 0)
					str = "added_time DESC";

				builder.setTables(TABLE_DOWNLOAD);
				if(selectionArgs!=null){
					for(String s:selectionArgs){
						LogUtil.d(TAG,
								"query string selectionArgs: "+s);
					}
				}
				cursor = builder.query(
						this.mDatabase, projection, selection,
						selectionArgs, null, null, str, null);
				wrapper = null;
				if (null != cursor)
					wrapper = new ReadOnlyCursorWrapper(
							cursor);
				return wrapper;
			}
		}
		return null;
	}

	/**
	 * The request URI is notified only when a row was created; insertInternal has already notified
	 * the new row's URI, so observers can get two notifications per insert.
	 */
	protected Uri insert(Uri newUri, ContentValues values) {
		Uri retUri = insertInternal(newUri, values);
		if (retUri != null) {
			mContext.getContentResolver().notifyChange(newUri, null);
		}
		return retUri;
	}

	/**
	 * Builds the result from DBConfig's content URI plus the new row id, for example "<content
	 * uri>/12" for row 12. SQLiteDatabase.insert returns -1 on failure, and the newId > 0 check
	 * leaves the result null in that case, as do a non-matching URI and any caught exception.
	 */
	private Uri insertInternal(Uri uri, ContentValues values) {
		Object newUri = null;
		try {
			int match = URI_MATCHER.match(uri);
			LogUtil.d(TAG, "+++insertInternal,uri:"
					+ uri + ",match:" + match);

			if (this.mDatabase == null) {
				LogUtil.d(TAG,
						"+++insertInternal, Database is null");
				return null;
			}
			if (!this.mDatabase.isOpen()) {
				LogUtil.d(TAG,
						"+++insertInternal, Database is not open");
				return null;
			}
			switch (match) {
			case DOWNLOAD_ITEMS:
				long newId = this.mDatabase.insert(TABLE_DOWNLOAD, "",
						values);
				LogUtil.d(TAG,
						"+++insertInternal, rowId=" + newId);
				if (newId > 0L) {
					newUri = Uri.parse(DBConfig.DownloadItemColumns.getContentUri()+"/"+newId);
					mContext.getContentResolver()
							.notifyChange((Uri) newUri, null);

					LogUtil.d(TAG,
							"+++insert DOWNLOAD_ITEMS,newUri:" + newUri);
				}
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return (Uri) newUri;
	}

	/**
	 * For DOWNLOAD_ITEMS the caller's selection is used and a failed update is logged, leaving
	 * count 0. For DOWNLOAD_ITEM_ID the id comes from the second path segment, for example
	 * ".../download/7" gives segments ["download", "7"] and the clause "_id = 7", and the caller's
	 * selection and arguments are ignored. Empty values update nothing.
	 */
	protected int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		
		int match = URI_MATCHER.match(uri);
		long id;
		LogUtil.d(TAG, "+++update,uri:" + uri + ",match:"
				+ match);
		int count = 0;
		if (this.mDatabase == null || !this.mDatabase.isOpen())
			return 0;

		switch (match) {
		case DOWNLOAD_ITEMS:
			if (values.size() > 0) {
				try{
					count = this.mDatabase.update(TABLE_DOWNLOAD,
						values, selection, selectionArgs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case DOWNLOAD_ITEM_ID:
			// The matcher only lets digits through for "#", and parsing to long means only a
			// number reaches the where clause.
			id = Long.parseLong(uri.getPathSegments().get(1));
			String mywhere = "_id = " + id;
			if (values.size() > 0) {
				LogUtil.d(TAG, "+++DOWNLOAD_ITEM_ID,update ,mywhere:" + mywhere);
				count = this.mDatabase.update(TABLE_DOWNLOAD,
					values, mywhere, null);
			}
			break;
		default:
			LogUtil.d(TAG,
					"++unknown uri!");
			return 0;
		}
		// Runs even when no row changed, so observers are notified for zero-row updates too.
		mContext.getContentResolver().notifyChange(uri, null);
		
		return count;
	}

	/**
	 * Only DOWNLOAD_ITEMS deletes anything; a null selection removes every row. Item-id and
	 * unknown URIs return 0 and send no notification.
	 */
	protected int delete(Uri uri, String selection,
			String[] selectionArgs) {
		int match = URI_MATCHER.match(uri);
		LogUtil.d(TAG, "+++delete,uri:" + uri + ", where:"
				+ selection);
		if (this.mDatabase == null) {
			return 0;
		}
		if (!this.mDatabase.isOpen()) {
			return 0;
		}

		int count = 0;

		switch (match) {

		case DOWNLOAD_ITEMS:
			count = this.mDatabase.delete(TABLE_DOWNLOAD, selection,
					selectionArgs);
			mContext.getContentResolver().notifyChange(uri, null);
			break;
		}

		return count;
	}

	/**
	 * The singleton is cleared only when close succeeds; mDatabase still holds the closed
	 * database, so later calls on this object fail the isOpen check and return null or 0.
	 */
	protected void closeDataBase() {
		if (null != this.mDatabase)
			try {
				this.mDatabase.close();
				instance = null;
				LogUtil.e(TAG,
						"DownloadDatabaseHelper closeDataBase");
			} catch (Exception e) {
				this.mDatabase.close();
				LogUtil.e(TAG,
						"DownloadDatabaseHelper closeDataBase error");
				e.printStackTrace();
			}
	}

	/**
	 * Closes the database when the helper is garbage-collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		closeDataBase();
	}
}
