/*
 * Keeps download entries from the download content provider in an in-memory map, a
 * first-in-first-out queue of waiting entries, and a thread pool that runs DownloadThread tasks.
 * chooseToStart takes the head of the pending queue to startDownload whenever the count in
 * mRunningThreadNum is below mMaxSize, and cancelDownloadThread lowers that count again. Worker
 * threads report back through mHandler. It writes finished or failed state to the provider and
 * forwards events to DownloadController. On completion it hands the file to MediaScanner, whose
 * onScanCompleted callback writes the track title into the media row. Construction starts a
 * background database trim with temp-file cleanup and a one-time load of all rows into the map.
 */
package com.ixderex.music.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.ixderex.music.download.db.DBConfig;
import com.ixderex.music.helper.MediaScanner;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.MinPriorityThreadPool;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class DownloadThreadManager implements MediaScanner.MediaScannerListener {

	private static final String TAG = "DownloadThreadManager";

	/**
	 * Priority given to every worker thread by the factory below; Thread.MIN_PRIORITY is the
	 * lowest Java thread priority.
	 */
	private static final int DEFAULT_THREAD_PRIORITY = Thread.MIN_PRIORITY;

	/**
	 * Core and maximum are both 1, so by default one download runs at a time;
	 * setMaxDownloadingSize changes them together.
	 */
	private static final int DEFAULT_CORE_POOL_SIZE = 1;
	private static final int DEFAULT_MAX_POOL_SIZE = 1;
	private Context mContext;
	private DownloadController mDownloadController;
	/**
	 * Entries waiting for a free slot, taken in insertion order by chooseToStart.
	 */
	private LinkedBlockingQueue<DownloadEntry> mPendingQueue = new LinkedBlockingQueue<DownloadEntry>();
	/**
	 * Keyed by generalEntryKey, for example music id 42 with bitrate "320" gives "42#320". It is
	 * wrapped as synchronized because BuildListThread fills it on its own thread.
	 */
	private Map<String, DownloadEntry> mDownloadEntryMap = Collections
			.synchronizedMap(new TreeMap<String, DownloadEntry>());

	/**
	 * Work queue of the pool. It is an unbounded LinkedBlockingQueue, so the executor never
	 * creates threads beyond its core size, and extra tasks wait here.
	 */
	private LinkedBlockingQueue<Runnable> mRunningThread = new LinkedBlockingQueue<Runnable>();

	private ThreadPoolExecutor downloadThreadPool = new ThreadPoolExecutor(
			DEFAULT_CORE_POOL_SIZE, DEFAULT_MAX_POOL_SIZE, 0,
			TimeUnit.SECONDS, mRunningThread, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
					Thread thread = new Thread(runnable);
					thread.setPriority(DEFAULT_THREAD_PRIORITY);
					return thread;
				}
			});

	/**
	 * Number of tasks started by startDownload whose thread has not yet been cancelled;
	 * chooseToStart compares it with mMaxSize, so this count, not the pool, limits how many
	 * downloads are started.
	 */
	private AtomicInteger mRunningThreadNum = new AtomicInteger();

	private int mMaxSize = DEFAULT_MAX_POOL_SIZE;

	/**
	 * Set once by buildListFromDB and never cleared, which BuildListThread checks against itself.
	 */
	BuildListThread mBuildListThread = null;

	/**
	 * Created on the first finished download; maps the saved file path to its entry so
	 * onScanCompleted can find the entry from the path the scanner reports.
	 */
	private Map<String, DownloadEntry> mScanFileList;

	private MediaScannerConnection mMediaScannerConnection;

	private static final int USER_BEHAVIOR_NONE = 0;
	private static final int USER_BEHAVIOR_CONTINUE = 1;

	private static final int USER_BEHAVIOR_PAUSE = 2;

	private int mUserBehavior = USER_BEHAVIOR_NONE;

	/**
	 * Both background threads start here, so the map may still be empty when the first calls
	 * arrive; getDownloadEntry queries the provider directly in that case.
	 */
	protected DownloadThreadManager(Context mContext) {
		this.mContext = mContext;
		mDownloadController = DownloadController.getInstance(mContext);
		mMediaScannerConnection = new MediaScannerConnection(mContext, null);
		if (mTempDataCleaner == null) {
			mTempDataCleaner = new TempDataCleaner();
			mTempDataCleaner.start();
		}
		buildListFromDB();
	}

	protected void onMediaScannerConnected() {
		mMediaScannerConnection.connect();
	}

	/**
	 * Passes 30 to DownloadController.trim and returns the paths that TempDataCleaner hands to
	 * FileUtil.clearFiles.
	 */
	private ArrayList<String> trimDatabase() {
		return mDownloadController.trim(30);
	}

	TempDataCleaner mTempDataCleaner;

	/**
	 * Scan the file was download finished
	 * 
	 * @param downloadInfo
	 */
	private boolean scanFile(DownloadEntry downloadInfo) {
		// Marks the entry as scanned as soon as the scan is requested, before the callback
		// arrives. It returns true for any non-null entry, which makes the handler register the
		// path in mScanFileList.
		synchronized (this) {
			if (downloadInfo == null) {
				return false;
			}

			String savePath = downloadInfo.mData;

			LogUtil.d(TAG, "+++begin scanning file " + savePath);

			MediaScanner mediaScanner = new MediaScanner(mContext);
			mediaScanner.setMediaScannerListener(this);

			mediaScanner.scanFile(savePath, "media/*");
			downloadInfo.mMediaScanned = true;
			LogUtil.d(TAG, "+++end scanning file " + savePath);
			return true;
		}

	}

	@Override
	public void onScanCompleted(String filePath, Uri uri) {
		LogUtil.d(TAG, "+++onScanCompleted,uri:" + uri);

		DownloadEntry downloadInfo = null;

		if (mScanFileList != null && mScanFileList.size() > 0) {
			for (DownloadEntry item : mScanFileList.values()) {
				if (item.mData != null && item.mData.equals(filePath)) {
					downloadInfo = item;
					break;
				}
			}
		}

		if (null != downloadInfo && null != uri) {
			LogUtil.e(TAG, "FilePath:" + filePath);
			ContentValues values = new ContentValues();
			values.put("title", downloadInfo.mTrackTitle);
			// ContentResolver.update returns the number of rows changed, so zero means no row
			// matched uri.
			int ret = mContext.getContentResolver()
					.update(uri, values, null, null);
			if (ret > 0) {
				LogUtil.d(TAG, "ScanFile update success");
			}

			removeDownloadInfo(downloadInfo);
			mDownloadController.onScanCompleted(downloadInfo);

			LogUtil.d(TAG, "downloadInfo.isExist>> " + downloadInfo.isExist);
		} else {
			LogUtil.d(TAG, "+++onScanCompleted, downloadInfo == null || uri == null ");
			mDownloadController.onScanCompleted(downloadInfo);
		}

	}

	private void removeDownloadInfo(DownloadEntry downloadInfo) {
		LogUtil.i(TAG, "removeDownloadInfo songId=" + downloadInfo.getMusicId());
		if (downloadInfo == null) {
			return;
		}

	}

	/**
	 * Loads the current set of download from the provider.
	 */
	private void buildListFromDB() {
		// The check and the start happen under one lock, and the field is never reset, so the list
		// is loaded by at most one thread per manager.
		synchronized (this) {
			if (mBuildListThread == null) {
				mBuildListThread = new BuildListThread();
				mBuildListThread.start();
			}
		}
	}

	private class BuildListThread extends Thread {

		public BuildListThread() {
			super(TAG);
		}

		@Override
		public void run() {
			// Takes the Context monitor, the same lock chooseToStart and
			// getAllDownloadEntryInfoSync use, so scheduling waits until the load ends; the nested
			// lock in getAllDownloadEntryInfoSync is allowed because Java monitors are reentrant.
			synchronized (mContext) {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				LogUtil.d(TAG, "+++buildListThread run begin!!");

				if (mBuildListThread != this) {
					throw new IllegalStateException(
							"++multiple BuildThreads in DownloadThreadManager");
				}
				// Cleared before reloading so the map holds only rows read in this pass plus any
				// added later.
				mDownloadEntryMap.clear();
				getAllDownloadEntryInfoSync();
				LogUtil.d(TAG, "+++buildListThread run end!!");
			}
		}
	};

	private class TempDataCleaner extends Thread {

		@Override
		public void run() {
			// Runs once, from the constructor, deleting files for the paths trim returns, with
			// "temp" passed to FileUtil.clearFiles.
			ArrayList<String> tempPathList = trimDatabase();
			FileUtil.clearFiles(tempPathList, "temp");
		}

	}

	/*=================== Related methods for download management ==================*/

	/**
	 * After each download task finished, chooseToStart need be called to
	 * ensure that consecution of downloadThreadPool.
	 * 
	 * this method must be invoked after the onDownloadDataChanged be called.
	 */
	protected void chooseToStart() {
		// Starts at most one entry per call, so each release of a slot is paired with one call.
		// For example, with mMaxSize 1 and one running task it returns at once; after
		// cancelDownloadThread drops the count to 0, the next call polls the queue head.
		synchronized (mContext) {

			LogUtil.d(TAG, "in chooseToStart,running thread:" + mRunningThreadNum
					+ " mMaxSize = " + mMaxSize);
			if (mRunningThreadNum.get() >= mMaxSize) {
				return;
			}

			if (mPendingQueue.size() == 0) {
				return;
			}

			DownloadEntry pendingInfo = mPendingQueue.poll();
			LogUtil.d(TAG, "pendingInfo = " + pendingInfo);
			startDownload(pendingInfo);
		}
	}

	/**
	 * The status is set to 192, stored and announced before the thread exists. The count rises
	 * before submit, so a later chooseToStart already sees the slot as taken.
	 */
	private void startDownload(DownloadEntry pendingInfo) {
		LogUtil.d(TAG, "in startDownload mRunningThread = " + mRunningThreadNum
				+ " mPendingList.size =  " + mPendingQueue.size());
		pendingInfo.mDownloadStatus = 192;
		pendingInfo.mUserAction = 0;

		pendingInfo.mLastMod = System.currentTimeMillis();

		DownloadController.updateDownloadStatus(pendingInfo.mMusicId,
				pendingInfo.bitrate, pendingInfo.mDownloadStatus, pendingInfo.mLastMod);

		mDownloadController.onDownloadDataChanged(pendingInfo, 192);
		mRunningThreadNum.incrementAndGet();
		// The thread gets mHandler, so its messages are handled on the thread whose Looper the
		// Handler was bound to when this manager was created.
		DownloadThread mDownloadThread = new DownloadThread(mContext,
				pendingInfo, mHandler);

		// Keeping the thread on the entry lets cancelDownloadThread cancel it and release the slot
		// later.
		pendingInfo.mDownloadThread = mDownloadThread;
		pendingInfo.mHasActiveThread = true;
		downloadThreadPool.submit(mDownloadThread);
	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Messages carry the download id in arg1, the error code in arg2 and the DownloadEntry
			// in obj.
			int id = msg.arg1;
			int errorCode = msg.arg2;
			DownloadEntry entry = null;

			try {
				// A failed cast is only logged, leaving entry null for the cases below.
				entry = (DownloadEntry) msg.obj;
			} catch (ClassCastException cce) {
				cce.printStackTrace();

				LogUtil.e(TAG, "ClassCastException DownloadInfo : "
						+ cce.getMessage());
			}

			switch (msg.what) {
			case 101:
				LogUtil.d(TAG, "++ handle DOWNLOAD_MESSAGE_DATA_CHANGED,");
				break;
			case 103:
				LogUtil.d(TAG,
						"++ handle DOWNLOAD_MESSAGE_PROGRESS_CHANGED,downloadId:"
								+ id);

				if (mDownloadController != null) {
					mDownloadController.onDownloadProgressChanged(entry);
				}

				break;
			case 104:
				LogUtil.d(TAG, " handle DOWNLOAD_MESSAGE_PROGRESS_FINISH "
						+ "id : " + entry.mMusicId + ", mData="
						+ entry.mData);
				// Releases the slot and clears the thread reference first, so the chooseToStart
				// call at the end of this case can start the next entry.
				cancelDownloadThread(entry);

				if (mDownloadController != null) {
					// Selects the row by song and bitrate, with the bitrate quoted; music id 42
					// and bitrate "320" give song_id = 42 AND bitrate = "320".
					StringBuilder where = new StringBuilder();
					where.append("song_id");
					where.append(" = " + entry.mMusicId);

					where.append(" AND bitrate");
					where.append(" = \"" + entry.bitrate + "\"");

					ContentValues updateValues = new ContentValues();
					// Current bytes are stored as the total so the saved progress reads as
					// complete.
					updateValues.put("current_bytes", entry.mTotalBytes);
					updateValues.put("total_bytes", entry.mTotalBytes);
					updateValues.put("_data", entry.mData);
					updateValues.put("postfix", entry.mPostFix);
					updateValues.put("status", 200);
					DownloadController.updateDownloadStatus(updateValues,
							where.toString());

					if (scanFile(entry)) {
						if (null == mScanFileList) {
							mScanFileList = new HashMap<String, DownloadEntry>();
						}
						mScanFileList.put(entry.mData, entry);
					}

					mDownloadController.onDownloadDataChanged(entry,
							entry.getDownloadStatus());
					mDownloadController.onDownloadProgressChanged(entry);
				}
				// Runs after the finished row is stored, filling the slot just released.
				chooseToStart();
				entry = (DownloadEntry) msg.obj;
				break;

			case 107:

				LogUtil.d(TAG, " handle DOWNLOAD_MESSAGE_ERROR id:" + id
						+ ", status=" + errorCode);
				// The slot is released here, but this case does not call chooseToStart, so the
				// next pending entry waits for another call that does.
				cancelDownloadThread(entry);
				if (mDownloadController != null) {
					mDownloadController.onDownloadDataChanged(entry, errorCode);
				}
				StringBuilder where = new StringBuilder();

				where.append("song_id");
				where.append(" = " + entry.mMusicId);

				where.append(" AND bitrate");
				where.append(" = \"" + entry.bitrate + "\"");

				ContentValues updateValues = new ContentValues();
				// The error code becomes the stored status, and current bytes keep the partial
				// progress.
				updateValues.put("status", errorCode);
				updateValues.put("current_bytes", entry.mCurrentBytes);
				updateValues.put("total_bytes", entry.mTotalBytes);
				updateValues.put("_data", entry.mData);
				updateValues.put("postfix", entry.mPostFix);

				DownloadController.updateDownloadStatus(updateValues,
						where.toString());

				entry = (DownloadEntry) msg.obj;

				break;
			}

			return true;
		}
	});

	/**
	 * @param musicId
	 * @return true if operating , false otherwise
	 */
	protected boolean pauseDownload(long musicId, String bitrate) {
		DownloadEntry downloadEntry = getDownloadEntry(musicId, bitrate);
		if (null == downloadEntry) {
			LogUtil.d(
					TAG,
					"the music(id=" + musicId
							+ ")  hasn't been download yet, so you can't do the pause operation");
			mDownloadController.onDownloadDataChanged(downloadEntry, 189);
			return false;
		}

		int status = downloadEntry.getDownloadStatus();
		LogUtil.d(TAG, "in pause status = " + status);

		switch (status) {
		case 192:
		case 190:
			if (status == 190) {
				removePendingEntry(downloadEntry);
			}

			downloadEntry.mUserAction = 1;
			downloadEntry.mDownloadStatus = 193;
			cancelDownloadThread(downloadEntry);
			chooseToStart();

			return true;
		default:
			LogUtil.d(TAG, "the invalidate status of the  music(id=" + musicId
					+ ")");

			mDownloadController.onDownloadDataChanged(downloadEntry, 210);

			return false;
		}
	}

	/**
	 * The count drops only when a thread reference is present, and that reference is then cleared,
	 * so a second call on the same entry leaves the count alone; the clamp keeps the count from
	 * going below zero.
	 */
	private void cancelDownloadThread(DownloadEntry downloadEntry) {
		downloadEntry.mHasActiveThread = false;

		if (downloadEntry.mDownloadThread != null) {
			downloadEntry.mDownloadThread.cancelTask();
			downloadEntry.mDownloadThread = null;
			mRunningThreadNum.decrementAndGet();

			if (mRunningThreadNum.get() < 0) {
				mRunningThreadNum.set(0);
			}
		}
	}

	/**
	 * @param musicId
	 * @return true if operating , false otherwise
	 */
	protected boolean resumeDownload(long musicId, String bitrate) {
		DownloadEntry downloadEntry = getDownloadEntry(musicId, bitrate);
		if (null == downloadEntry) {
			LogUtil.i(TAG, "the entry(id=" + musicId
					+ ") for resumeDownload is null");
			mDownloadController.onDownloadDataChanged(downloadEntry, 189);
			return false;
		}
		int status = downloadEntry.getDownloadStatus();
		LogUtil.i(TAG, "in resume status = " + status);
		switch (status) {
		case 200:
		case 201:
			LogUtil.i(TAG, "the invalidate status of the  music(id=" + musicId
					+ ")");
			mDownloadController.onDownloadDataChanged(downloadEntry, 211);

			return false;
		default:
			cancelDownloadThread(downloadEntry);
			return true;
		}

	}

	/**
	 * @param musicId
	 */
	protected void deleteDownload(long musicId, String bitrate, boolean removeEntry) {

		// Marks the entry with status 490 and mUserAction 4 and cancels its thread. It optionally
		// drops the entry from the map, removes it from the pending queue and deletes its temp
		// file. It then fills the freed slot before announcing the change.
		DownloadEntry downloadEntry = getDownloadEntry(musicId, bitrate);
		if (downloadEntry != null) {
			downloadEntry.mDownloadStatus = 490;
			downloadEntry.mUserAction = 4;
			cancelDownloadThread(downloadEntry);

			if (removeEntry) {
				removeDownloadEntry(musicId, bitrate);
			}

			removePendingEntry(downloadEntry);
			removeTempFile(downloadEntry);

			chooseToStart();

			mDownloadController.onDownloadDataChanged(downloadEntry, 490);

		}
	}

	/**
	 * The temp path is savePath, a separator, saveName and ".temp", for example "/sdcard/music"
	 * and "song" give "/sdcard/music/song.temp". An empty path falls back to the preferred
	 * download directory, then DownloadHelper.DEFAULT_DL_SUBDIR, and an empty name falls back to
	 * mFileName.
	 */
	private void removeTempFile(DownloadEntry downloadEntry) {
		String trackTitle = downloadEntry.mFileName;
		String savePath = downloadEntry.mSavePath;
		String saveName = downloadEntry.mSaveName;

		if (TextUtil.isEmpty(savePath)) {
			LogUtil.d(TAG, "++savepath is null");
			String downloadDirectory = PreferencesHelper
					.getPreferences(mContext).getDownloadDirectory();

			savePath = downloadDirectory != null ? downloadDirectory
					: DownloadHelper.DEFAULT_DL_SUBDIR;
		}

		if (TextUtil.isEmpty(saveName)) {
			saveName = trackTitle;
		}

		StringBuilder tempFileBuider = new StringBuilder();
		tempFileBuider.append(savePath).append(File.separator).append(saveName)
				.append(".temp");
		final String tempFile = tempFileBuider.toString();
		LogUtil.d(TAG, "+++savePath:" + savePath + " tempFile = " + tempFile);
		Job deleteTempFile = new Job() {

			@Override
			protected void run() {
				FileUtil.deleteFile(tempFile);
			}
		};
		deleteTempFile.setName("delete temp file job ");
		// The deletion runs as a job on MinPriorityThreadPool, not on the calling thread.
		MinPriorityThreadPool.submit(deleteTempFile);
	}

	protected void addToDownloadEntryMap(DownloadEntry downloadEntry) {
		String entryKey = generalEntryKey(downloadEntry.mMusicId,
				downloadEntry.bitrate);
		// A later entry with the same music id and bitrate replaces the earlier one.
		mDownloadEntryMap.put(entryKey, downloadEntry);
		LogUtil.i(TAG, "addToDownloadEntryMap DownloadEntryMapSize::"
				+ mDownloadEntryMap.size() + "， musicId::"
				+ downloadEntry.mMusicId);
	}

	private String generalEntryKey(long musicId, String bitrate) {
		return String.valueOf(musicId) + "#" + bitrate;
	}

	protected void setMaxDownloadingSize(int maxSize) {
		// Sizes below 1 are rejected. mMaxSize is the limit chooseToStart checks.
		if (maxSize < 1) {
			throw new IllegalArgumentException(
					"the maxSize must greatter than zero");
		}
		mMaxSize = maxSize;
		// The pool refuses a core size above its maximum, so a larger size raises the maximum first.
		downloadThreadPool.setMaximumPoolSize(Math.max(maxSize, downloadThreadPool.getMaximumPoolSize()));
		downloadThreadPool.setCorePoolSize(maxSize);
		// Setting the maximum after the core size lowers it to match when the new size is smaller.
		downloadThreadPool.setMaximumPoolSize(maxSize);
	}

	/**
	 * Reads the row the cursor is on without moving it; getColumnIndexOrThrow throws
	 * IllegalArgumentException when a column is absent, and scanned is true only when the column
	 * holds 1.
	 */
	private DownloadEntry getDownloadEntry(Cursor cursor) {
		if (null == cursor) {
			return null;
		}

		DownloadEntry downloadEntry = new DownloadEntry(
				cursor.getInt(cursor
						.getColumnIndexOrThrow("_id")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("url")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("url_md")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("track_title")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("artist")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("album")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("singer_img")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("lyric_url")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("save_path")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("file_name")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("save_name")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("postfix")),
				cursor.getLong(cursor
						.getColumnIndexOrThrow("added_time")),
				cursor.getLong(cursor
						.getColumnIndexOrThrow("last_mod")),
				cursor.getInt(cursor
						.getColumnIndexOrThrow("visibility")),
				cursor.getInt(cursor
						.getColumnIndexOrThrow("control")),
				cursor.getInt(cursor
						.getColumnIndexOrThrow("status")),
				cursor.getLong(cursor
						.getColumnIndexOrThrow("total_bytes")),
				cursor.getLong(cursor
						.getColumnIndexOrThrow("current_bytes")),
				cursor.getInt(cursor
						.getColumnIndexOrThrow("scanned")) == 1,
				cursor.getLong(cursor
						.getColumnIndexOrThrow("song_id")),
				cursor.getString(cursor
						.getColumnIndexOrThrow("bitrate")));

		// Entries read from the database start with no active thread.
		downloadEntry.mHasActiveThread = false;
		downloadEntry.mFileType = cursor.getInt(cursor
				.getColumnIndexOrThrow("file_type"));
		downloadEntry.mData = cursor.getString(cursor
				.getColumnIndexOrThrow("_data"));
		return downloadEntry;
	}

	private void removePendingEntry(DownloadEntry deleteEntry) {
		if (null == deleteEntry) {
			return;
		}
		// The flag is cleared even when the entry is not in the queue; LinkedBlockingQueue.remove
		// matches by equals.
		deleteEntry.isPending = false;
		mPendingQueue.remove(deleteEntry);
	}

	/**
	 * Only queues the entry; it starts when chooseToStart next runs with a free slot.
	 */
	protected void addPendingEntry(DownloadEntry pendingEntry) {
		pendingEntry.isPending = true;
		// Duplicates are rejected by identity and also by mMusicId with bitrate, so a second
		// bitrate of a song already waiting is still queued. isPending is set even when the entry
		// is not added.
		if (mPendingQueue.contains(pendingEntry)) {
			return;
		} else {
			for (DownloadEntry downloadEntry : mPendingQueue) {
				if (downloadEntry.mMusicId == pendingEntry.mMusicId
						&& TextUtils.equals(downloadEntry.bitrate, pendingEntry.bitrate)) {
					return;
				}
			}
			mPendingQueue.offer(pendingEntry);
		}
	}

	protected DownloadEntry getDownloadEntry(long musicId, String bitrate) {
		DownloadEntry downloadEntry = null;
		String entryKey = generalEntryKey(musicId, bitrate);

		LogUtil.d(TAG, "getDownloadEntry=========== musicId=" + musicId
				+ ", bitrate=" + bitrate);

		// While the map is empty, the newest matching row by added_time is read straight from the
		// provider and not added to the map, so each such call queries again. When the map has
		// entries, a missing key returns null without any query.
		if (mDownloadEntryMap == null || mDownloadEntryMap.size() == 0) {
			Cursor cursor = null;
			String DOWNLOAD_ORDER_BY = "added_time DESC";

			String selection = "song_id=? and bitrate=?";

			String[] selectionArgs = new String[2];
			selectionArgs[0] = String.valueOf(musicId);
			selectionArgs[1] = bitrate;

			cursor = mContext.getContentResolver().query(
					DBConfig.DownloadItemColumns.getContentUri(),
					null, selection, selectionArgs, DOWNLOAD_ORDER_BY);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				downloadEntry = getDownloadEntry(cursor);
			}

			if (cursor != null) {
				cursor.close();
			}
		} else {
			downloadEntry = mDownloadEntryMap.get(entryKey);
		}

		return downloadEntry;
	}

	protected List<DownloadEntry> getAllDownloadEntryInfo() {
		List<DownloadEntry> list = new ArrayList<DownloadEntry>();
		list.addAll(mDownloadEntryMap.values());

		// Returns null rather than an empty list when the map has no entries.
		if (list.isEmpty()) {
			return null;
		}
		return list;
	}

	protected void removeDownloadEntry(long musicId, String bitrate) {
		LogUtil.i(TAG, "removeDownloadEntry musicId::" + musicId);
		// Removes the entry from the map only; the pending queue and the database are left as they
		// are.
		String entryKey = generalEntryKey(musicId, bitrate);
		mDownloadEntryMap.remove(entryKey);
	}

	public void getAllDownloadEntryInfoSync() {
		// Rows come newest first by added_time, but the TreeMap orders by key string. When two
		// rows share music id and bitrate, the older one is read later and replaces the newer.
		synchronized (mContext) {
			Cursor cursor = null;

			String DOWNLOAD_ORDER_BY = "added_time DESC";
			cursor = mContext.getContentResolver().query(
					DBConfig.DownloadItemColumns.getContentUri(),
					null, null, null, DOWNLOAD_ORDER_BY);
			// A null cursor leaves the map as it is.
			if (null == cursor) {
				LogUtil.d(TAG, "+++update thread get null cursor!!");
				return;
			}

			cursor.moveToFirst();
			// For a cursor with no rows isAfterLast is true after moveToFirst, so the loop body
			// never runs.
			boolean isAfterLast = cursor.isAfterLast();
			LogUtil.d(TAG, "isAfterLast : " + isAfterLast);
			LogUtil.d(TAG, "cursor.getCount() : " + cursor.getCount());
			while (false == isAfterLast) {
				DownloadEntry downloadEntry = getDownloadEntry(cursor);
				if (downloadEntry != null) {
					addToDownloadEntryMap(downloadEntry);
				}
				cursor.moveToNext();
				isAfterLast = cursor.isAfterLast();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
