/*
 * Coordinates song downloads as a single instance. It keeps a listener per song id, reads and
 * writes download rows through the download content provider, fetches song and file details on a
 * background job, and hands ready entries to a DownloadThreadManager queue. A request goes through
 * addDownload, which looks up any existing entry and either stops, requeues it, refetches it or
 * starts a new one. The fetch path is getMusicAsync, then onGetMusicImp, then prepareDownload
 * (insert) or updatePrepareDownload (update), then addPendingEntry and chooseToStart. getInstance
 * must run before anything that uses the static context, and setThreadManager must run before any
 * method that dereferences mThreadManager without a null check.
 */
package com.ixderex.music.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.ixderex.java.HashMap;
import com.ixderex.music.download.DownloadManager.DownloadProgressListener;
import com.ixderex.music.download.db.DBConfig.DownloadItemColumns;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.DatabaseThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicFile;
import com.ixderex.music.onlinedata.MusicManager;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listeners receive plain numeric status codes (190, 191, 193, 201, 491, 500 and others), which
 * are also written to the provider's status column.
 */
class DownloadController {

	private static final String TAG = "DownloadController";
	
	public static final int DOWNLOAD_STATE_UNDOWNLOADED = -1;
	public static final int DOWNLOAD_STATE_DOWNLOADING = 0;
	public static final int DOWNLOAD_STATE_DOWNLOADED = 1;

	/**
	 * The constructor runs only once, so mContext keeps the context from the first getInstance
	 * call and contexts passed later are ignored.
	 */
	private static DownloadController mInstance;
	private static Context mContext;

	/**
	 * Keyed by song id alone, so two bitrates of one song share a listener; the bitrate passed in
	 * each callback tells them apart.
	 */
	private HashMap<Long, DownloadProgressListener> mDownloadListeners = new HashMap<Long, DownloadProgressListener>();

	/**
	 * Stays null until setThreadManager is called. pauseDownload, resumeDownload, deleteDownload
	 * and setMaxDownloadingSize check for null, but addDownload, getDownloadEntry and the fetch
	 * callbacks do not.
	 */
	private DownloadThreadManager mThreadManager = null;
	/**
	 * Non-null only while registered, which lets registerReceiver and unregisterReceiver each act
	 * at most once per registration.
	 */
	private DownloadReceiver mDownloadReceiver;

	/**
	 * 线程对象是单例的,只在第一次调用时创建.
	 */
	void setThreadManager() {
		if (mThreadManager == null) {
			mThreadManager = new DownloadThreadManager(mContext);

		}
	}

	// 将构造函数设为private,只能通过getInstance()获得实例
	private DownloadController(final Context context) {
		mContext = context;
	}

	/**
	 * Synchronized so two threads racing on the first call cannot build two instances.
	 */
	protected static synchronized DownloadController getInstance(
			final Context context) {
		if (mInstance == null) {
			mInstance = new DownloadController(context);
		}
		return mInstance;
	}

	protected void addListener(final long musicId,
			final DownloadProgressListener listener) {
		mDownloadListeners.put(musicId, listener);
	}

	protected void removeListener(final long musicId) {
		mDownloadListeners.remove(musicId);
	}

	/**
	 * Looks up the listener by the entry's song id and forwards the status together with the
	 * entry's bitrate. A null entry is only logged, and a song with no listener is skipped
	 * silently.
	 */
	protected void onDownloadDataChanged(final DownloadEntry downloadInfo,
			final int status) {
		if (downloadInfo == null)
			LogUtil.d(TAG, "onDownloadDataChanged downloadInfo == null");
		else {
			LogUtil.d(TAG,
					"onDownloadDataChanged songId=" + downloadInfo.mMusicId);
			final DownloadProgressListener listener = mDownloadListeners
					.get(downloadInfo.mMusicId);
			if (listener != null) {
				listener.onDownloadStatusChanged(downloadInfo.mMusicId,
						downloadInfo.bitrate, status);
			}
		}
	}

