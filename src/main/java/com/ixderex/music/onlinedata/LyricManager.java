/*
 * Fetches song lyrics into a directory of ".lrc" files and parses a saved file in the background.
 * A download first checks for a file named from item id, title and artist. Only if that file is
 * missing does it resolve a lyric URL, directly from a positive item id or through a name search,
 * then fetch the text and write it as UTF-8. Asynchronous requests run as jobs on the lyric thread
 * pool, and a DownloadStatus holder carries the result code to the listener. release() cancels
 * parsing, closes the pool and clears the singleton, so the next getInstance builds a fresh
 * manager.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Keep;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.manager.InstantThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.LyricThreadPool;
import com.ixderex.music.model.LrcPic;
import com.ixderex.music.model.LrcPicList;
import com.ixderex.music.model.Lyric;
import com.ixderex.music.model.LyricLink;
import com.ixderex.music.net.NetRequest;
import com.ixderex.music.player.Configuration;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;

@Keep
public class LyricManager {
	
	private static final String TAG = LyricManager.class.getSimpleName();
	
	public static final int MESSAGE_GET_LAYRIC_SUCCESS = 100;
	
	/**
	 * volatile lets threads that take the unlocked fast path in getInstance see a fully
	 * constructed manager.
	 */
	private static volatile LyricManager instance;
	private Context mContext;
	
	private static final String LYRIC_SEP = "-";
	private static final String TAG_SUFFIX = ".lrc";
	
	/**
	 * Holds the latest async request; each new getLyricFileAsync call cancels it before replacing
	 * it, and a cancelled job skips its listener in onPostRun.
	 */
	private Job mGetLyricJob;
	LyricParserTask mParserLyricThread;
	
	@Keep
	public interface LyricDownloadListener {
		static final int STATUS_SUCCESS = 1;
		static final int STATUS_INVALID_URL = 2;
		static final int STATUS_DOWNLOAD_FAIL = 3;
		static final int STATUS_NETWORK_ERROR = 4;
		static final int STATUS_IO_ERROR = 4;
		static final int STATUS_NOSUCH_ERROR = 5;
		static final int STATUS_KEY_ERROR = 6;
		
		void onDownloaded(int status, String lyricPath, String title, String artist);
	}
	
	private LyricManager() {
	}

	/**
	 * Double-checked locking: only the Context passed on the call that creates the instance is
	 * kept, and later callers' Context arguments are ignored.
	 */
	protected static LyricManager getInstance(Context c) {
		if (null != instance) {
			return instance;
		}
		synchronized (LyricManager.class) {
			if (null == instance) {
				instance = new LyricManager(c);
			}
		}
		return instance;
	}
	
	private LyricManager(Context c) {
		mContext = c;
	}
	
	public void release() {
		cancelParseLyricFile();
		LyricThreadPool.close();
		instance = null;
	}
	
	@Deprecated
	public String getLyricFileSync(String title, String artist, String savePath) {
		return downloadLyricSync(0, title, artist, savePath, new DownloadStatus());
	}
	
	@Deprecated
	public Job getLyricFileAsync(final String title, final String artist, final String savePath, final LyricDownloadListener listener) {
		if (null != mGetLyricJob) {
			mGetLyricJob.cancel();
		}
		// run() fills result and status on the pool; onPostRun then hands both to the listener.
		// Item id 0 forces the lookup by title and artist.
		mGetLyricJob = new Job() {
			private String result;
			private DownloadStatus status = new DownloadStatus();
			public void run() {
				if (isCancel()) {
					return;
				}
				result = downloadLyricSync(0, title, artist, savePath, status);
			}
			@Override
			public void onPostRun() {
				if (!isCancel() && null != listener) {
					listener.onDownloaded(status.getStatus(), result, title, artist);
				}
			}
		};
		LyricThreadPool.submits(mGetLyricJob);
		
		return mGetLyricJob;
	}
	
	public String getLyricFileSync(int itemId, String title, String artist, String savePath) {
		return downloadLyricSync(itemId, title, artist, savePath, new DownloadStatus());
	}
	
	public Job getLyricFileAsync(final int itemId, final String title, final String artist, final String savePath, final LyricDownloadListener listener) {
		if (null != mGetLyricJob) {
			mGetLyricJob.cancel();
		}
		// ListenerJob keeps the listener in a mutable field, so onPostRun can null it after the
		// first delivery, which drops the reference and stops a repeat callback.
		mGetLyricJob = new ListenerJob(listener) {
			private String result;
			private DownloadStatus status = new DownloadStatus();
			public void run() {
				if (isCancel()) {
					return;
				}
				result = downloadLyricSync(itemId, title, artist, savePath, status);
			}
			@Override
			public void onPostRun() {
				if (!isCancel() && null != listener) {
					listener.onDownloaded(status.getStatus(), result, title, artist);
					listener = null;
				}
			}
		};
		LyricThreadPool.submits(mGetLyricJob);
		
		return mGetLyricJob;
	}
	
	/**
	 * Returns the absolute path of the lyric file, or null. Status starts as DOWNLOAD_FAIL and is
	 * overwritten by INVALID_URL, an exception code, or SUCCESS once a path exists. An empty title
	 * returns null with status still DOWNLOAD_FAIL.
	 */
	final String downloadLyricSync(long itemId, String title, String artist, String savePath, DownloadStatus status) {
		LogUtil.d(TAG, "download lyric itemId:" + itemId + ", musicTitle:" + title
				+ ", artist:" + artist + ", dirPath:" + savePath);
		
		String path = null;
		File file = null;
		
		if (null != status) {
			status.setStatus(LyricDownloadListener.STATUS_DOWNLOAD_FAIL);
		}
		
		if (TextUtil.isEmpty(title)) {
			return null;
		}
		
		if (TextUtil.isEmpty(savePath)) {
			savePath = Configuration.getInstance(mContext).getCachePath();
		}
			
		// A failure to create the directory is only printed; the later file write then fails and
		// yields null.
		try {
			File dir = new File(savePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String lyricName = buildLyricName(itemId, title, artist);
		if (TextUtil.isEmpty(lyricName)) {
			return null;
		}
		
		// Example: savePath "/cache", item id 42, title "Song", artist "Band" gives
		// "/cache/42-Song-Band.lrc" if filterFileName leaves those characters unchanged.
		StringBuilder fullPath = new StringBuilder(savePath);
		fullPath.append(File.separator).append(lyricName).append(TAG_SUFFIX);
		file = new File(fullPath.toString());
		if (file.exists()) {
			// already exists
			LogUtil.d(TAG, "lyric file exists");
			path = file.getAbsolutePath();
		}
		
		// The cache size check runs on every call, including cache hits, and runs before any new
		// file is written.
		checkCacheFolder(savePath);
		
		if (TextUtil.isEmpty(path)) {
			String lyricUrl = null;
			if (itemId > 0) {
				lyricUrl = getLyricUrlSync(itemId);
			} else {
				lyricUrl = getLyricUrlSync(title, artist);
			}
			LogUtil.d(TAG, "download lyric url:" + lyricUrl);
			if (TextUtil.isEmpty(lyricUrl)) {
				status.setStatus(LyricDownloadListener.STATUS_INVALID_URL);
				return null;
			}
			// download
			try {
				// IOException, CertificateException and KeyStoreException all map to
				// NETWORK_ERROR. The two security-setup exceptions get their own codes.
				path = downloadLyricile(file, lyricUrl, status);
			} catch (IOException e) {
				status.setStatus(LyricDownloadListener.STATUS_NETWORK_ERROR);
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				status.setStatus(LyricDownloadListener.STATUS_NOSUCH_ERROR);
				e.printStackTrace();
			} catch (KeyManagementException e) {
				status.setStatus(LyricDownloadListener.STATUS_KEY_ERROR);
				e.printStackTrace();
			} catch (CertificateException e) {
				status.setStatus(LyricDownloadListener.STATUS_NETWORK_ERROR);
				e.printStackTrace();
			} catch (KeyStoreException e) {
				status.setStatus(LyricDownloadListener.STATUS_NETWORK_ERROR);
				e.printStackTrace();
			}
		}
		
		// A null path from downloadLyricile keeps whatever code that method set: NETWORK_ERROR
		// when offline, otherwise the initial DOWNLOAD_FAIL.
		if (null != status && !TextUtil.isEmpty(path)) {
			status.setStatus(LyricDownloadListener.STATUS_SUCCESS);
		}
		
		return path;
	}
	
	/**
	 * Asks for one search result (offset 0, length 1) and passes a duration of 1000*60*30 =
	 * 1,800,000 ms, 30 minutes, to the acquirer. Only the first item's song id is used, and a
	 * non-numeric id makes Long.parseLong throw NumberFormatException out of this method.
	 */
	private String getLyricUrlSync(String title, String artist) {
		if (TextUtil.isEmpty(title)) {
			return null;
		}
		DataAcquirer<LrcPicList> acquirer = new DataAcquirer<LrcPicList>();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("itemname", title);
		params.put("artistname", artist);
		params.put("offset", "0");
		params.put("length", "1");
		params.put("liteversion", "N");
		LrcPicList result = new LrcPicList();
		result = acquirer.acquire(mContext, ApiUrls.getInstance().itemInfoByNameAltUrl, params, result, 1000L * 60 * 30);
		List<LrcPic> list = result.getItems();

		if (null != list && !list.isEmpty()) {
			LrcPic pic = list.get(0);
			if (null != pic) {
				String id = pic.getSongID();
				return getLyricUrlSync(Long.parseLong(id));
			}
		}
		return null;
	}

	/**
	 * Ids of zero or below return null without a request. Otherwise the id is appended to the base
	 * lyric URL, so id 42 gives the base followed by "42", and the method returns the link field
	 * of the parsed response.
	 */
	protected String getLyricUrlSync(long id) {
		if (id <= 0) {
			return null;
		}

		StringBuilder url = new StringBuilder(ApiUrls.getInstance().lyricUrl);
		url.append(id);

		DataAcquirer<LyricLink> acquirer = new DataAcquirer<LyricLink>();

		LyricLink result = new LyricLink();

		result = acquirer.acquire(mContext, url.toString(), null, result);

		return result.mLyricLink;
	}

	/**
	 * Replaces the field with a new task without cancelling any earlier one, so only the newest
	 * task can be cancelled through cancelParseLyricFile.
	 */
	public void parseLyricFile(String mLyricPath, Lyric.ParserHandler parserHandler) {
		LogUtil.i(TAG, "ParserLyric parseLyricFile");
		mParserLyricThread = new LyricParserTask(mLyricPath, parserHandler);
		mParserLyricThread.execute(new Void[]{null, null});
	}

	/**
	 * Calls the task's own onCancelled directly, which cancels the AsyncTask and frees any Lyric
	 * it built.
	 */
	public void cancelParseLyricFile() {
		if (null != mParserLyricThread) {
			mParserLyricThread.onCancelled();
			mParserLyricThread = null;
		}
	}

	/**
	 * Holds the parser handler only weakly, so a pending parse does not keep the handler alive.
	 */
	private class LyricParserTask extends AsyncTask<Void, Void, Void> {
		private Lyric lyric;
		private String lyricPath;
		WeakReference<Lyric.ParserHandler> handlerRef;
		
		public LyricParserTask(String lyrPath, Lyric.ParserHandler parserHandler) {
            lyricPath = lyrPath;
            handlerRef = new WeakReference<Lyric.ParserHandler>(parserHandler);
        }

        @Override
        protected Void doInBackground(Void... params) {
        	// If the handler has been collected, the task stops without reporting anything. An
        	// empty path is reported through onError(2).
        	if(null == handlerRef) {
        		LogUtil.i(TAG, "ParserLyric mParserHandler is null");
        		return null;
        	}
            Lyric.ParserHandler parserHandler = handlerRef.get();
            if(null == parserHandler) {
            	LogUtil.i(TAG, "ParserLyric parserHandler is null");
            	return null;
            }
            if(TextUtil.isEmpty(lyricPath)) {
            	LogUtil.i(TAG, "ParserLyric mLyricPath is null");
            	parserHandler.onError(2);
            	return null;
            }
            
            File file;
            
            try {
            	LogUtil.i(TAG, "ParserLyric LyricPath::" + lyricPath);
            	file = new File(lyricPath);
            } catch (NullPointerException e) {
            	parserHandler.onError(2);
            	return null;
            } catch (Exception e) {
            	parserHandler.onError(2);
            	return null;
            }

            // If cancellation came first, no Lyric is built. The Lyric receives the same weak
            // reference, so it reports to the handler without owning it.
            if (!isCancelled()) {
                // Create object
            	LogUtil.i(TAG, "ParserLyric Lyric init");
                lyric = new Lyric(handlerRef);
                lyric.setLyricPath(lyricPath);

                // Parser lyrics
                lyric.init(file);
            }
            return null;
        }

        /**
         * State is cleared only when a Lyric was created. Before that point, cancel(true) alone
         * stops the task.
         */
        protected void onCancelled() {
            cancel(true);
            if (null == lyric) {
                return;
            }
            lyricPath = null;
            handlerRef = null;
            lyric.clear();
            lyric = null;
        }
	}

	/**
	 * Offline: sets NETWORK_ERROR and returns null before any request. Empty content returns null
	 * with status unchanged. A failed write closes the stream and deletes the partial file.
	 * Exceptions from opening or reading the connection propagate to downloadLyricSync.
	 */
	private String downloadLyricile(File saveFile, String lyricUrl, DownloadStatus status) throws IOException,
			NoSuchAlgorithmException, KeyManagementException, CertificateException, KeyStoreException {
		LogUtil.d(TAG, "download lyric savePath:" + saveFile.getAbsolutePath() + ", lyricUrl:" + lyricUrl);
		String lyricPath = null;
		if (!NetworkUtil.isNetworkConnected(mContext)) {
			LogUtil.d(TAG, "network not connected");
			status.setStatus(LyricDownloadListener.STATUS_NETWORK_ERROR);
			return lyricPath;
		}
		
		String result = NetRequest.getContent(NetRequest.openGetConnection(mContext, lyricUrl), null);
				
		if (TextUtil.isEmpty(result)) {
			LogUtil.d(TAG, "download lyric content is null");
			return lyricPath;
		}
		OutputStreamWriter out = null;
		try {
			saveFile.createNewFile();
			out = new OutputStreamWriter(new FileOutputStream(saveFile), "UTF-8");
			out.write(result);
			out.flush();
			out.close();
			lyricPath = saveFile.getAbsolutePath();
		} catch (Exception e) {
			LogUtil.d(TAG, "download lyric exception:" + e.getMessage());
			if (null != out) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if (saveFile.exists()) {
				saveFile.delete();
			}
		}
		return lyricPath;
	}
	
	
	/**
	 * Joins a positive id, the title and the artist with "-", skipping empty parts. Example: id 0,
	 * title "A", artist "B" gives "-A-B", with a leading separator because the title always adds
	 * one.
	 */
	private static String buildLyricName(long itemId, String title, String artist) {
		StringBuilder lyricBuilder = new StringBuilder();
		if (itemId > 0) {
			lyricBuilder.append(itemId);
		}
		if (!TextUtil.isEmpty(title)) {
			lyricBuilder.append(LYRIC_SEP);
			lyricBuilder.append(title);
		}
		if (!TextUtil.isEmpty(artist)) {
			lyricBuilder.append(LYRIC_SEP);
			lyricBuilder.append(artist);
		}
		String lyricName = lyricBuilder.toString();
		return FileUtil.filterFileName(lyricName);
	}
	
	
	/**
	 * Trims only when the directory's length exceeds the configured maximum, passing half of it to
	 * removeOldFiles. For example, a limit of 10,000,000 bytes passes 5,000,000.
	 */
	private void checkCacheFolder(String path) {
		Configuration config = Configuration.getInstance(mContext);
		long size = FileUtil.getDirLength(path);
		if (config.getMaxCacheSize() < size) {
			LogUtil.i(TAG, Thread.currentThread().getName() + ", checkCacheFolder");
			FileUtil.removeOldFiles(path, config.getMaxCacheSize() / 2, TAG_SUFFIX);
		}
	}
	
	/**
	 * Runs on the instant pool so the caller is not blocked. It passes the total length of the
	 * ".lrc" files as the amount for removeOldFiles to remove.
	 */
	public void clearCacheFolder(String path) {
		if (TextUtil.isEmpty(path)) {
			path = Configuration.getInstance(mContext).getCachePath();
		}
		final String savePath = path;
		final Job delJob = new Job() {
			@Override
			protected void run() {
				long size = FileUtil.getDirLength(savePath, TAG_SUFFIX);
				FileUtil.removeOldFiles(savePath, size, TAG_SUFFIX);
			}
		};
		InstantThreadPool.submit(delJob);
	}
	
	
	class DownloadStatus {
		/**
		 * Stays -1 until downloadLyricSync sets its first code.
		 */
		private int status = -1;
		
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
	}
	
	abstract class ListenerJob extends Job {
		LyricDownloadListener listener;
		public ListenerJob(LyricDownloadListener l) {
			listener = l;
		}
	}

}
