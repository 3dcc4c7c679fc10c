/*
 * Wraps one multi-process SharedPreferences file with typed getters and setters for app settings,
 * login values, download options, search history and directory filters, and tracks change
 * listeners. Callers normally go through getPreferences, which builds one shared instance with
 * double-checked locking on a volatile field. Every setter writes through one long-lived Editor
 * and commits at once. List-valued settings are stored as a single string joined by a separator
 * and split back by the static conversion helpers.
 */
package com.ixderex.music.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import com.ixderex.android.common.logging.Log;
import com.ixderex.music.SDKEngine;
import com.ixderex.utils.TextUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PreferencesHelper {
    private static final String TAG = PreferencesHelper.class.getSimpleName();

    public static final boolean USE_STREAM = false;

    public static final String LATEST_VERSION = "latest_version";

    public static final String AUTO_DOWNLOAD_LYRIC = "auto_download_lyric";

    public static final String AUTO_DOWNLOAD_IMAGE = "auto_download_image";

    public static final String AUTO_DOWNLOAD_PLAY = "auto_download_play";

    public static final String MUSIC_SIZE_FILTER = "music_size_filter";

    public static final String MUSIC_DIRECTORY_FILTER = "music_directory_filter";

    public static final String MUSIC_AUTOCLOSE_FILTER = "music_autoclose_filter";

    public static final String TOTAL_CACHE_SIZE = "total_cache_size";

    public static final String RECENTLY_ADDED_DAYS = "recently_added_days";

    public static final String USER_LOGIN_STATUS = "user_login_status";
    
    public static final String USER_LOGIN_BDUSS = "user_login_bduss";
    
    public static final String USER_LOGIN_PTOKEN = "user_login_ptoken";
    
    public static final String USER_LOGIN_STOKEN = "user_login_stoken";
    
    public static final String USER_NAME = "user_name";
    
    public static final String USER_NICKNAME = "user_nickname";
    
    public static final String USER_PWD = "user_pwd";

    public static final String FIRST_LAUNCH = "first_launch";

    public static final String DOWNLOAD_DIRECTORY = "download_directory";
    
    /**
     * Evaluated once when the class loads, so it reflects the external storage path at that moment
     * rather than at each read.
     */
    public static final String DEFAULT_DOWNLOAD_DIR = ConfigurationHelper.getDefaultDownloadPath();

    public static final int RECENTLY_ADDED_DAYS_LIMIT = 14;
    
    public static final String SEARCH_HISTORY = "search_history";
    
    /**
     * Separator for search history; covertStringToArrays hands it to String.split, which treats it
     * as a regular expression, and neither this nor SPLIT_CHAR contains special regex characters.
     */
    public static final String SEARCH_SPLIT_CHAR = ";\n";

    public static final int ONLINE_LISTEN_STRATEGY_ONE = 0;

    public static final int ONLINE_LISTEN_STRATEGY_TWO = 1;

    private SharedPreferences mSharedPreferences;
    /**
     * Fallback for getFilterSize when MUSIC_SIZE_FILTER is unset.
     */
    public static final long DEFAULT_FILTER_SIZE = 500l;

    /**
     * Created once in the constructor and reused by every setter; because each setter commits, the
     * values staged by one call are written before the next call stages its own.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * volatile so the unsynchronized first null check in getPreferences sees a fully constructed
     * instance.
     */
    private static volatile PreferencesHelper mPreferences;
	
    public static final String SPLIT_CHAR = ";";

    public static final String INIT_APP_VERSION = "1.6.0";
	
	public static final String RECOMMEND_REGISTER = "recommend_register";
	
    /**
     * Held weakly, so being tracked here does not keep a listener alive; the list lets addListener
     * avoid duplicate entries and lets removeListener report whether it knew the listener.
     */
    private ArrayList<WeakReference<SharedPreferences.OnSharedPreferenceChangeListener>> mListeners = 
    								new ArrayList<WeakReference<OnSharedPreferenceChangeListener>>();

    /**
     * Public, so extra instances can be created that read the same file but have their own editor
     * and listener list; getPreferences hands out the shared one.
     */
    public PreferencesHelper(Context context) {
    	mSharedPreferences = getDefaultSharedPreferences(context);
        mEditor = mSharedPreferences.edit();
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
    	String preferencesName = getDefaultSharedPreferencesName(context);
        Log.i(TAG, "getDefaultSharedPreferences preferencesName=" + preferencesName);
        // Named from the package plus "_preferences", the same file name Android uses for default
        // shared preferences, so settings written through either route land in one file.
        return context.getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS); 
    }

    private static String getDefaultSharedPreferencesName(Context context) {
    	return context.getPackageName() + "_preferences";
    }
    
    /**
     * Unregisters the listener previously registered through {@link #addListener}.
     * 
     * @param listener The callback that will run.
     * @return boolean
     */
    public synchronized boolean removeListener(OnSharedPreferenceChangeListener listener) {
        boolean result = false;
        if (null != listener) {
            // Walks backwards so removing an entry does not shift the next index to be checked;
            // every matching entry is removed, and the result is true if any was.
            for (int i = mListeners.size() - 1; i >= 0; i--) {
                if (mListeners.get(i).get() == listener) {
                    mListeners.remove(i);
                    result = true;
                }
            }
        }
        
        // Unregistered from SharedPreferences whether or not it was tracked here.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        return result;
    }

    /**
     * Registers a callback to be invoked when a change happens to a
     * preference.
     *
     * @param listener The callback that will run.
     * @see #removeListener
     * 
     * @return boolean
     */
    public synchronized boolean addListener(OnSharedPreferenceChangeListener listener) {
        boolean result = false;
        
        if (null != listener) {
            boolean tracked = false;
            for (WeakReference<OnSharedPreferenceChangeListener> ref : mListeners) {
                // Scans the whole list; the result is true only when the listener was newly added,
                // yet it is registered with SharedPreferences on every non-null call.
                tracked |= ref.get() == listener;
            }
            if (!tracked) {
                result = mListeners.add(new WeakReference<OnSharedPreferenceChangeListener>(listener));
            }

            mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        }
            
        return result;
    }
    
	public static PreferencesHelper getPreferences(Context context) {
	    if (null != mPreferences) {
            return mPreferences;
        }
	    
        // Only the first caller's Context is used; the lock plus the second null check stop two
        // threads from each building an instance.
        synchronized (PreferencesHelper.class) {
            if (null == mPreferences) {
                mPreferences = new PreferencesHelper(context);
            }
            return mPreferences;
        }
    }
	
    /**
     * 使用SDKEngine的Context创建实例。
     * 
     * @return PreferencesHelper
     */
    public static PreferencesHelper getPreferences() {
        if (null != mPreferences) {
            return mPreferences;
        }

        synchronized (PreferencesHelper.class) {
            if (null == mPreferences) {
                // Takes the context held by SDKEngine; whichever getPreferences overload runs
                // first decides which context the shared instance keeps.
                mPreferences = new PreferencesHelper(SDKEngine.getInstance().getContext());
            }
        }

        return mPreferences;
    }
    
	/**
	 * Registers straight with SharedPreferences without entering mListeners, so addListener later
	 * does not count it as tracked.
	 */
	public void setSharePreferencesListener(OnSharedPreferenceChangeListener listener) {
		mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }
	
	public void delPreferencesListener(OnSharedPreferenceChangeListener listener) {
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

    public void setString(String key, String value) {
        mEditor.putString(key, value);
        mEditor.commit();
    }
    
    public String getString(String key) {
        // The plain getters fall back to "" for strings, -1 for int and long and false for
        // boolean, so a stored -1 looks the same as a missing key.
        return mSharedPreferences.getString(key, "");
    }
    
    public void setInt(String key, int value) {
        mEditor.putInt(key, value);
        mEditor.commit();
    }
    
    public int getInt(String key) {
        return mSharedPreferences.getInt(key, -1);
    }
    
    public long getLong(String key) {
        return mSharedPreferences.getLong(key, -1);
    }
    
    public void setLong(String key, long value) {
        mEditor.putLong(key, value);
        mEditor.commit();
    }
    
    public void setBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }
    
    public boolean getBoolean(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }

    public long getTotalCacheSize() {
        // Defaults to 0 rather than the -1 that getLong would give.
        return this.mSharedPreferences.getLong(PreferencesHelper.TOTAL_CACHE_SIZE, 0);
    }

    public void setTotalCacheSize(long size) {
        this.mEditor.putLong(PreferencesHelper.TOTAL_CACHE_SIZE, size);
        mEditor.commit();
    }
    
    /**
     * Falls back to RECENTLY_ADDED_DAYS_LIMIT, 14, when nothing is stored.
     */
    public int getRecentlyAddedDays() {
        return this.mSharedPreferences.getInt(PreferencesHelper.RECENTLY_ADDED_DAYS,
                PreferencesHelper.RECENTLY_ADDED_DAYS_LIMIT);
    }

    public void setRecentlyAddedDays(int days) {
        this.mEditor.putInt(PreferencesHelper.RECENTLY_ADDED_DAYS, days);
        mEditor.commit();
    }
    
    public boolean isFirstLaunch() {
        // Stored as an int: a missing key counts as 1, meaning first launch, and setFirstLaunch
        // writes 0, so the answer stays false after that call.
        return this.mSharedPreferences.getInt(PreferencesHelper.FIRST_LAUNCH, 1) == 1;
    }

    public void setFirstLaunch() {
        this.mEditor.putInt(PreferencesHelper.FIRST_LAUNCH, 0);
        mEditor.commit();
    }    
    
    public void setDownloadDirectory(String downloadDir) {
        // Null or empty directories are ignored, so getDownloadDirectory keeps returning the
        // previous value or DEFAULT_DOWNLOAD_DIR.
        if (TextUtil.isEmpty(downloadDir)) {
            return;
        }
        
        this.mEditor.putString(PreferencesHelper.DOWNLOAD_DIRECTORY, downloadDir);
        mEditor.commit();
    }

    public String getDownloadDirectory() {
        return this.mSharedPreferences.getString(PreferencesHelper.DOWNLOAD_DIRECTORY,
        		DEFAULT_DOWNLOAD_DIR);
    }
    
    public String getAppVersion() {
        // Uses its own literal key rather than a constant; until setAppVersion stores a value the
        // result is INIT_APP_VERSION.
        return this.mSharedPreferences.getString("baidu_mp3_version", INIT_APP_VERSION);
    }

    public void setAppVersion(String version) {
        if (version == null || version.length() == 0) {
            return;
        }
        this.mEditor.putString("baidu_mp3_version", version);
        mEditor.commit();
    }
    
    public int getLoginLevel() {
        return this.mSharedPreferences.getInt(PreferencesHelper.USER_LOGIN_STATUS, 0);
    }

    public void setLoginLevel(int level) {
        this.mEditor.putInt(PreferencesHelper.USER_LOGIN_STATUS, level);
        mEditor.commit();
    }
    
    /**
     * Writes only the first value; the ptoken and stoken entries keep whatever was stored before.
     */
    public void  setUserBduss(String bduss){
        this.mEditor.putString(PreferencesHelper.USER_LOGIN_BDUSS, bduss);
        mEditor.commit();
    }
    
    /**
     * All three values go out in the same commit.
     */
    public void  setUserBduss(String bduss,String ptoken,String stoken){
        this.mEditor.putString(PreferencesHelper.USER_LOGIN_BDUSS, bduss);
        this.mEditor.putString(PreferencesHelper.USER_LOGIN_PTOKEN, ptoken);
        this.mEditor.putString(PreferencesHelper.USER_LOGIN_STOKEN, stoken);
        mEditor.commit();
    }
    
    public void  setUserName(String userName){
        this.mEditor.putString(PreferencesHelper.USER_NAME, userName);
        mEditor.commit();
    }
    
    public String getUserBduss() {
        return this.mSharedPreferences.getString(PreferencesHelper.USER_LOGIN_BDUSS, "");
    }
    
    public String getUserPtoken() {
        return this.mSharedPreferences.getString(PreferencesHelper.USER_LOGIN_PTOKEN, "");
    }
    
    public String getUserStoken() {
        return this.mSharedPreferences.getString(PreferencesHelper.USER_LOGIN_STOKEN, "");
    }
    
    public String getUserName() {
        return this.mSharedPreferences.getString(PreferencesHelper.USER_NAME, "");
    }
    
    public String getUserNickname() {
        return this.mSharedPreferences.getString(PreferencesHelper.USER_NICKNAME, "");
    }
    
    public String getUserPwd() {
        return this.mSharedPreferences.getString(PreferencesHelper.USER_PWD, "");
    }


    public String getLatestVersion() {
        return this.mSharedPreferences.getString(PreferencesHelper.LATEST_VERSION, INIT_APP_VERSION);
    }

    public void setLatestVersion(String version) {
        if (version == null || version.length() == 0) {
            return;
        }

        this.mEditor.putString(PreferencesHelper.LATEST_VERSION, version);
        mEditor.commit();
    }
    /**
     * Lyric and image auto-download default to true when unset, unlike getBoolean's false.
     */
    public boolean getDownLoadLyric() {
        return this.mSharedPreferences.getBoolean(PreferencesHelper.AUTO_DOWNLOAD_LYRIC, true);
    }

    public void setDownLoadLyric(boolean automatic) {
        this.mEditor.putBoolean(PreferencesHelper.AUTO_DOWNLOAD_LYRIC, automatic);
        mEditor.commit();
    }
    
    public boolean getDownLoadImage() {
        return this.mSharedPreferences.getBoolean(PreferencesHelper.AUTO_DOWNLOAD_IMAGE, true);
    }

    public void setDownLoadImage(boolean automatic) {
        this.mEditor.putBoolean(PreferencesHelper.AUTO_DOWNLOAD_IMAGE, automatic);
        mEditor.commit();
    }
    
    public boolean getOnlineListenStrategy() {
        // Backed by the AUTO_DOWNLOAD_PLAY boolean, which defaults to false.
        return this.mSharedPreferences.getBoolean(PreferencesHelper.AUTO_DOWNLOAD_PLAY, false);
    }

    public void setOnlineListenStrategy(boolean strategy) {
        this.mEditor.putBoolean(PreferencesHelper.AUTO_DOWNLOAD_PLAY, strategy);
        mEditor.commit();
    }

    public long getFilterSize() {
        return this.mSharedPreferences.getLong(PreferencesHelper.MUSIC_SIZE_FILTER, DEFAULT_FILTER_SIZE);
    }

    public void setFilterSize(long value) {
        this.mEditor.putLong(PreferencesHelper.MUSIC_SIZE_FILTER, value);
        mEditor.commit();
    }

    
    public void clearSearchHistory() {
        // Stores an empty string, which getSearchHistory turns into null rather than an empty
        // list.
        this.mEditor.putString(PreferencesHelper.SEARCH_HISTORY, "");
        mEditor.commit();
    }
    
    public void setSearchHistory(ArrayList<String> paths) {
        String historyString = PreferencesHelper.
                                    covertArraysToString(paths, SEARCH_SPLIT_CHAR);
        this.mEditor.putString(PreferencesHelper.SEARCH_HISTORY, historyString);
        mEditor.commit();
    }
    
    /**
     * Returns null when nothing is stored; otherwise the entries come back in stored order with
     * empty pieces dropped.
     */
    public ArrayList<String> getSearchHistory() {
        String historyString = this.mSharedPreferences.getString(
                                    PreferencesHelper.SEARCH_HISTORY, "");
        ArrayList<String> paths = PreferencesHelper.
                                    covertStringToArrays(historyString, SEARCH_SPLIT_CHAR);
        return paths;
    }
    
    public ArrayList<String> getFilterPaths() {
        String filterPaths = this.mSharedPreferences.getString(
                PreferencesHelper.MUSIC_DIRECTORY_FILTER, "");
        ArrayList<String> paths = PreferencesHelper.covertStringToArrays(filterPaths, SPLIT_CHAR);
        return paths;
    }

    /**
     * Keeps only stored filter paths that also appear in directorys, and gives null when either
     * side is empty or nothing overlaps.
     */
    public ArrayList<String> getFilterPaths(ArrayList<String> directorys) {
        String filterPaths = this.mSharedPreferences.getString(
                PreferencesHelper.MUSIC_DIRECTORY_FILTER, "");
        ArrayList<String> paths = PreferencesHelper.covertStringToArrays(filterPaths, SPLIT_CHAR);
        paths = PreferencesHelper.findOverLapString(directorys, paths);
        return paths;
    }

    public void setFilterPaths(ArrayList<String> paths) {
        String filterPaths = PreferencesHelper.covertArraysToString(paths, SPLIT_CHAR);
        this.mEditor.putString(PreferencesHelper.MUSIC_DIRECTORY_FILTER, filterPaths);
        mEditor.commit();
    }

	/**
	 * Every element is followed by the separator, including the last: ["a","b"] with ";" becomes
	 * "a;b;". Null or empty input gives "".
	 */
	public static String covertArraysToString(ArrayList<String> value, String spiltChar) {
		if (value == null || value.size() == 0) {
			return "";
		}

		StringBuilder buf = new StringBuilder();
		for (String v : value) {
			buf.append(v);
			buf.append(spiltChar);
		}
		return buf.toString();
	}

	public static ArrayList<String> covertStringToArrays(String value, String spiltChar) {
		if (value == null || value.length() == 0) {
			return null;
		}
		if (spiltChar == null || spiltChar.length() == 0) {
			return null;
		}
		// split drops trailing empty strings, so "a;b;" yields ["a","b"], while ";;" yields no
		// pieces and the method returns null.
		String[] results = value.split(spiltChar);
		if (value == null || results.length == 0) {
			return null;
		}
		ArrayList<String> rets = new ArrayList<String>();
		String temp = "";
		for (int i = 0; i < results.length; i++) {
			temp = results[i];
			// Leading or inner empty pieces are skipped, so ";a;;b" gives ["a","b"].
			if (temp == null || temp.length() == 0) {
				continue;
			}
			rets.add(temp);
		}

		return rets;
	}

	/**
	 * Keeps the elements of srcB that srcA contains, in srcB's order and with srcB's duplicates;
	 * null or empty input, or no overlap, gives null.
	 */
	public static ArrayList<String> findOverLapString(ArrayList<String> srcA, ArrayList<String> srcB) {
		if (srcA == null || srcA.size() == 0) {
			return null;
		}
		if (srcB == null || srcB.size() == 0) {
			return null;
		}
		ArrayList<String> rets = new ArrayList<String>();
		for (String temp : srcB) {
			if (temp == null || temp.length() == 0) {
				continue;
			}
			if (srcA.contains(temp)) {
				rets.add(temp);
			}
		}
		if (rets.size() == 0) {
			return null;
		}
		return rets;
	}

	/**
	 * 比较srcA,srcB,将srcA中包含于srcB的位置置为true， 其他位置为false，然后返回
	 * 
	 * @param srcA
	 * @param srcB
	 * @return
	 */
	public static boolean[] getCheckItems(ArrayList<String> srcA, ArrayList<String> srcB) {
		// Null or empty srcA gives null; a null srcB leaves every position false.
		if (srcA == null)
			return null;
		if (srcA.size() == 0)
			return null;
		int length = srcA.size();
		boolean[] checks = new boolean[length];
		String temp = "";
		for (int i = 0; i < length; i++) {
			temp = srcA.get(i);
			if (srcB == null || !srcB.contains(temp)) {
				checks[i] = false;
			} else {
				checks[i] = true;
			}
		}
		return checks;
	}
}
