/*
 * Keeps simple key/value settings in a plain text file inside the app's private files directory,
 * one "key:value" line per entry, behind a process-wide singleton. Writers either append one line
 * or rewrite the whole file from a batch. readConfig re-reads and parses the entire file on every
 * call, so the newest line for a key wins. Static helpers, independent of the singleton, build
 * music, lyric and download directory paths under external storage.
 */
package com.ixderex.music.helper;

import android.content.Context;
import android.os.Environment;

import com.ixderex.utils.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConfigurationHelper {
    private static final String TAG = "Configuration";

    /**
     * Created lazily by getInstance; the Context passed on the first call is the one kept for the
     * life of the process.
     */
    private static ConfigurationHelper mInstance = null;

    /**
     * Splits key from value; loadConfig cuts at the first occurrence, so keys must not contain it
     * while values may.
     */
    private static final char SEPERATOR = ':';

    private String mConfigFilename = null;

    private Context mContext = null;

    /**
     * Snapshot from the most recent readConfig call; it is replaced, not merged, on each read and
     * is null when the file was missing or unreadable.
     */
    private Map<String, String> mConfig = null;

    private ConfigurationHelper(Context context) {
        this.mContext = context;
        mConfigFilename = mContext.getFilesDir().getAbsolutePath()
                + File.separator + "baidumusic_config";
    }

    /**
     * synchronized so two threads racing on the first call cannot build two instances; later calls
     * ignore their context argument.
     */
    public static synchronized ConfigurationHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConfigurationHelper(context);
        }

        return mInstance;
    }

    private boolean isFileExsit(String filename) {
        return new File(filename).exists();
    }

    private boolean createFile(String filename) throws IOException {
        return new File(mConfigFilename).createNewFile();

    }

    /**
     * Appends one line without removing an earlier entry for the same key; because loadConfig
     * fills a HashMap in file order, the later line overrides. Writing "theme"="dark" then
     * "theme"="light" leaves both lines, and readConfig("theme") returns "light".
     */
    public void writeConfig(String key, String value) throws IOException {
        if (!isFileExsit(mConfigFilename)) {

            createFile(mConfigFilename);
        }

        BufferedWriter out = new BufferedWriter(new FileWriter(mConfigFilename, true));
        try {
            out.write(key + SEPERATOR + value + "\n");
        } finally {
            out.close();
        }

    }

    public void writeBatchConfig(Map<String, String> config) throws IOException {
        if (config == null) {
            LogUtil.d(TAG, "illegal params.");
            return;
        }

        if (!isFileExsit(mConfigFilename)) {
            createFile(mConfigFilename);
        }

        // Opened without append, so the file is truncated and afterwards holds exactly the map's
        // entries; lines added earlier by writeConfig are lost.
        BufferedWriter out = new BufferedWriter(new FileWriter(mConfigFilename));
        try {
            Iterator<String> iter = config.keySet().iterator();
            String key = null;

            while (iter.hasNext()) {
                key = iter.next();
                out.write(key + SEPERATOR + config.get(key) + "\n");
            }
        } finally {
            out.close();
        }

    }

    public void writeBatchConfig(String[] keys, String[] values) throws IOException {
        // Null or mismatched arrays are rejected with a log message and no file change, rather
        // than an exception.
        if ((keys == null) || (values == null) || (keys.length != values.length)) {

            LogUtil.d(TAG, "illegal params.");
            return;
        }

        if (!isFileExsit(mConfigFilename)) {
            createFile(mConfigFilename);
        }

        // Also opened without append, so the old contents are discarded before the loop runs.
        BufferedWriter out = new BufferedWriter(new FileWriter(mConfigFilename));

        try {
            for (int i = 0; i < keys.length; i++) {
                // The first null key ends the batch: for keys {"a", null, "c"} only "a" is
                // written, and the file has still been truncated.
                if (keys[i] == null) {
                    break;
                } else {
                    out.write(keys[i] + SEPERATOR + values[i] + "\n");
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reloads from disk each time, so changes made by the write methods show up at once; returns
     * null both when the file does not exist and when the key is absent.
     */
    public String readConfig(String key) {
        mConfig = loadConfig();
        if (mConfig == null) {
            return null;
        }

        return mConfig.get(key);
    }

    private Map<String, String> loadConfig() {
        if (!isFileExsit(mConfigFilename)) {
            return null;
        }

        BufferedReader in = null;
        Map<String, String> config = new HashMap<String, String>();
        try {
            in = new BufferedReader(new FileReader(mConfigFilename));
            String key = null;
            String value = null;
            String entry = null;

            while ((entry = in.readLine()) != null) {
                // Lines without a separator are skipped; for "rate:3:5" the key is "rate" and the
                // value "3:5".
                int index = entry.indexOf(SEPERATOR);
                if (index < 0) {
                    continue;
                }
                key = entry.substring(0, index);
                value = entry.substring(index + 1);
                config.put(key, value);
            }

            return config;
        } catch (FileNotFoundException e) {

            // Read failures are reported as null, the same as a missing file, so callers cannot
            // tell them apart.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including after the return statements in try and catch; a
            // failure while closing is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
    private final static String DIR_MUSIC = "/97ting/music";
    private final static String DIR_LYRIC = "/lyric";
    private final static String DIR_DOWNLOAD = "/download";

    /**
     * Built fresh on each call from the current external storage root plus the fixed music
     * subdirectory; the lyric and download paths are nested beneath it.
     */
    public static String getMusicBasePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + DIR_MUSIC;
    }

    public static String getDefaultLyricPath() {
        return getMusicBasePath() + DIR_LYRIC;
    }

    public static String getDefaultDownloadPath() {
        return getMusicBasePath() + DIR_DOWNLOAD;
    }
}
