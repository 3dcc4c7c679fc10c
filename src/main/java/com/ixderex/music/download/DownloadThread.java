/*
 * Downloads one music track over HTTP into a ".temp" file and then moves it to its final name,
 * reporting progress and results to a Handler. run() holds a wake lock for the whole transfer. It
 * resumes from an existing shorter temp file with a Range request, or otherwise creates a fresh
 * file through generateSaveFile and records the content length with updateDatabase. On end of
 * stream, downloadSuccess renames or hands off the file. Another thread can stop the copy loop
 * through cancelTask, which sets a volatile flag the loop checks before each read.
 */
package com.ixderex.music.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;

import com.ixderex.music.cache.CacheManager;
import com.ixderex.music.download.db.DBConfig;
import com.ixderex.music.net.NetRequest;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;

/**
 * Runs once per download on a worker thread; the DownloadEntry is shared with other code, which
 * reads its flags, byte counts and status fields.
 */
class DownloadThread implements Runnable {
    private static final String TAG = "DownloadThread";
    private Context mContext;
    private DownloadEntry mDownloadEntry;
    private Handler mHandler;
    /**
     * Volatile so a cancelTask call from another thread is seen by the copy loop; it is checked
     * before each read, so a blocked read finishes first.
     */
    volatile boolean mIsCancel;

    protected DownloadThread(Context context, DownloadEntry entry, Handler handler) {
        this.mContext = context;
        this.mDownloadEntry = entry;
        this.mHandler = handler;
    }