	protected void onScanCompleted(final DownloadEntry downloadInfo) {
		if (downloadInfo == null)
			LogUtil.d(TAG, "onScanCompleted downloadInfo == null");
		else {
			LogUtil.d(TAG, "onScanCompleted songId=" + downloadInfo.mMusicId);
			final DownloadProgressListener listener = mDownloadListeners
					.get(downloadInfo.mMusicId);
			if (listener != null) {
				listener.onScanCompleted(downloadInfo.mMusicId,
						downloadInfo.bitrate);
			}
		}
	}

	/**
	 * Passes both byte counts so the listener can compute a fraction, for example 2,500,000 of
	 * 5,000,000 bytes is half done.
	 */
	protected void onDownloadProgressChanged(final DownloadEntry downloadInfo) {
		if (downloadInfo == null) {
			LogUtil.d(TAG, "onDownloadProgressChanged downloadInfo == null");
		} else {
			final DownloadProgressListener listener = mDownloadListeners
					.get(downloadInfo.mMusicId);
			if (listener != null) {
				listener.onDownloadProgressChanged(downloadInfo.mMusicId,
						downloadInfo.bitrate, downloadInfo.mCurrentBytes,
						downloadInfo.mTotalBytes);
			}
		}
	}

	/**
	 * delete downloading and downloaded files
	 * 
	 * @param songId
	 * @param bitrate
	 * @param all
	 */
	protected void deleteDownload(final long songId, final String bitrate,
			final boolean all) {
		LogUtil.i(TAG, "deleteDownload songId=" + songId);

		// The bitrate is quoted SQL-style, with embedded double quotes doubled: a"b becomes
		// "a""b". String.valueOf turns a null bitrate into the text null. The provider row is
		// deleted first, then the in-memory entry if a thread manager exists.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("song_id").append(" = ").append(songId)
				.append(" AND bitrate")
				.append(" = \"" + String.valueOf(bitrate).replace("\"", "\"\"") + "\"");
		mContext.getContentResolver().delete(
				DownloadItemColumns.getContentUri(),
				stringBuilder.toString(), null);

		if (mThreadManager != null) {
			mThreadManager.deleteDownload(songId, bitrate, all);
		}

	}

	/**
	 * Passes all = true on to the thread manager.
	 */
	protected void deleteDownload(final long songId, final String bitrate) {
		deleteDownload(songId, bitrate, true);
	}

	protected synchronized void addDownload(final long songId,
			final String bitrate, final String urlDigest) {
		// Calling the synchronized four-argument overload from here is allowed because Java
		// monitors are reentrant.
		addDownload(null, songId, bitrate, urlDigest);
	}
	
	/**
	 * The track, artist and album arguments are used only when no entry exists yet, because only
	 * the seven-argument newDownload writes them to a row.
	 */
	protected synchronized void addDownload(final String songName,
			final long songId, final String trackTitle,
			final String songArtistName, final String songAlbumName,
			final String bitrate, final String urlDigest) {
		final DownloadEntry entry = getDownloadEntry(songId, bitrate);
		if (null != entry) {
			LogUtil.d(TAG, " mDownloadStatus = " + entry.mDownloadStatus);
			// Each status below either stops, refetches, re-creates the download or falls out to
			// the requeue step. Any status not listed, such as 193 written by pauseDownload, also
			// reaches the requeue step.
			switch (entry.mDownloadStatus) {
			case 189:
				LogUtil.d(TAG, "error in the status of STATUS_UNDOWNLOADED");
				// 异常状态，不处理
				return;
			// With no break, an entry at 190 that is not pending falls into the 192 check, so it
			// is requeued only if it is also not running.
			case 190:
				if (entry.isPending) {
					LogUtil.d(TAG, "the entry id= ("
							+ songId + ")is pending ");
					return;
				}
			case 192:
				if (entry.isRunning) {
					LogUtil.d(TAG, "the entry id= ("
							+ songId + ")is running ");
					return;
				}
				break;
			// Refetches song details with isUpdate = true, so the existing row is updated rather
			// than inserted again.
			case 191:
				getMusicAsync(entry, songId, bitrate, urlDigest, true);
				return;
			case 200:
			case 201:
				// 检查是否被删
				
				StringBuilder stringBuilder = new StringBuilder();
				// Rebuilds the saved path as savePath/fileName.postfix, for example
				// downloads/x.mp3. If the file is gone, the row is dropped and a fresh download
				// starts without the track metadata.
				stringBuilder.append(entry.getSavePath()).append(File.separator)
						.append(entry.getFileName()).append(".")
						.append(entry.getPostFix());

				String name = stringBuilder.toString();

				LogUtil.d(TAG, "name = " + name + "bitrate = "
						+ entry.bitrate);
				File file = new File(name);
				if (!file.exists()) {
					deleteDownload(songId, entry.bitrate);
					newDownload(songName, songId, bitrate, urlDigest);
					return;
				} else {
					onDownloadDataChanged(entry, 201);
					return;
				}
			}

			// The status write is queued on a worker thread, so the listener hears 190 and the
			// entry is queued before the row is updated.
			updateDownloadStatus(songId, bitrate,
					190, System.currentTimeMillis());
			onDownloadDataChanged(entry, 190);
			mThreadManager.addPendingEntry(entry);
			mThreadManager.chooseToStart();
		} else {
			newDownload(songName, songId, trackTitle, songArtistName,
					songAlbumName, bitrate, urlDigest);
		}
	}

