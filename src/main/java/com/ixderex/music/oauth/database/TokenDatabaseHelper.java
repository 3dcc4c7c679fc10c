/*
 * Keeps one shared SQLite database holding OAuth token rows in a single ultimate_token table, and
 * serves content-provider-style query, insert and delete calls that are routed by matching the
 * request Uri. getInstance builds the helper, and the constructor opens a writable database at
 * once, so the SQLiteOpenHelper callbacks create the table on first open or rebuild it through a
 * temp_table when the version changes. Each data method returns an empty result, null or 0, when
 * the database did not open or is closed. Query results are wrapped so they still expose the
 * CrossProcessCursor interface.
 */
package com.ixderex.music.oauth.database;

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
import android.provider.BaseColumns;

import com.ixderex.music.oauth.database.table.TokenUris;
import com.ixderex.utils.LogUtil;

public class TokenDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "TokenDatabaseHelper";
	/**
	 * Volatile so a thread that reads it outside the synchronized block in getInstance sees a
	 * fully built helper.
	 */
	private static volatile TokenDatabaseHelper instance = null;
	/**
	 * Maps Uris under authority Ultimate.Music.Oauth: the bare table path gives code 4 and a path
	 * with a numeric id gives code 5, and anything else gives NO_MATCH (-1). Only code 4 is
	 * handled by query, insert and delete, so an id Uri such as .../ultimate_token/7 matches 5 and
	 * does nothing.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Stays null when getWritableDatabase fails in openDatabase; getInstance takes a null here as
	 * a reason to build a new helper.
	 */
	private SQLiteDatabase database;
	private Context context;
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("Ultimate.Music.Oauth", "ultimate_token", 4);
		uriMatcher.addURI("Ultimate.Music.Oauth", "ultimate_token" + "/#", 5);
	}
	
    /**
     * Package-private, so outside callers go through getInstance. The version 3 passed here is
     * what onUpgrade receives as newVersion. Opening in the constructor runs onCreate or onUpgrade
     * before the instance is published.
     */
    TokenDatabaseHelper(Context context) {
        super(context, "UltimateTokenDB.db", null, 3);
        this.context = context;
        this.database = null;
        openDatabase();
    }
    
	/**
	 * Returns the shared helper, building a new one when none exists or the current one failed to
	 * open its database. The check is repeated inside the lock so two threads that both pass the
	 * first check create only one helper. After closeDatabase clears instance, the next call
	 * builds and opens a fresh helper; while opening keeps failing, each call builds another.
	 */
	public static TokenDatabaseHelper getInstance(Context context) {
		LogUtil.d(TAG, "+++DatabaseHelper getInstance!!!");
		if (instance != null && instance.database != null) {
			LogUtil.d(TAG, "+++DatabaseHelper return instance!!!");
			return instance;
		} else {
			synchronized (TokenDatabaseHelper.class) {
				if (instance == null || instance.database == null) {
					LogUtil.d(TAG, "+++DatabaseHelper new DBHelper!!!");
					instance = new TokenDatabaseHelper(context);
				}
			}
		}

		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtil.d(TAG, "+++DatabaseHelper create new database!!!");
		createTable(db);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.d(TAG, "+++updateDatabase,fromVersion:"+oldVersion+",toVersion:"+newVersion);
		
		// The rename must run first. createTable uses IF NOT EXISTS, so on the old table it would
		// do nothing, and the copy would read from a temp_table that doesn't exist. The drop runs
		// only after the copy. Exceptions are printed and rethrown, so a failed step rolls back
		// the whole upgrade.
		try {
			renameTable(db);
			createTable(db);
			copyTableData(db);
			dropTable(db);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

    /**
     * Open failures are logged and leave database null, so the null checks in query, insert and
     * delete turn every later call into a no-op.
     */
    private void openDatabase(){
		if(null == database) {
			try {
				LogUtil.d(TAG, "+++DatabaseHelper open database!!!");
				database = getWritableDatabase();
			} catch(Exception e) {
				LogUtil.d(TAG, "+++DatabaseHelper open exception!!!");
				e.printStackTrace();
				database = null;
			}
		}
    }
    
	/**
	 * The column list must match the one in copyTableData, because the upgrade copies rows by
	 * naming these columns on both sides of INSERT ... SELECT. SQLException is rethrown so
	 * onCreate or onUpgrade fails instead of going on without a table.
	 */
	private void createTable(SQLiteDatabase db) {
		LogUtil.d(TAG, "++++create table in token database");
		
		try {
			StringBuilder sb = new StringBuilder()
					.append("CREATE TABLE IF NOT EXISTS ")
					.append("ultimate_token")
					.append(" (");
			
			// INTEGER PRIMARY KEY makes _ID the SQLite rowid, which is the id insert returns and
			// appends to the result Uri.
			sb.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY,");
			sb.append("access_token").append(" TEXT,");
			sb.append("refresh_token").append(" TEXT,");
			sb.append("token_secret").append(" TEXT,");
			sb.append("expires_in").append(" LONG,");
			sb.append("added_time").append(" LONG");
			sb.append(");");
			
			db.execSQL(sb.toString());
		} catch (SQLException e) {
			LogUtil.d(TAG, "++++couldn't create table in token database");
			throw e;
		}
	}
	
	/**
	 * Moves the existing table aside as temp_table so that createTable can build a new
	 * ultimate_token with the current schema.
	 */
	private void renameTable(SQLiteDatabase db) {
		LogUtil.d(TAG, "++++rename table in token database");
		
		try {
			StringBuilder sb = new StringBuilder()
					.append("ALTER TABLE ")
					.append("ultimate_token")
					.append(" RENAME TO ")
					.append("temp_table")
					.append(";");

			db.execSQL(sb.toString());
		} catch (SQLException e) {
			LogUtil.d(TAG, "++++couldn't rename table in token database");
			throw e;
		}
	}

	/**
	 * IF EXISTS keeps the drop from failing when temp_table is already gone.
	 */
	private void dropTable(SQLiteDatabase db) {
		LogUtil.d(TAG, "++++drop table in token database");
		
		try {
			StringBuilder sb = new StringBuilder()
					.append("DROP TABLE IF EXISTS ")
					.append("temp_table")
					.append(";");

			db.execSQL(sb.toString());
		} catch (SQLException e) {
			LogUtil.d(TAG, "++++couldn't drop table in token database");
			throw e;
		}
	}

	/**
	 * Lists the same six columns on both sides, so each row keeps its _ID through the upgrade; if
	 * the old table lacks one of these columns the SELECT fails and the upgrade throws.
	 */
	private void copyTableData(SQLiteDatabase db) {
		LogUtil.d(TAG, "++++insert table in token database");

		try {
			StringBuilder sbTemp = new StringBuilder();
			sbTemp.append(BaseColumns._ID).append(",");
			sbTemp.append("access_token").append(",");
			sbTemp.append("refresh_token").append(",");
			sbTemp.append("token_secret").append(",");
			sbTemp.append("expires_in").append(",");
			sbTemp.append("added_time");
			
			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO ").append("ultimate_token").append(" (");
			sb.append(sbTemp.toString());
			sb.append(")");
			sb.append(" SELECT ");
			sb.append(sbTemp.toString());
			sb.append(" FROM ").append("temp_table").append(";");

			db.execSQL(sb.toString());
		} catch (SQLException e) {
			LogUtil.d(TAG, "++++couldn't insert table in token database");
			throw e;
		}
	}
	
	/**
	 * Only code 4 runs a query; any other Uri, or a database that is null or closed, returns null.
	 * With no sort order given, rows come newest first by added_time.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		Cursor cursor = null;
        String tableName = null;

        int table = uriMatcher.match(uri);
        LogUtil.d(TAG, "+++query,url:"+uri+",table:"+table);
        
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        if (database == null || !database.isOpen()) {
        	return cursor;
        }

    	String orderBy = sortOrder;
    	
        switch (table) {
            case 4:
            	tableName = "ultimate_token";
            	// An empty string counts as no sort order, the same as null.
            	if (sortOrder == null || sortOrder.length()==0)
                	orderBy = "added_time" + " DESC";
            	
            	qb.setTables(tableName);
    			
            	if (selectionArgs != null) {
            		for (String arg : selectionArgs) {
            			LogUtil.d(TAG, "query string selectionArgs: "+arg);
            		}
            	}
            	
				cursor = qb.query(database, projection, selection, selectionArgs,
								  null, null, orderBy, null);

                 break;
                 
            default:
                break;
        }

		// The wrapper casts the cursor to CrossProcessCursor; with no CursorFactory,
		// SQLiteQueryBuilder returns a SQLiteCursor, which implements that interface.
		if (cursor != null) {
			cursor = new CrossProcessCursorWrapper(cursor);
		}
		
        return cursor;
	}
	
	public Uri insert(Uri uri, ContentValues values){
		return insertInternal(uri, values);
	}
	
	/**
	 * Returns null for an unmatched Uri, a null or closed database, or a failed insert:
	 * SQLiteDatabase.insert returns -1 on error, which fails the rowID > 0 test, and other
	 * exceptions are printed and swallowed. On success a row id of 12 gives the token table url
	 * followed by "/12".
	 */
	private Uri insertInternal(Uri uri, ContentValues values) {
		Uri retUrl = null;
		try {
	        int table = uriMatcher.match(uri);
	        LogUtil.d(TAG, "+++insertInternal,uri:"+uri+",match:"+table);
	        
	    	if (database == null) {
	    		LogUtil.d(TAG, "+++insertInternal, Database is null");
	    		return null;
	    	} else if (!database.isOpen()) {
	    		LogUtil.d(TAG, "+++insertInternal, Database is not open");
	            return null;
	    	}
	    	
	        long rowID = 0;
	        
	        switch (table) {
	            case 4:
	                rowID = database.insert("ultimate_token", "", values);
	                LogUtil.d(TAG, "+++insertInternal, rowId="+rowID);
	                if (rowID > 0) {
	                	retUrl = Uri.parse(TokenUris.tokenTable.getUrl() + "/" + rowID);
	                	LogUtil.d(TAG, "+++insert DOWNLOAD_ITEMS,newUri:"+retUrl);
	                }
	                break;
	            default:
	                break;
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retUrl;
	}
	
	/**
	 * Returns the number of rows removed, or 0 for an unmatched Uri or an unavailable database; a
	 * null where clause removes every row.
	 */
	public int delete(Uri uri, String where, String[] whereArgs){
	    int row = 0;
	    
	    int table = uriMatcher.match(uri);
	    LogUtil.d(TAG, "+++delete,uri:"+uri+", where:"+where);
	    
	    if (database == null  || !database.isOpen()) {
            return row;
        }

	    switch (table) {
	        case 4:
	        	row = database.delete("ultimate_token", where, whereArgs);	
	            break;
	        default:
	            break; 
	    }
        
		return row; 
	}
	
    /**
     * Clearing instance makes the next getInstance build and open a new helper. The database field
     * is left set, so later calls on this old helper find a closed database and return empty
     * results through their isOpen checks.
     */
    public void closeDatabase() {
        if (null != database) {
            try {
                LogUtil.e(TAG, "closeDataBase");
                
                database.close();
                instance = null;
            }catch (Exception e) {
                LogUtil.e(TAG, "closeDataBase error");
                
                database.close();
                e.printStackTrace();
            }
        }
    }
    
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		closeDatabase();
	}
	
	/**
	 * CursorWrapper does not implement CrossProcessCursor, so this class forwards fillWindow,
	 * getWindow and onMove to the wrapped cursor. The constructor casts, so a cursor that lacks
	 * that interface throws ClassCastException.
	 */
	private class CrossProcessCursorWrapper extends CursorWrapper implements CrossProcessCursor {
		private CrossProcessCursor cursor;

		public CrossProcessCursorWrapper(Cursor cursor) {
			super(cursor);
			this.cursor = (CrossProcessCursor) cursor;
		}

		@Override
		public void fillWindow(int position, CursorWindow window) {
			cursor.fillWindow(position, window);
		}

		@Override
		public CursorWindow getWindow() {
			return cursor.getWindow();
		}

		@Override
		public boolean onMove(int oldPosition, int newPosition) {
			return cursor.onMove(oldPosition, newPosition);
		}
	}
}