    @Override
    public void run() {
        this.mDownloadEntry.isRunning = true;
        // Priority 10 is Android's background level, keeping the transfer from competing with UI
        // work.
        android.os.Process.setThreadPriority(10);
        String fileNameAndPath = "";
        FileOutputStream stream = null;
        PowerManager.WakeLock wakeLock = null;
        // Row URI for this entry's database record, built from mId; updateDatabase writes through
        // it.
        Uri uri = ContentUris.withAppendedId(DBConfig.DownloadItemColumns.getContentUri(), this.mDownloadEntry.mId);
        LogUtil.d(TAG, "+++DownloadThread,run,id:" + this.mDownloadEntry.mMusicId);
        HttpURLConnection httpURLConnection = null;
        try {
            boolean continuingDownload = false;
            long totalBytes = 0;
            // Bytes are copied in 10240-byte chunks; downloadedBytes is an int, so counts past
            // Integer.MAX_VALUE would wrap.
            byte[] data = new byte[10240];
            int downloadedBytes = 0;
            wakeLock = requireWakeLock();
            String filenName = this.mDownloadEntry.mFileName;
            String savePath = this.mDownloadEntry.mSavePath;
            String saveName = this.mDownloadEntry.mSaveName;
            String postFix = this.mDownloadEntry.mPostFix;
            if (TextUtil.isEmpty(savePath)) {
                savePath = DownloadHelper.DEFAULT_DL_SUBDIR;
                LogUtil.d(TAG, "savepath is null,use the default save path :" + savePath);
            }
            if (TextUtil.isEmpty(saveName)) {
                saveName = filenName;
            }
            StringBuilder sb = new StringBuilder();
            // The temp path always ends in ".temp" and uses saveName, falling back to the entry's
            // file name.
            sb.append(savePath).append(File.separator).append(saveName).append(".temp");
            fileNameAndPath = sb.toString();
            LogUtil.d(TAG, "check temp file :" + fileNameAndPath);
            File tempFile = new File(fileNameAndPath);
            if (tempFile.exists()) {
                long fileTotalBytes = tempFile.length();
                LogUtil.d(TAG, "tempFile exist and the fileLength:" + fileTotalBytes + "\uff0c downloadLength:" + this.mDownloadEntry.mTotalBytes);
                // A shorter temp file than the known total is resumed; otherwise it is discarded
                if (this.mDownloadEntry.mTotalBytes != -1 && fileTotalBytes < this.mDownloadEntry.mTotalBytes) {
                    continuingDownload = true;
                    totalBytes = this.mDownloadEntry.mTotalBytes;
                    // Resume example: a 4000-byte temp file with mTotalBytes 10000 sets
                    // downloadedBytes to 4000 and opens the file in append mode, so the Range
                    // header below asks for "bytes=4000-".
                    downloadedBytes = (int) fileTotalBytes;
                    stream = new FileOutputStream(fileNameAndPath, true);
                } else {
                    // Deleting here also covers a full-length temp file, and an unknown total
                    // (-1), so those download from scratch.
                    tempFile.delete();
                }
            } else {
                LogUtil.d(TAG, "tempFile is  not exist,");
                File parent = tempFile.getParentFile();
                if (!parent.exists()) {
                    // mkdirs creates every missing level; generateSaveFile later uses mkdir, which
                    // creates only the last one.
                    parent.mkdirs();
                }
            }
            // Starting at 0 makes the first chunk always pass the one-second test in the progress
            // check.
            long now = 0;
            String url = this.mDownloadEntry.mUrl;
            httpURLConnection = NetRequest.openGetConnection(this.mContext, url);
            if (continuingDownload) {
                httpURLConnection.addRequestProperty("RANGE", "bytes=" + downloadedBytes + "-");
            }
            int statusCode = httpURLConnection.getResponseCode();
            LogUtil.d(TAG, "http response,statusCode:" + statusCode);
            // A fresh download must get 200 and a resumed one must get 206; a 200 on a resume
            // would mean the whole body again, which would be appended after the existing bytes.
            if ((!continuingDownload && statusCode != 200) || (continuingDownload && statusCode != 206)) {
                LogUtil.d(TAG, "+++http error " + statusCode + " for " + url);
                int errorStatus;
                // A status that DownloadHelper already counts as an error is passed on unchanged;
                // a 200 answer to a Range request becomes 412; anything else becomes 494.
                if (DownloadHelper.isStatusError(statusCode)) {
                    errorStatus = statusCode;
                } else if (continuingDownload && statusCode == 200) {
                    errorStatus = 412;
                } else {
                    errorStatus = 494;
                }
                this.mDownloadEntry.mDownloadStatus = errorStatus;
                sendDownloadMessage(107, errorStatus);
                return;
            }
            LogUtil.d(TAG, "+++received response for " + url + ",continuingDownload:" + continuingDownload);
            if (!continuingDownload) {
                // getContentLength returns -1 when the server sends no length; then the space
                // check passes and each chunk triggers a progress report, since downloadedBytes >=
                // -1.
                totalBytes = httpURLConnection.getContentLength();
                DownloadFileInfo info = generateSaveFile(savePath, saveName, ".temp", totalBytes);
                if (TextUtil.isEmpty(info.mFileName)) {
                    int status = info.mStatus;
                    LogUtil.d(TAG, "error: generateSaveFile,error,status:" + status);
                    sendDownloadMessage(107, status);
                    return;
                }
                // The returned name may carry a "-timestamp" suffix if the path already existed,
                // so later writes and the rename use this name rather than the temp path built
                // above.
                fileNameAndPath = info.mFileName;
                stream = info.mStream;
                LogUtil.d(TAG, "writing " + url + " to " + fileNameAndPath);
                // The length passes through as text, and updateDatabase parses it with
                // Integer.parseInt; a length above the int range throws NumberFormatException,
                // which the RuntimeException handler turns into 491.
                updateDatabase(filenName, postFix, uri, String.valueOf(totalBytes));
            }
            InputStream inputStream = httpURLConnection.getInputStream();
            // If cancelled, the loop ends without downloadSuccess, leaving the temp file and the
            // recorded total so a later run can resume.
            while (!this.mIsCancel) {
                int count = inputStream.read(data);
                if (count == -1) {
                    downloadSuccess(postFix, fileNameAndPath, downloadedBytes);
                    LogUtil.i(TAG, "BehaviorManager downloadedMusicSync:" + this.mDownloadEntry.mMusicId);
                    OnlineManagerEngine.getInstance(this.mContext).getBehaviorManager(this.mContext).downloadedMusicSync(this.mContext, String.valueOf(this.mDownloadEntry.mMusicId), this.mDownloadEntry.bitrate);
                    break;
                }
                try {
                    // Reopens the current path in append mode if no stream is held.
                    if (stream == null) {
                        stream = new FileOutputStream(fileNameAndPath, true);
                    }
                    stream.write(data, 0, count);
                } catch (IOException ex) {
                    LogUtil.d(TAG, "write file error,ex:" + ex.toString());
                    int downloadStatus = 492;
                    // The out-of-space case is recognised only by the exception message text;
                    // other write failures report 492.
                    if (ex.getMessage() != null && ex.getMessage().contains("No space left on device")) {
                        downloadStatus = 498;
                    }
                    sendDownloadMessage(107, downloadStatus);
                    return;
                }
                downloadedBytes += count;
                long now2 = System.currentTimeMillis();
                // Report progress at most once a second, and always when done
                if (downloadedBytes >= totalBytes || now2 - now > 1000) {
                    LogUtil.d(TAG, "download process notify,downloaded " + downloadedBytes + ", contentLength:" + totalBytes);
                    // mCurrentBytes changes only at these throttled points and in downloadSuccess,
                    // so listeners see at most about one update per second.
                    this.mDownloadEntry.mCurrentBytes = downloadedBytes;
                    now = now2;
                    sendDownloadMessage(103, this.mDownloadEntry.getDownloadStatus());
                }
            }
            LogUtil.d(TAG, "download thread has complete for path = " + this.mDownloadEntry.mData);
            LogUtil.d(TAG, "download thread has complete  id = (" + this.mDownloadEntry.mMusicId + "), currentbytes: " + this.mDownloadEntry.mCurrentBytes + ", mTotalBytes\uff1a" + this.mDownloadEntry.mTotalBytes);
            // After a successful finish, downloadSuccess has set mCurrentBytes equal to
            // mTotalBytes, so the completion message (104, 200) goes out; after a cancel the
            // counts usually differ and nothing is sent.
            if (this.mDownloadEntry.mCurrentBytes >= this.mDownloadEntry.mTotalBytes) {
                sendDownloadMessage(104, 200);
            }
        } catch (InterruptedIOException e) {
            LogUtil.d(TAG, "error : ConnectTimeoutException : " + e);
            e.printStackTrace();
            this.mDownloadEntry.mDownloadStatus = 502;
            sendDownloadMessage(107, 502);
        } catch (FileNotFoundException ex4) {
            LogUtil.d(TAG, "file error : FileNotFoundException for " + fileNameAndPath + " : " + ex4);
            ex4.printStackTrace();
            this.mDownloadEntry.mDownloadStatus = 492;
            sendDownloadMessage(107, 492);
        } catch (IOException ex3) {
            LogUtil.d(TAG, " IOException : " + this.mDownloadEntry.mMusicId + "  ex : " + ex3);
            ex3.printStackTrace();
            this.mDownloadEntry.mDownloadStatus = 495;
            sendDownloadMessage(107, 495);
        } catch (RuntimeException ex2) {
            LogUtil.d(TAG, "+++Exception for id " + this.mDownloadEntry.mMusicId + ",ex:" + ex2);
            ex2.printStackTrace();
            this.mDownloadEntry.mDownloadStatus = 491;
            sendDownloadMessage(107, 491);
        } finally {
            this.mDownloadEntry.isRunning = false;
            this.mDownloadEntry.mHasActiveThread = false;
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                LogUtil.d(TAG, "+++Exception when closing the file after download : " + e);
            }
        }
    }

    /**
     * The final name uses the entry's mFileName and postFix, not saveName, so it can differ from
     * the temp file's base name; totalBytes is the count of bytes this thread has seen, including
     * resumed ones.
     */
    private void downloadSuccess(String postFix, String rawFileName, int totalBytes) {
        final String realFileName = String.valueOf(TextUtil.isEmpty(this.mDownloadEntry.mSavePath) ? DownloadHelper.DEFAULT_DL_SUBDIR : this.mDownloadEntry.mSavePath) + File.separator + this.mDownloadEntry.mFileName + "." + postFix;
        File rawFile = new File(rawFileName);
        File realFileNew = new File(realFileName);
        LogUtil.d(TAG, "+++success,rename temp:" + rawFileName + ",to real:" + realFileName + ", FileType:" + this.mDownloadEntry.mFileType);
        // If the final file already exists, the temp copy is dropped and the entry is still marked
        // done, pointing at the existing file.
        if (realFileNew.exists()) {
            rawFile.delete();
        } else if (11 == this.mDownloadEntry.mFileType) {
            final int i = totalBytes;
            CacheManager.getInstance().getFile(this.mDownloadEntry.getMusicId(), rawFileName, realFileName, new CacheManager.CreateFileCallback() {
                @Override
                public void onStart(String mark, String from) {
                    LogUtil.d("onStart encode file");
                }

                @Override
                public void onComplete(String mark, String to) {
                    LogUtil.d("onComplete encode file");
                    // Deletes the path passed as mark, which is the source path given to
                    // CacheManager.
                    FileUtil.deleteFile(mark);
                    DownloadThread.this.mDownloadEntry.mTotalBytes = i;
                    DownloadThread.this.mDownloadEntry.mCurrentBytes = i;
                    DownloadThread.this.mDownloadEntry.mData = realFileName;
                    DownloadThread.this.mDownloadEntry.mDownloadStatus = 200;
                }

                @Override
                public void onError(int errorCode, String from, String to) {
                    LogUtil.d("onError encode file");
                    // On failure both the source and the partial output are removed, so the next
                    // attempt starts over.
                    FileUtil.deleteFile(from);
                    FileUtil.deleteFile(to);
                    DownloadThread.this.mDownloadEntry.mDownloadStatus = errorCode;
                    DownloadThread.this.sendDownloadMessage(107, errorCode);
                }
            });
            return;
        } else {
            // renameTo does not copy, so it fails when source and target are on different file
            // systems, among other causes; a failure reports 492 and keeps the temp file.
            if (!rawFile.renameTo(realFileNew)) {
                LogUtil.d(TAG, "file error: rename temp file failed:" + rawFileName);
                this.mDownloadEntry.mDownloadStatus = 492;
                sendDownloadMessage(107, 492);
                return;
            }
        }
        this.mDownloadEntry.mTotalBytes = totalBytes;
        this.mDownloadEntry.mCurrentBytes = totalBytes;
        this.mDownloadEntry.mData = realFileName;
        this.mDownloadEntry.mDownloadStatus = 200;
    }

    /**
     * Stores the file name, postfix and total length in the entry's database row, then mirrors the
     * total into mTotalBytes so resume checks in later runs can use it; a null text is stored as
     * -1.
     */
    private int updateDatabase(String fileName, String postFix, Uri contextUri, String contentLengthText) {
        int totalBytes;
        ContentValues values = new ContentValues();
        values.put("_data", fileName);
        values.put("postfix", postFix);
        if (contentLengthText != null) {
            totalBytes = Integer.parseInt(contentLengthText);
        } else {
            totalBytes = -1;
        }
        values.put("total_bytes", Integer.valueOf(totalBytes));
        this.mContext.getContentResolver().update(contextUri, values, null, null);
        this.mDownloadEntry.mTotalBytes = totalBytes;
        return totalBytes;
    }

    /**
     * Wake-lock level 1 is a partial lock: the CPU stays on while the screen may turn off; run()
     * releases it in its finally block.
     */
    private PowerManager.WakeLock requireWakeLock() {
        PowerManager powerManager = (PowerManager) this.mContext.getSystemService("power");
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(1, "DownloadHelper");
        wakeLock.acquire();
        return wakeLock;
    }

    /**
     * Only sets the flag; the running loop notices it on its next pass and stops without sending a
     * completion message.
     */
    public void cancelTask() {
        this.mIsCancel = true;
    }

    /**
     * Messages carry the entry id in arg1, the status in arg2 and the entry itself as obj; with no
     * Handler nothing is sent.
     */
    private void sendDownloadMessage(int what, int status) {
        if (this.mHandler != null) {
            Message msg = this.mHandler.obtainMessage(what);
            msg.arg1 = this.mDownloadEntry.mId;
            msg.arg2 = status;
            msg.obj = this.mDownloadEntry;
            LogUtil.d(TAG, "sendDownloadMessage :  what = " + what + " status = " + status);
            this.mHandler.sendMessage(msg);
        }
    }

    /**
     * Failures are returned as a DownloadFileInfo with an empty file name and a status code, not
     * thrown; callers test the name.
     */
    private DownloadFileInfo generateSaveFile(String savePath, String saveName, String postFix, long contentLength) {
        LogUtil.d(TAG, "+++generateSaveFile,savePath:" + savePath + ",saveName:" + saveName + ",postFix:" + postFix);
        int status = 0;
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state aborts with
        // 499.
        if (!Environment.getExternalStorageState().equals("mounted")) {
            LogUtil.d(TAG, "+++download aborted - no external storage");
            return new DownloadFileInfo("", null, 499);
        }
        File baseDir = new File(savePath);
        if (!baseDir.isDirectory() && !baseDir.mkdir()) {
            LogUtil.d(TAG, "file error :  can't create base directory " + baseDir.getPath());
            return new DownloadFileInfo("", null, 492);
        }
        StatFs statFs = new StatFs(savePath);
        // Keep a few blocks in reserve
        if (statFs.getBlockSize() * (statFs.getAvailableBlocks() - 4L) < contentLength) {
            LogUtil.d(TAG, "+++download aborted - not enough free space");
            return new DownloadFileInfo("", null, 498);
        }
        String fileName = String.valueOf(baseDir.getPath()) + File.separator + saveName + postFix;
        File newFile = new File(fileName);
        // An existing file is left alone and a "-" plus the current millis is appended instead;
        // that new path is not created here, and the stream below creates it.
        if (newFile.exists()) {
            Long timestamp = System.currentTimeMillis();
            fileName = String.valueOf(fileName) + "-" + timestamp;
        } else {
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                LogUtil.d(TAG, "file error: newFile.createNewFile");
                return new DownloadFileInfo("", null, 492);
            }
        }
        // status is never changed after its initial 0, so this branch is always taken.
        if (status == 0) {
            FileOutputStream stream;
            try {
                stream = new FileOutputStream(fileName, true);
            } catch (Exception e) {
                LogUtil.d(TAG, "file error: FileOutputStream error");
                return new DownloadFileInfo("", null, 492);
            }
            return new DownloadFileInfo(fileName, stream, status);
        }
        return new DownloadFileInfo("", null, status);
    }

    /**
     * Carries the result of generateSaveFile: on success the path and an open append stream, which
     * run() then owns and closes; on failure an empty path, no stream and an error status.
     */
    class DownloadFileInfo {
        String mFileName;
        FileOutputStream mStream;
        int mStatus;

        public DownloadFileInfo(String fileName, FileOutputStream stream, int status) {
            this.mFileName = fileName;
            this.mStream = stream;
            this.mStatus = status;
        }
    }
}