	/**
	 * Follows the same status handling as the seven-argument overload. A new song here gets no row
	 * until prepareDownload inserts one from the fetched details.
	 */
	protected synchronized void addDownload(final String songName,
			final long songId, final String bitrate, final String urlDigest) {
		DownloadEntry downloadEntry = getDownloadEntry(songId, bitrate);
		if (null != downloadEntry) {
			LogUtil.d(TAG, " mDownloadStatus = "
					+ downloadEntry.mDownloadStatus);
			switch (downloadEntry.mDownloadStatus) {
			case 189:
				LogUtil.d(TAG, "error in the status of STATUS_UNDOWNLOADED");
				// 异常状态，不处理
				return;
			case 190:
				if (downloadEntry.isPending) {
					LogUtil.d(TAG, "the entry id= ("
							+ songId + ")is pending ");
					return;
				}
			case 192:
				if (downloadEntry.isRunning) {
					LogUtil.d(TAG, "the entry id= ("
							+ songId + ")is running ");
					return;
				}
				break;
			case 191:
				getMusicAsync(downloadEntry, songId, bitrate, urlDigest, true);
				return;
			case 200:
			case 201:
				// 检查是否被删
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(downloadEntry.getSavePath())
						.append(File.separator).append(downloadEntry.getFileName()).append(".")
						.append(downloadEntry.getPostFix());

				String name = stringBuilder.toString();

				LogUtil.d(TAG, "name = " + name + "bitrate = "
						+ downloadEntry.bitrate);
				File file = new File(name);
				if (!file.exists()) {
					deleteDownload(songId, downloadEntry.bitrate);
					newDownload(songName, songId, bitrate, urlDigest);
					return;
				} else {
					onDownloadDataChanged(downloadEntry, 201);
					return;
				}
			}

			updateDownloadStatus(songId, bitrate,
					190, System.currentTimeMillis());
			onDownloadDataChanged(downloadEntry, 190);
			mThreadManager.addPendingEntry(downloadEntry);
			mThreadManager.chooseToStart();
		} else {
			newDownload(songName, songId, bitrate, urlDigest);
		}

	}

