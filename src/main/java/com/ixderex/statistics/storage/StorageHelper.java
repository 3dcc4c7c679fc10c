/*
 * Works out where the statistics code stores files on external storage. A path held in
 * thirdSdkPath is validated, created if needed and saved to SdkPreferences. Without one, the last
 * saved path is reused, and otherwise a fixed folder under the external storage root is used. The
 * log directory under that folder is created on first request and cached in a flag once it exists.
 */
package com.ixderex.statistics.storage;

import android.os.Environment;
import android.text.TextUtils;

import com.ixderex.statistics.StatLog;

import java.io.File;

public class StorageHelper {

    private static String thirdSdkPath = null;

    private static boolean logDirReady = false; // sd卡日志路径已经确认

    public static boolean isExternalStorageMounted() {
        try {
            String state = Environment.getExternalStorageState();
            // Any exception while querying the state is logged and treated as not mounted.
            return state.equals(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            StatLog.logError("StorageHelper", e.getMessage());
        }
        return false;
    }

    private static String getBaseDirectory() {
        String path = Environment.getExternalStorageDirectory()
                .getPath() + File.separator + "97ting_sdk/";
        return path;
    }

    /**
     * 日志目录，首次调用时创建
     *
     * @return 路径
     */
    public static String getLogPath() {
        String path = getBaseDirectory() + "log/";
        // The flag is set only once the folder is a directory, so a failed creation is retried on
        // the next call; the path is returned either way.
        if (logDirReady) return path;
        StatLog.logInfo("StorageHelper", "getLogPath init");
        File f = new File(path);
        if (!f.exists()) {
            boolean result = f.mkdirs();
            StatLog.logInfo("StorageHelper", "getLogPath:" + result);
        }
        logDirReady = f.isDirectory();
        return path;
    }

    public static String getStoragePath() {
        if (!TextUtils.isEmpty(thirdSdkPath)) {
            try {
                // If PathUtil.check throws, the catch below logs it and the default directory is
                // returned.
                PathUtil.check(thirdSdkPath);
                File file = new File(thirdSdkPath);
                if (file.exists()) {
                    SdkPreferences.getInstance().setSdkFilePath(thirdSdkPath);
                    return thirdSdkPath;
                } else {
                    // The path is saved only once the directory exists, so the preference is not
                    // set to a path that could not be created.
                    if (file.mkdirs()) {
                        SdkPreferences.getInstance().setSdkFilePath(thirdSdkPath);
                        StatLog.logInfo("StorageHelper", "thirdsdkpath mkdirs success");
                        return thirdSdkPath;
                    } else {
                        StatLog.logError("StorageHelper", "thirdsdkpath mkdirs fail");
                    }

                }
            } catch (Exception e) {
                StatLog.logError("StorageHelper", "getstoragepath exception");
                e.printStackTrace();
            }
        } else {
            // The saved path is returned without checking that it still exists.
            String sdkPath = SdkPreferences.getInstance().getSdkFilePath();
            if (!TextUtils.isEmpty(sdkPath)) {
                return sdkPath;
            } else {
                StatLog.logError("StorageHelper", "thirdsdkpath is empty");
            }
        }
        // Reached by every failure branch above.
        return getBaseDirectory();
    }

}
