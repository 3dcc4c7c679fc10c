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

/**
 * Helper for the single "download" table. It keeps one writable database, opened in the
 * constructor. If opening fails, mDatabase stays null and every query, insert, update and delete
 * below returns null or 0 instead of throwing.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "DownloadDatabaseHelper";
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "TingMp3DB.db";
	public static final String TABLE_DOWNLOAD = "download";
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

	private static volatile DBHelper instance = null;

	/**
	 * The constructor casts, so the wrapped cursor must implement CrossProcessCursor or a
	 * ClassCastException follows. The window methods are forwarded so rows can be filled into a
	 * CursorWindow across processes.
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
	 * The cached helper is reused only while its database was opened. Otherwise a new helper is
	 * built, which retries the open. closeDataBase() clears the cache so the next call reopens.
	 */
	protected static DBHelper getInstance(Context paramContext) {
		LogUtil.d(TAG, "+++DownloadDatabaseHelper getInstance");
		if ((null != instance) && (null != instance.mDatabase)) {
			LogUtil.d(TAG, "+++DownloadDatabaseHelper return instance");
			return instance;
		}
		synchronized (DBHelper.class) {
			if ((null == instance) || (null == instance.mDatabase)) {
				instance = new DBHelper(paramContext);
			}
		}
		return instance;
	}

	DBHelper(Context paramContext) {
		super(paramContext, DATABASE_NAME, null, DATABASE_VERSION);
		LogUtil.d(TAG, "+++DownloadDatabaseHelper DBHelper");
		this.mContext = paramContext;
		this.mDatabase = null;
		// Opened here so getInstance() can use mDatabase to tell whether the open succeeded.
		openDataBase();
	}

	public void onCreate(SQLiteDatabase paramSQLiteDatabase) {

		LogUtil.d(TAG,
				"+++DownloadDatabaseHelper create new database!!!");
		createTable(paramSQLiteDatabase);
	}

	public void onUpgrade(SQLiteDatabase paramSQLiteDatabase,
			int paramInt1, int paramInt2) {
		LogUtil.d(TAG, "+++updateDatabase,fromVersion:"
				+ paramInt1 + ",toVersion:" + paramInt2);

		// Order matters. The old table must be renamed before createTable(), because CREATE TABLE
		// IF NOT EXISTS does nothing while "download" still exists. The copy needs both tables,
		// and temp_table is dropped last. Exceptions are only logged, so the upgrade finishes with
		// whichever steps succeeded.
		try {
			renameTemp(paramSQLiteDatabase);
			createTable(paramSQLiteDatabase);
			insertTabel(paramSQLiteDatabase);
			dropTemp(paramSQLiteDatabase);
		} catch (Exception localException) {
			localException.printStackTrace();
		}

	}

	protected void openDataBase() {
		// Does nothing if a database is already held. On failure mDatabase is left null, which the
		// null checks in the CRUD methods rely on.
		if (null == this.mDatabase)
			try {
				this.mDatabase = getWritableDatabase();
				LogUtil.d(TAG,
						"+++DownloadDatabaseHelper open database!!!");
			} catch (Exception localException) {
				localException.printStackTrace();
				this.mDatabase = null;
			}
	}

	private void createTable(SQLiteDatabase paramSQLiteDatabase) {
		LogUtil.d(TAG,
				"++++create table in downloads database");
		try {
			StringBuilder localStringBuilder = new StringBuilder(
					"CREATE TABLE IF NOT EXISTS ").append(TABLE_DOWNLOAD)
					.append(" (");
			
			// _id INTEGER PRIMARY KEY aliases the SQLite rowid, so insert() returns this id. LONG
			// is not a SQLite type name; by the affinity rules those columns get NUMERIC affinity,
			// which still stores whole numbers as integers.
			localStringBuilder.append("_id").append(" INTEGER PRIMARY KEY,");
			localStringBuilder.append("_data").append(" TEXT,");
			localStringBuilder.append("url").append(" TEXT,");
			localStringBuilder.append("url_md").append(" TEXT,");
			localStringBuilder.append("singer_img").append(" TEXT,");
			localStringBuilder.append("lyric_url").append(" TEXT,");
			localStringBuilder.append("track_title").append(" TEXT,");
			localStringBuilder.append("artist").append(" TEXT,");
			localStringBuilder.append("album").append(" TEXT,");
			localStringBuilder.append("file_type").append(" INTEGER,");
			localStringBuilder.append("postfix").append(" TEXT,");
			localStringBuilder.append("total_bytes").append(" LONG,");
			localStringBuilder.append("current_bytes").append(" LONG,");
			localStringBuilder.append("save_path").append(" TEXT,");
			localStringBuilder.append("save_name").append(" TEXT,");
			localStringBuilder.append("file_name").append(" TEXT,");
			localStringBuilder.append("visibility").append(" INTEGER,");
			localStringBuilder.append("control").append(" INTEGER,");
			localStringBuilder.append("status").append(" INTEGER,");
			localStringBuilder.append("added_time").append(" LONG,");
			localStringBuilder.append("last_mod").append(" LONG,");
			localStringBuilder.append("scanned").append(" INTEGER,");
			localStringBuilder.append("bitrate").append(" TEXT,");
			localStringBuilder.append("song_id").append(" LONG");
			localStringBuilder.append(");");
			
			paramSQLiteDatabase.execSQL(localStringBuilder.toString());
		} catch (SQLException localSQLException) {
			LogUtil.d(TAG,
					"++++couldn't create table in downloads database");
			throw localSQLException;
		}
	}

	private void dropTable(SQLiteDatabase paramSQLiteDatabase) {
		LogUtil.d(TAG,
				"++++drop table in downloads database");
		try {
			paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD
					+ ";");
		} catch (SQLException localSQLException) {
			LogUtil.d(TAG,
					"++++couldn't drop table in downloads database");
			throw localSQLException;
		}
	}

	private void renameTemp(SQLiteDatabase paramSQLiteDatabase) {
		LogUtil.d(TAG,
				"++++rename table in downloads database");
		try {
			paramSQLiteDatabase.execSQL("ALTER TABLE " + TABLE_DOWNLOAD
					+ " RENAME TO temp_table;");
		} catch (SQLException localSQLException) {
			LogUtil.d(TAG,
					"++++couldn't rename table in downloads database");
			throw localSQLException;
		}
	}

	private void dropTemp(SQLiteDatabase paramSQLiteDatabase) {
		LogUtil.d(TAG,
				"++++drop table in downloads database");
		try {
			paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS temp_table;");
		} catch (SQLException localSQLException) {
			LogUtil.d(TAG,
					"++++couldn't drop table in downloads database");
			throw localSQLException;
		}
	}

	private void insertTabel(SQLiteDatabase paramSQLiteDatabase) {
		LogUtil.d(TAG,
				"++++insert table in downloads database");
		try {
			// The same list is used for the target and the SELECT, so column i copies to column i.
			// Every name here must exist in both the old and the new table, or the copy throws.
			StringBuilder localStringBuilder = new StringBuilder();
			localStringBuilder.append("_id").append(",");
			localStringBuilder.append("_data").append(",");
			localStringBuilder.append("url").append(",");
			localStringBuilder.append("url_md").append(",");
			localStringBuilder.append("singer_img").append(",");
			localStringBuilder.append("lyric_url").append(",");
			localStringBuilder.append("track_title").append(",");
			localStringBuilder.append("artist").append(",");
			localStringBuilder.append("album").append(",");
			localStringBuilder.append("file_type").append(",");
			localStringBuilder.append("postfix").append(",");
			localStringBuilder.append("total_bytes").append(",");
			localStringBuilder.append("current_bytes").append(",");
			localStringBuilder.append("save_path").append(",");
			localStringBuilder.append("save_name").append(",");
			localStringBuilder.append("file_name").append(",");
			localStringBuilder.append("visibility").append(",");
			localStringBuilder.append("control").append(",");
			localStringBuilder.append("status").append(",");
			localStringBuilder.append("added_time").append(",");
			localStringBuilder.append("last_mod").append(",");
			localStringBuilder.append("scanned").append(",");
			localStringBuilder.append("bitrate").append(",");
			localStringBuilder.append("song_id");
			
			paramSQLiteDatabase.execSQL("INSERT INTO " + TABLE_DOWNLOAD + " (" + localStringBuilder.toString()
					+ ") SELECT " + localStringBuilder.toString()
					+ " FROM temp_table;");
		} catch (SQLException localSQLException) {
			LogUtil.d(TAG,
					"++++couldn't insert table in downloads database");
			throw localSQLException;
		}
	}

	protected Cursor query(Uri paramUri, String[] paramArrayOfString1,
			String paramString1, String[] paramArrayOfString2,
			String paramString2) {
		int match = URI_MATCHER.match(paramUri);
		LogUtil.d(TAG, "+++query,url:" + paramUri + ",table:"
				+ match);

		SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
		ReadOnlyCursorWrapper localReadOnlyCursorWrapper;
		Cursor localObject;
		String str = paramString2;
		if (null != this.mDatabase && this.mDatabase.isOpen()) {
			switch (match) {
			default:
				break;
			case DOWNLOAD_ITEMS:
				// An empty or null sort order becomes newest-first by added_time.
				if (paramString2 == null || paramString2.length() == 0)
					str = "added_time DESC";

				localSQLiteQueryBuilder.setTables(TABLE_DOWNLOAD);
				if(paramArrayOfString2!=null){
					for(String s:paramArrayOfString2){
						LogUtil.d(TAG,
								"query string selectionArgs: "+s);
					}
				}
				localObject = localSQLiteQueryBuilder.query(
						this.mDatabase, paramArrayOfString1, paramString1,
						paramArrayOfString2, null, null, str, null);
				localReadOnlyCursorWrapper = null;
				if (null != localObject)
					localReadOnlyCursorWrapper = new ReadOnlyCursorWrapper(
							localObject);
				return localReadOnlyCursorWrapper;
			}
		}
		// Unmatched URIs and a missing or closed database both give a null cursor.
		return null;
	}

	protected Uri insert(Uri newUri, ContentValues values) {
		Uri retUri = insertInternal(newUri, values);
		if (retUri != null) {
			// insertInternal() already notified on the item URI; this second notification goes to
			// the collection URI the caller passed.
			mContext.getContentResolver().notifyChange(newUri, null);
		}
		return retUri;
	}

	private Uri insertInternal(Uri paramUri, ContentValues values) {
		Object newUri = null;
		try {
			int match = URI_MATCHER.match(paramUri);
			LogUtil.d(TAG, "+++insertInternal,uri:"
					+ paramUri + ",match:" + match);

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
				// An empty nullColumnHack is passed through. Only a row id above 0 counts as
				// success; -1 means the insert failed and null is returned.
				long newId = this.mDatabase.insert(TABLE_DOWNLOAD, "",
						values);
				LogUtil.d(TAG,
						"+++insertInternal, rowId=" + newId);
				if (newId > 0L) {
					// Builds the item URI, e.g. row 42 gives the content URI followed by "/42".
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

	protected int update(Uri paramUri, ContentValues paramContentValues,
			String paramString, String[] paramArrayOfString) {
		
		int match = URI_MATCHER.match(paramUri);
		long id;
		LogUtil.d(TAG, "+++update,uri:" + paramUri + ",match:"
				+ match);
		int count = 0;
		if (this.mDatabase == null || !this.mDatabase.isOpen())
			return 0;

		switch (match) {
		case DOWNLOAD_ITEMS:
			if (paramContentValues.size() > 0) {
				try{
					count = this.mDatabase.update(TABLE_DOWNLOAD,
						paramContentValues, paramString, paramArrayOfString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case DOWNLOAD_ITEM_ID:
			// For ".../download/42" the path segments are ["download", "42"], so the id is 42. The
			// caller's selection and arguments are ignored for this form. Digits beyond the long
			// range throw NumberFormatException, which is not caught here.
			id = Long.parseLong(paramUri.getPathSegments().get(1));
			String mywhere = "_id = " + id;
			// Empty values leave count at 0, but observers are still notified below.
			if (paramContentValues.size() > 0) {
				LogUtil.d(TAG, "+++DOWNLOAD_ITEM_ID,update ,mywhere:" + mywhere);
				count = this.mDatabase.update(TABLE_DOWNLOAD,
					paramContentValues, mywhere, null);
			}
			break;
		default:
			LogUtil.d(TAG,
					"++unknown uri!");
			return 0;
		}
		mContext.getContentResolver().notifyChange(paramUri, null);
		
		return count;
	}

	protected int delete(Uri paramUri, String paramString,
			String[] paramArrayOfString) {
		int match = URI_MATCHER.match(paramUri);
		LogUtil.d(TAG, "+++delete,uri:" + paramUri + ", where:"
				+ paramString);
		if (this.mDatabase == null) {
			return 0;
		}
		if (!this.mDatabase.isOpen()) {
			return 0;
		}

		int count = 0;

		switch (match) {

		// Item URIs fall through with count 0 and no notification.
		case DOWNLOAD_ITEMS:
			count = this.mDatabase.delete(TABLE_DOWNLOAD, paramString,
					paramArrayOfString);
			mContext.getContentResolver().notifyChange(paramUri, null);
			break;
		}

		return count;
	}

	protected void closeDataBase() {
		if (null != this.mDatabase)
			try {
				this.mDatabase.close();
				// Clearing the cache makes getInstance() build and open a new helper.
				instance = null;
				LogUtil.e(TAG,
						"DownloadDatabaseHelper closeDataBase");
			} catch (Exception localException) {
				this.mDatabase.close();
				LogUtil.e(TAG,
						"DownloadDatabaseHelper closeDataBase error");
				localException.printStackTrace();
			}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		closeDataBase();
	}
}