	/**
	 * Builds an in-memory entry only. mIsHD is true only for the exact bitrate string
	 * "MP3-320K-FTD", and a null bitrate throws here. isUpdate = false sends the result through
	 * prepareDownload, which inserts the row.
	 */
	private void newDownload(final String songName, final long songId,
			final String bitrate, final String urlDigest) {
		DownloadEntry entry = new DownloadEntry();
		entry.mMusicId = songId;
		entry.mIsHD = bitrate.equals("MP3-320K-FTD");
		entry.bitrate = bitrate;
		entry.mFileName = songName;
		getMusicAsync(entry, songId, bitrate, urlDigest, false);
	}
	
	
	/**
	 * Inserts a provisional row at status 191 before the fetch, so the song is listed while its
	 * details load. Then it registers the entry, reports 191, and fetches with isUpdate = true so
	 * updatePrepareDownload fills that same row by _id.
	 */
	private void newDownload(final String songName, final long songId, 
			final String trackTitle, final String songArtistName, 
			final String songAlbumName, final String bitrate, final String urlDigest) {
		LogUtil.d(TAG, Thread.currentThread().getName() + " newDownload");
		DownloadEntry entry = new DownloadEntry();
		entry.mMusicId = songId;
		entry.mIsHD = bitrate.equals("MP3-320K-FTD");
		entry.bitrate = bitrate;
		entry.mFileName = songName;

		final long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("url_md", urlDigest);
		values.put("album", songAlbumName);
		values.put("artist", songArtistName);
		values.put("track_title", trackTitle);
		values.put("added_time", now);
		values.put("last_mod", now);
		values.put("status", 191);
		values.put("visibility", 1);
		values.put("song_id", songId);
		values.put("bitrate", bitrate);

		Uri insertUri = mContext.getContentResolver().insert(
				DownloadItemColumns.getContentUri(),
				values);

		// On a failed insert the listener gets 491 and nothing is registered or fetched.
		if (insertUri == null) {
			LogUtil.d(TAG, "newDownload error songId : " + songId
					+ " row id : " + insertUri);
			onDownloadDataChanged(entry, 491);
			return;
		} else {
			long id = ContentUris.parseId(insertUri);
			LogUtil.d(TAG, "newDownload songId : " + songId
					+ " row idxxx : " + id);
			if (entry != null) {
				// By the argument order used in prepareDownload, url, image, lyric URL, save path,
				// save name and postfix are null here. The row id is cast to int.
				entry.update(((int) id), null, urlDigest, trackTitle,
						songArtistName, songAlbumName, null, null, null, songName,
						null, null, now, now, 1, 0,
						191, 0L, 0L, false, songId);
			}
		}

		mThreadManager.addToDownloadEntryMap(entry);

		onDownloadDataChanged(entry, 191);
		getMusicAsync(entry, songId, bitrate, urlDigest, true);

	}
	
	
	

	/**
	 * run executes on a DatabaseThreadPool worker and keeps its result in the Job's music field,
	 * which onPostRun then hands to onGetMusicImp. The file lookup uses the bitrate returned with
	 * the song, which may differ from the requested one.
	 */
	private void getMusicAsync(final DownloadEntry entry, final long songId,
			final String bitrate, final String urlDigest, final boolean isUpdate) {
		DatabaseThreadPool.submit(new Job() {
			Music music;

			@Override
			protected void run() {
				MusicManager musicManager = OnlineManagerEngine.getInstance(mContext)
						.getMusicManager(mContext);
				music = musicManager.getMusicSync(songId, bitrate);
				// An unavailable song is turned into null so that onGetMusicImp reports 500 for
				// it.
				if (null != music && music.isAvailable()) {
					music.mMusicFile = musicManager.getMusicFileSync(music, urlDigest, music.bitrate);
				} else {
					music = null;
				}
			}

			@Override
			public void onPostRun() {
				onGetMusicImp(entry, music, isUpdate);
			}
		});
	}

