package com.ixderex.music.download;

import com.ixderex.music.helper.ConfigurationHelper;
import com.ixderex.music.helper.PreferencesHelper;

import java.io.File;

class DownloadHelper {
	
	public static final String TAG = "DownloadHelper";
	
	public static final String NOTIFICAION_ID = "notify_id";

	public static final int DOWNLOAD_MESSAGE_LOAD_DATA_COMPLETED = 100;
	public static final int DOWNLOAD_MESSAGE_DATA_CHANGED = 101;
	public static final int DOWNLOAD_MESSAGE_STATUS_PAUSE = 102;
	public static final int DOWNLOAD_MESSAGE_PROGRESS_CHANGED = 103;
	public static final int DOWNLOAD_MESSAGE_PROGRESS_FINISH = 104;
	public static final int DOWNLOAD_MESSAGE_STATUS_RESUME = 105;
	public static final int DOWNLOAD_MESSAGE_STATUS_RUNNING = 106;
	public static final int DOWNLOAD_MESSAGE_ERROR = 107;
	
	public static final String FILENAME_SEQUENCE_SEPARATOR = "-";
	public static final String FILE_SEPARATOR = File.separator;
	/**
	 * Read once at class load. setDirPath later replaces this string and the stored download
	 * directory.
	 */
	public static String DEFAULT_DL_SUBDIR = ConfigurationHelper.getDefaultDownloadPath();
	/**
	 * Built from DEFAULT_DL_SUBDIR at class load. It does not follow later setDirPath calls.
	 */
	public static final File DOWNLOAD_DIRECTORY = new File(DEFAULT_DL_SUBDIR);
	
	public static final String TEMP_POSTFIX=".temp";

	public static final String TEMP="temp";
	
	/**
	 * The default User-Agent associated with downloaded files
	 */
	public static final String DEFAULT_USER_AGENT = "TingMp3DownloadManager";

	public static final int MAX_DOWNLOADS = 30;
	
	/**  
	 * The buffer size used to stream the data 
	 */
	public final static int BUFFER_SIZE = 4096;
	
	/**  
	 * The minimum amount of progress that has to be done before the progress bar gets
	 * updated 
	 */
	public static final int MIN_PROGRESS_STEP = 4096;
	/**  
	 * The minimum amount of time that has to elapse before the progress bar gets
	 * updated, in ms
	 */
	public static final long MIN_PROGRESS_TIME = 1000;
	public static final int MAX_DOWNLOAD_THREADS = 5;
	/**
	 * Half-open range: 200 through 299 count, 300 does not.
	 */
	public static boolean isStatusSuccess(int statusCode) {
		return statusCode >= 200 && statusCode < 300;
	}

	public static boolean isStatusError(int statusCode) {
		return (statusCode >= 400 && statusCode < 600);
	}

	public static boolean isStatusClientError(int statusCode) {
		return (statusCode >= 400 && statusCode < 500);
	}

	public static boolean isStatusServerError(int statusCode) {
		return (statusCode >= 500 && statusCode < 600);
	}
	
	/**
	 * Done means success or failure. For example, 200 and 490 count as completed, while 190 and
	 * 192 do not.
	 */
	public static boolean isStatusCompleted(int status) {
		return (status >= 200 && status < 300) || (status >= 400 && status < 600);
	}
	
	public static void setDirPath(String path){
		DEFAULT_DL_SUBDIR = path;
		PreferencesHelper.getPreferences().setDownloadDirectory(path);
	}

}