	/**
	 * Checks run in a fixed order and the first failure reports its code and stops. A null song
	 * gives 500; error 22465 gives 1100; 22466 gives 1001; the lossless bitrate with 22009 gives
	 * 602; an invalid song, a missing link or an unparsable size gives 500. The error-code checks
	 * must stay before isValid to keep their specific codes.
	 */
	private void onGetMusicImp(final DownloadEntry entry, final Music music,
			final boolean isUpdate) {
		if (music == null) {// 获取歌曲信息失败
			LogUtil.d(TAG, "onGet music is null ");
			onDownloadDataChanged(entry, 500);
			return;
		}
		
		
		if (music.getErrorCode() == 22465) {
			onDownloadDataChanged(entry, 1100);
			return;
		}

		if (music.getErrorCode() == 22466
				) {
			onDownloadDataChanged(entry, 1001);
			return;
		}

		// 无损音质没有下载权限
		if (entry.bitrate.equals("MP3-320K-FTD")
				&& music.getErrorCode() == 22009) {
			LogUtil.d(TAG, "sorry, you don't have the authority to download  the lossless music");
			onDownloadDataChanged(entry, 602);
			return;
		}
		
		if (!music.isValid()) {
			LogUtil.d(TAG, "music.id is null ");
			onDownloadDataChanged(entry, 500);
			return;
		}
		entry.mMusic = music;

		// An exclusivity of 11 later forces the postfix to "cache" in prepareDownload or
		// updatePrepareDownload.
		entry.mFileType = music.mExclusivity;

		final MusicFile musicFile = music.mMusicFile;

		if (null == musicFile || TextUtil.isEmpty(musicFile.mFileLink)) {
			onDownloadDataChanged(entry, 500);
			return;
		}
		entry.mUrl = musicFile.mFileLink;
		// A file size that is null or not a decimal number is reported as 500.
		try {
			entry.mTotalBytes = Long.parseLong(musicFile.mFileSize);
		} catch (NumberFormatException e) {
			onDownloadDataChanged(entry, 500);
			return;
		}
		entry.mPostFix = musicFile.mFileExt;
		// If prepare returns false, nothing is queued. A duplicate song or bitrate in
		// prepareDownload gives no listener call at all.
		if (isUpdate) {

			if (updatePrepareDownload(entry)) {
				mThreadManager.addPendingEntry(entry);
				onDownloadDataChanged(entry, 190);
				mThreadManager.chooseToStart();
			}
		} else {

			if (prepareDownload(entry)) {
				// Only the insert path registers the entry here; the seven-argument newDownload
				// registered its entry before the fetch.
				mThreadManager.addToDownloadEntryMap(entry);
				mThreadManager.addPendingEntry(entry);
				onDownloadDataChanged(entry, 190);
				mThreadManager.chooseToStart();

			}
		}

	}

	protected void setMaxDownloadingSize(final int size) {
		if (mThreadManager == null) {
			return;
		}
		mThreadManager.setMaxDownloadingSize(size);
	}

	/**
	 * The two-argument overload puts the current time into last_mod, replacing lastModTime given
	 * here.
	 */
	protected static void updateDownloadStatus(final long songId,
			final String bitrate, final int status, final long lastModTime) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("song_id").append(" = " + songId)
				.append(" AND bitrate")
				.append(" = \"" + String.valueOf(bitrate).replace("\"", "\"\"") + "\"");
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("last_mod", lastModTime);
		updateDownloadStatus(values, stringBuilder.toString());
	}

	/**
	 * Adds last_mod to the caller's own values object and submits the update to
	 * DataRequestThreadPool. The method returns before the row changes, so an immediate read may
	 * still see the old status.
	 */
	protected static void updateDownloadStatus(final ContentValues values,
			final String where) {
		values.put("last_mod",
				System.currentTimeMillis());
		DataRequestThreadPool.submit(new Job() {
			@Override
			protected void run() {
				mContext.getContentResolver().update(
						DownloadItemColumns.getContentUri(),
						values, where, null);
			}
		});
	}

	/**
	 * Returns false when the entry has no song, or when the thread manager already holds that song
	 * and bitrate. It also returns false when the provider already has a matching row, or when the
	 * insert fails (reporting 491). music.mId must parse as a long, or this throws.
	 */
	private boolean prepareDownload(final DownloadEntry entry) {
		LogUtil.d(TAG, Thread.currentThread().getName() + "" + " prepareDownload");
		Music music = entry.mMusic;
		if (music == null) {
			return false;
		}
		long songId = Long.parseLong(music.mId);
		if (mThreadManager.getDownloadEntry(songId,
				music.bitrate) != null) {
			return false;
		}
		String url = entry.mUrl;
		String title = music.mTitle;
		String albumTitle = music.mAlbumTitle;
		String albumtUrl = music.mPicBig;
		String artist = music.mArtist;
		String path = DownloadHelper.DEFAULT_DL_SUBDIR;
		String lyricUrl = "";
		String bitrate = music.bitrate;
		String fileName = "";

		// A caller-given file name wins over the generated one. The stored save_name is the MD5
		// encoding of that file name, not the name itself.
		if (!TextUtil.isEmpty(entry.mFileName)) {
			fileName = entry.mFileName;
		} else {
			fileName = MusicHelper.generateFileName(String.valueOf(songId),
					artist, albumTitle, title, bitrate, null);
		}

		String name = MD5Util.encode(fileName);
		entry.mFileName = fileName;
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("url_md", entry.mUrlDigest);
		values.put("album", albumTitle);
		values.put("artist", artist);
		values.put("singer_img", albumtUrl);
		values.put("track_title", title);
		values.put("lyric_url", lyricUrl);
		values.put("save_path", path);
		values.put("save_name", name);
		values.put("file_name", fileName);
		values.put("added_time", now);
		values.put("last_mod", now);
		values.put("status", 190);
		values.put("visibility", 1);
		values.put("song_id", songId);
		values.put("bitrate", bitrate);
		values.put("file_type",
				music.mExclusivity);
		LogUtil.e("DownloadController",
				"FileType:" + music.mExclusivity);
		if (11 == music.mExclusivity) {
			entry.mPostFix = "cache";
		}

		values.put("postfix", entry.mPostFix);
		// The duplicate check matches on the entry's requested song id but the fetched song's
		// bitrate; only the row count is used, so the sort order has no effect on the result.
		final String SELECTION_BY_SONGID_AND_BITSIZE = "song_id=? and bitrate=?";
		final String SORTORDER_AS_ADDEDTIME_DESC = "added_time DESC";
		String[] selectionArgs = { String.valueOf(entry.mMusicId), bitrate };

		// 已存在相同歌曲和码率的下载项时不再插入
		Cursor isDuplicateCursor = mContext.getContentResolver().query(
				DownloadItemColumns.getContentUri(), null,
				SELECTION_BY_SONGID_AND_BITSIZE, selectionArgs,
				SORTORDER_AS_ADDEDTIME_DESC);

		if (isDuplicateCursor != null
				&& isDuplicateCursor.getCount() > 0) {
			isDuplicateCursor.close();
			return false;
		}

		if (isDuplicateCursor != null) {
			isDuplicateCursor.close();
		}

		Uri uri = mContext.getContentResolver().insert(
				DownloadItemColumns.getContentUri(),
				values);
		if (uri == null) {
			LogUtil.d(TAG, "prepareDownload error songId : " + songId + " row id : "
					+ uri);
			onDownloadDataChanged(entry, 491);
			return false;
		} else {
			long id = ContentUris.parseId(uri);
			LogUtil.d(TAG, "prepareDownload songId : " + songId + " row idxxx : "
					+ id);
			if (entry != null) {
				// The entry now mirrors the inserted row, with status 190 and zero byte counts.
				entry.update(((int) id), url, entry.mUrlDigest, title, artist,
						albumTitle, albumtUrl, lyricUrl, path, fileName, name,
						entry.mPostFix, now, now, 1, 0,
						190, 0L, 0L, false, songId);
			}
			return true;
		}
	}

	/**
	 * Rewrites the existing row found by the entry's _id instead of inserting one. There is no
	 * duplicate check, and added_time is not in values, so the original add time is kept.
	 */
	private boolean updatePrepareDownload(final DownloadEntry entry) {

		Music music = entry.mMusic;
		if (music == null) {
			return false;
		}
		// For example, an entry with id 42 gives the selection "_id = 42".
		String selectColum = "_id = " + entry.getId();
		long songId = Long.parseLong(music.mId);
		String url = entry.mUrl;
		String title = music.mTitle;
		String artist = music.mArtist;
		String albumTitle = music.mAlbumTitle;
		String albumtUrl = music.mPicBig;
		String path = DownloadHelper.DEFAULT_DL_SUBDIR;
		String lyricUrl = "";
		String fileName = "";
		String bitrate = music.bitrate;

		if (!TextUtil.isEmpty(entry.mFileName)) {
			fileName = entry.mFileName;
		} else {
			fileName = MusicHelper.generateFileName(String.valueOf(songId),
					artist, albumTitle, title, bitrate, null);
		}
		String name = MD5Util.encode(fileName);
		LogUtil.d("SongFileName", "fileName : " + fileName);
		entry.mFileName = fileName;
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("url_md", entry.mUrlDigest);
		values.put("album", albumTitle);
		values.put("artist", artist);
		values.put("singer_img", albumtUrl);
		values.put("track_title", title);
		values.put("lyric_url", lyricUrl);
		values.put("save_path", path);
		values.put("save_name", name);
		values.put("file_name", fileName);
		values.put("last_mod", now);
		values.put("status", 190);
		values.put("visibility", 1);
		values.put("song_id", songId);
		values.put("bitrate", bitrate);
		values.put("file_type",
				music.mExclusivity);
		LogUtil.e("DownloadController",
				"FileType:" + music.mExclusivity);
		if (11 == music.mExclusivity) {
			entry.mPostFix = "cache";
		}

		values.put("postfix", entry.mPostFix);
		int rows = mContext.getContentResolver().update(
				DownloadItemColumns.getContentUri(), values,
				selectColum, null);
		// A zero-row update, such as a row already deleted, is reported as 491, and the entry is
		// not queued.
		if (rows <= 0) {
			LogUtil.d(TAG, "updatePrepareDownload error songId : " + songId + " rows: "
					+ rows);
			onDownloadDataChanged(entry, 491);
			return false;
		} else {
			long id = entry.getId();
			LogUtil.d(TAG, "prepareDownload songId : " + songId + " row idxxx : "
					+ id);
			if (entry != null) {
				entry.update(((int) id), url, entry.mUrlDigest, title, artist,
						albumTitle, albumtUrl, lyricUrl, path, fileName, name,
						entry.mPostFix, now, now, 1, 0,
						190, 0L, 0L, false, songId);
			}
			return true;
		}
	}

	protected void pauseDownload(final long songId, final String bitsize) {
		LogUtil.d(TAG, "pauseDownload songId : " + songId + " bitrate = "
				+ bitsize);

		if (mThreadManager == null) {
			return;
		}

		// The database is touched only after the thread manager accepts the pause.
		if (!mThreadManager.pauseDownload(songId, bitsize)) {
			return;
		}

		final String where;

		StringBuilder stringBuilder = new StringBuilder();
		// The extra "status = 192" condition means only a row currently at 192 is moved to 193; a
		// pending row stays as it is.
		stringBuilder.append("song_id").append(" = " + songId)
				.append(" AND bitrate")
				.append(" = \"" + String.valueOf(bitsize).replace("\"", "\"\"") + "\"")
				.append(" AND status").append(" = 192");

		where = stringBuilder.toString();

		// Read back from the thread manager to save the reached byte count, so a resume can
		// continue from it. A null result here would throw on the next line.
		DownloadEntry entry = getDownloadEntry(songId, bitsize);

		LogUtil.d(TAG,
				"entry.mCurrentBytes:" + entry.mCurrentBytes);

		ContentValues values = new ContentValues();
		values.put("status", 193);
		values.put("current_bytes",
				entry.mCurrentBytes);
		updateDownloadStatus(values, where);

		DownloadProgressListener listener = mDownloadListeners.get(songId);
		if (listener != null) {
			// Calls the listener directly with 193 instead of going through onDownloadDataChanged.
			listener.onDownloadStatusChanged(songId, bitsize, 193);
		}
	}

	/**
	 * An entry with no URL, such as one left from a provisional 191 row, is fetched again.
	 * Otherwise it is requeued at 190.
	 */
	protected void resumeDownload(final long songId, final String bitsize) {

		if (mThreadManager == null) {
			return;
		}

		if (!mThreadManager.resumeDownload(songId, bitsize)) {
			return;
		}

		DownloadEntry entry = getDownloadEntry(songId, bitsize);
		// 没有下载地址时重新获取歌曲信息
		if (TextUtil.isEmpty(entry.mUrl)) {
			LogUtil.i(TAG, "resumeDownload, getMusicAsync");
			updateDownloadStatus(songId, bitsize, 191,
					System.currentTimeMillis());
			onDownloadDataChanged(entry, 191);
			getMusicAsync(entry, songId, bitsize, entry.mUrlDigest, true);

		} else {
			LogUtil.i(TAG, "resumeDownload, addPendingEntry");
			updateDownloadStatus(songId, bitsize,
					190, System.currentTimeMillis());
			onDownloadDataChanged(entry, 190);
			mThreadManager.addPendingEntry(entry);
			mThreadManager.chooseToStart();
		}

	}

	/**
	 * Selects finished rows (status >= 200), oldest last_mod first, and deletes their rows. It
	 * returns their _data paths so the caller can remove the files, or null if the query fails.
	 * The loop takes min(count - number, number) rows: 10 rows with number 3 takes the oldest 3,
	 * and 5 rows with number 3 takes 2. With number 0 and at least one row it still takes 1.
	 */
	protected ArrayList<String> trim(int number) {
		Cursor trimCursor;
		int realSize = 0;
		int downloadSize = 0;
		ArrayList<String> fileList = new ArrayList<String>();
		trimCursor = mContext
				.getContentResolver()
				.query(DownloadItemColumns.getContentUri(),
						new String[] { "_id", "_data" },
						"status >= 200",
						null, "last_mod");

		if (trimCursor == null) {
			LogUtil.d(
					TAG,
					"++++null cursor in trimDatabase "
							);
			return null;
		}
		LogUtil.d(TAG, "++++trim cursor.getCount() : "
				+ trimCursor.getCount());
		List<Long> idList = new ArrayList<Long>();
		if (trimCursor.moveToFirst()) {
			downloadSize = trimCursor.getCount();
			realSize = downloadSize - number;
			int columnId = trimCursor
					.getColumnIndexOrThrow("_id");

			int columnData = trimCursor
					.getColumnIndexOrThrow("_data");
			// realSize counts the rows still above the limit, and idList.size() < number caps each
			// call at number rows.
			while (realSize > 0) {
				long id = trimCursor.getLong(columnId);
				String data = trimCursor.getString(columnData);
				idList.add(id);
				fileList.add(data);
				if (idList.size() < number && trimCursor.moveToNext()) {
					realSize--;
				} else {
					break;
				}
			}
		}
		if (trimCursor != null) {
			trimCursor.close();
			trimCursor = null;
		}
		LogUtil.d(TAG, "+++trimDatabase,delete size;" + idList.size());
		StringBuilder idSqlBuilder = new StringBuilder();
		if (idList.size() > 0) {
			// Produces a selection such as _id IN(3,7,9); with no ids, nothing is deleted and an
			// empty list is returned.
			idSqlBuilder.append("_id").append(" IN(");
			for (int i = 0; i < idList.size(); i++) {
				idSqlBuilder.append(idList.get(i));
				if (i != idList.size() - 1) {
					idSqlBuilder.append(",");
				}
			}
			idSqlBuilder.append(")");
			LogUtil.d(TAG, "+++trimDatabase,sql:" + idSqlBuilder.toString());
			mContext.getContentResolver().delete(
					DownloadItemColumns.getContentUri(),
					idSqlBuilder.toString(), null);
		}
		return fileList;
	}

	/**
	 * The hashCode argument is used as the bitrate. This throws if setThreadManager has not run.
	 */
	protected DownloadEntry getDownloadEntry(long SongItemKey, String hashCode) {
		return mThreadManager.getDownloadEntry(SongItemKey, hashCode);
	}

	protected List<DownloadEntry> getAllDownloadEntryInfo() {
		return mThreadManager.getAllDownloadEntryInfo();
	}

	// 先同步下载项,再返回所有下载项
	protected List<DownloadEntry> getAllDownloadEntryInfoSync() {
		mThreadManager.getAllDownloadEntryInfoSync();
		return mThreadManager.getAllDownloadEntryInfo();
	}

	/**
	 * Listens for ConnectivityManager.CONNECTIVITY_ACTION broadcasts; repeated calls do nothing
	 * until unregisterReceiver clears the field.
	 */
	protected void registerReceiver() {

		if (null == mDownloadReceiver) {
			mDownloadReceiver = new DownloadReceiver();
			mContext.registerReceiver(mDownloadReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		}

	}

	protected void unregisterReceiver() {
		if (null != mDownloadReceiver) {
			mContext.unregisterReceiver(mDownloadReceiver);
			mDownloadReceiver = null;
		}
	}

}
