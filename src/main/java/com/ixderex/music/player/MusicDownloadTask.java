/*
 * Streams one song URL into a local temp file on a worker thread, and reports start, progress,
 * completion, failure or cancellation to a listener. run() starts a task only after a check made
 * under a lock shared by every instance. It then trims the player cache and calls download().
 * download() opens the connection, can ask for the remaining bytes with a Range header, and copies
 * the body into the file at the current offset. Other threads steer the task only through the
 * volatile cancel flag and the stop flag, which download() polls between steps and after each
 * read.
 */
package com.ixderex.music.player;

import android.content.Context;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.task.CancelToken;
import com.ixderex.music.net.NetRequest;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * 缓冲音乐线程
 *
 */

public class MusicDownloadTask implements CancelToken, Runnable
{
    public final static String TAG_RANGE = "RANGE";

    private static final String TAG = MusicDownloadTask.class.getSimpleName();
    private static final String TAG_SUFFIX = ".player_cache";

    private static final int KB = 1024;

    /**
     * Bytes requested per read. Each read is written at offset mDownloadSize, so a short read
     * simply advances the offset by fewer bytes.
     */
    private static final int BUFFER_SIZE = 10240;

    private Context mContext;
    private boolean mIsResume;

    /** 优先级 */
    protected int priority;
    /** 任务时间戳 */
    protected long timeStamp;

    protected boolean mIsFinished;
    protected boolean mIsRunning;
    /**
     * Written by cancelTask, stopTask, startTask and resume from other threads and read by the
     * download loop, hence volatile. Every early return in download() depends on it.
     */
    protected volatile boolean mIsCanceled;
    /**
     * Set only by stopTask. When it is true at the end of download(), the temp file is deleted, so
     * a stopped task leaves no partial data while a cancelled one keeps it for resume.
     */
    protected boolean mIsStopped;

    /** 缓冲线程名称 */
    private String mName;
    private String mTempFile;
    private String mDownloadUrl;

    protected MusicDownloadTaskListener listener;

    private int resetNum = 0;

    /**
     * Length the server reports for this response body; after a ranged request it covers only the
     * remaining bytes.
     */
    private long mContentSize;

    /**
     * Full expected file size: the bytes already on disk plus mContentSize.
     */
    private long mSongSize;

    /**
     * Bytes written so far, which is also the file offset for the next write. It is kept across
     * runs so a resumed run can request the rest.
     */
    private long mDownloadSize;

    /** 进度和状态事件回调 */
    public interface MusicDownloadTaskListener
    {
        /**
         * 开始回调
         *
         * @param task
         */
        public void taskStarted(MusicDownloadTask task);

        /**
         * 进度回调
         *
         * @param task
         */
        public void taskProgress(MusicDownloadTask task, long doneSize, long totalSize);

        /**
         * 正常停止回调
         *
         * @param task
         * @param result
         */
        public void taskCompleted(MusicDownloadTask task, Object result);

        /**
         * 错误停止回调
         *
         * @param task
         */
        public void taskFailed(MusicDownloadTask task, Throwable e);

        /**
         * 被cancel停止回调
         *
         * @param task
         */
        public void taskCancelled(MusicDownloadTask task, Object cause);
    }

    public MusicDownloadTask(Context context, String url, String tempFile, MusicDownloadTaskListener listener)
    {
        this.mContext = context;
        this.mIsResume = false;
        this.priority = 0;
        this.mDownloadUrl = url;
        this.listener = listener;
        this.mTempFile = tempFile;
        this.mIsCanceled = false;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }

    public String getFilename()
    {
        return mTempFile;
    }

    /**
     * 开启缓冲线程
     */
    public void startTask()
    {
        // Only clears the cancel flag. It neither starts a thread nor resets mIsStopped or
        // mIsFinished, so run() still refuses a task that was stopped or has finished.
        this.mIsCanceled = false;
    }

    /**
     * 删除缓冲线程
     * 
     * @return true:取消成功 false:取消失败
     */
    public boolean cancelTask()
    {
        LogUtil.i(TAG, Thread.currentThread().getName() + ", " + getName() + ", cancelTask");
        // Cancelling only raises the flag, and the running loop notices it at its next check. The
        // partial file stays on disk, and the method always reports success.
        this.mIsCanceled = true;
        return true;
    }

    /**
     * 停止缓冲线程
     * 
     * @return true:取消成功 false:取消失败
     */
    public boolean stopTask()
    {
        LogUtil.i(TAG, Thread.currentThread().getName() + ", " + getName() + ", stopTask");
        // Stopping is cancelling plus a mark that makes download() delete the temp file in its
        // finally block.
        mIsCanceled = true;
        mIsStopped = true;
        return true;
    }

    /**
     * 获取是否被取消下载的标志
     * 
     * @return true:已取消 false:未取消
     */
    @Override
    public boolean isCancel()
    {
        // Logs on every call that finds the task cancelled, and the download loop calls this
        // several times per buffer.
        if (mIsCanceled)
        {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", " + getName() + ", canceled");
        }
        return this.mIsCanceled;
    }

    public boolean isStopped()
    {
        if (mIsStopped)
        {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", " + getName() + ", stoped");
        }
        return mIsStopped;
    }

    /**
     * 设置回调
     * 
     * @param listener
     */
    public void setListener(MusicDownloadTaskListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        LogUtil.i(TAG, Thread.currentThread().getName() + ", " + getName() + ", 启动缓冲线程");
        // The check and set of mIsRunning happen under the class lock, so two threads calling
        // run() on the same task cannot both start. The lock is shared by all instances but is
        // held only for this check.
        synchronized (MusicDownloadTask.class)
        {
            if (mIsRunning || mIsFinished || mIsCanceled || mIsStopped)
            {
                return;
            }
            mIsRunning = true;
        }
        if (TextUtil.isEmpty(mDownloadUrl))
        {
            if (!mIsCanceled && null != listener)
            {
                listener.taskFailed(this, new Exception(" url is null "));
            }
            return;
        }
        // 开始执行之前检测并删除缓存文件
        this.checkCacheFolder();
        // download() handles its own stream errors. This catch sees what escapes it, such as a
        // failure creating the directory or opening the connection, and reports it as cancelled or
        // failed depending on the flag at that moment.
        try
        {
            mIsFinished = false;
            download();
        }
        catch (Throwable e)
        {
            if (null != listener)
            {
                if (mIsCanceled)
                {
                    listener.taskCancelled(this, e);
                }
                else
                {
                    listener.taskFailed(this, e);
                }
            }
        }
        // Cleared on every path that reaches download(), so a task left unfinished can run again
        // after resume().
        mIsRunning = false;

    }

    private void checkCacheFolder()
    {
        // Reads the cache settings through the engine's context rather than mContext.
        Configuration configuration = Configuration.getInstance(SDKEngine.getInstance().getContext());

        long dirSize = FileUtil.getDirLength(configuration.getCachePath());
        // Cleanup runs only when the folder exceeds the limit. It then passes half the limit and
        // the player cache suffix to FileUtil.removeOldFiles; for example, with a 100 MB limit and
        // 120 MB cached, 50 MB is passed.
        if (configuration.getMaxCacheSize() < dirSize)
        {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", " + getName() + ", checkCacheFolder");
            FileUtil.removeOldFiles(configuration.getCachePath(), configuration.getMaxCacheSize() / 2L, TAG_SUFFIX);
        }
    }

    public boolean isFinished()
    {
        return this.mIsFinished;
    }

    public void resume()
    {
        // Makes the next run send a Range header, provided the temp file still exists and
        // mDownloadSize is above zero. It also keeps the file from being resized to the new total.
        this.mIsResume = true;
        this.mIsCanceled = false;
    }

    private void download() throws IOException
    {
        File file = new File(mTempFile);

        FileUtil.createNewDirectory(file.getParentFile());
        if (isCancel())
        {
            return;
        }
        LogUtil.v(TAG, Thread.currentThread().getName() + ", download() ---> begin");
        HttpURLConnection conn = NetRequest.openGetConnection(mContext, mDownloadUrl);
        if (isCancel())
        {
            return;
        }
        // When resuming, the request asks for the bytes from mDownloadSize on; with 300000 bytes
        // saved, the header reads bytes=300000-. Otherwise any old file is deleted, the count
        // restarts at zero and taskStarted is sent, so a resumed run never sends taskStarted
        // again.
        if (file.exists() && mIsResume && mDownloadSize > 0)
        {
            String rang = "bytes=" + mDownloadSize + "-";
            conn.addRequestProperty("Range", rang);
            LogUtil.d(TAG, Thread.currentThread().getName() + ", download range:" + rang);
        }
        else
        {
            if (file.exists())
            {
                file.delete();
            }
            mDownloadSize = 0;
            if (null != listener)
            {
                listener.taskStarted(MusicDownloadTask.this);
            }
        }

        RandomAccessFile localFile = null;
        InputStream stream = null;
        long currentTime;
        long beforeTime = 0;
        try
        {
            if (isCancel())
            {
                return;
            }
            int code = conn.getResponseCode();
            if (isCancel())
            {
                return;
            }
            // A 200 reply means the server sent the whole file instead of the requested range, so
            // writing restarts at offset zero. Any other code keeps the saved offset.
            if (HttpURLConnection.HTTP_OK == code)
            {
                mDownloadSize = 0;
            }
            long contentLength = conn.getContentLength(); // 从头开始读,值是全部长度

            // getContentLength gives -1 when the length is unknown. A missing or zero length fails
            // the task and marks it cancelled, so later callbacks and runs are suppressed.
            if (contentLength <= 0)
            {
                if (null != listener)
                {
                    listener.taskFailed(MusicDownloadTask.this, new Throwable("HttpContentLength = 0"));
                }
                mIsCanceled = true;
                return;
            }
            mContentSize = contentLength;

            // For example, 300000 bytes saved plus a 700000-byte partial body gives 1000000 as the
            // total passed to taskProgress.
            mSongSize = mDownloadSize + mContentSize; // 加上已下载的部分
            LogUtil.i(TAG, Thread.currentThread().getName() + ", song file size:" + mSongSize);
            if (isCancel())
            {
                return;
            }
            // 状态码"403"错误，设置无效
            if (HttpURLConnection.HTTP_FORBIDDEN == code)
            {
                if (null != listener)
                {
                    listener.taskFailed(MusicDownloadTask.this, new Throwable("get forbidden url,can't get content!!"));
                }
                mIsCanceled = true;
                return;
            }
            // 状态码"405"错误，设置无效
            if (HttpURLConnection.HTTP_BAD_METHOD == code)
            {
                if (null != listener)
                {
                    listener.taskFailed(MusicDownloadTask.this, new Throwable("get unvailable url,can't get content!!"));
                }
                mIsCanceled = true;
                return;
            }
            if (isCancel())
            {
                return;
            }
            stream = conn.getInputStream();
            if (isCancel())
            {
                return;
            }
            // Opened read-write without truncation, so bytes from an earlier run survive. A fresh
            // download sets the file length to the full size up front.
            localFile = new RandomAccessFile(mTempFile, "rw"); // 代表可读写
            if (!mIsResume && localFile != null)
            {
                localFile.setLength(mSongSize);
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            // Loops until the task is cancelled, the offset passes the expected size, or the
            // stream ends. Only the end of the stream (-1) sends taskCompleted.
            while (!isCancel() && mSongSize >= mDownloadSize)
            {
                int readSize = stream.read(buffer);
                if (isCancel())
                {
                    return;
                }
                if (readSize >= 0) // 读完后返回"-1"
                {
                    localFile.seek(mDownloadSize);

                    localFile.write(buffer, 0, readSize); // 将buf[0，len)写入localFile
                    mDownloadSize += readSize; // 下载总大小
                    currentTime = System.currentTimeMillis();
                    // Progress is throttled to about once per second, plus once when the total is
                    // reached. Because beforeTime starts at 0, the first read always reports.
                    if (mDownloadSize >= mSongSize || currentTime - beforeTime > 1000)
                    {
                        beforeTime = currentTime;
                        if (!isCancel() && null != listener)
                        {
                            listener.taskProgress(MusicDownloadTask.this, mDownloadSize, mSongSize);
                        }
                    }
                }
                else
                {
                    if (!isCancel() && null != listener)
                    {
                        listener.taskCompleted(MusicDownloadTask.this, null);
                    }
                    break;
                }
            }
            LogUtil.i(TAG, Thread.currentThread().getName() + ", MusicDownloadTask while end");
        }
        catch (SocketTimeoutException e)
        {
            // Each handler prints the trace and reports through onError, which stays silent once
            // the task is cancelled.
            e.printStackTrace();
            onError(e);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            onError(e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            onError(e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            onError(e);
        }
        finally
        {
            // The connection, file and stream are released even on early cancel returns; a failure
            // while closing is only printed.
            try
            {
                if (null != conn)
                {
                    conn.disconnect();
                }
                if (localFile != null)
                {
                    localFile.close();
                }
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // The task counts as finished only when the offset has reached the expected size.
            // After that, run() refuses the task and isFinished() reports true.
            if (mSongSize > 0 && mDownloadSize >= mSongSize)
            {
                mIsFinished = true;
            }
            // A stopped task's file is deleted here, after closing, even if the download had
            // completed.
            if (isStopped())
            {
                FileUtil.deleteFile(mTempFile);
            }
        }
        LogUtil.v(TAG, Thread.currentThread().getName() + ", download() ---> end");
    }

    /**
     * 抛异常发送失败回调
     * 
     * @param e
     */
    private void onError(Throwable e)
    {
        // Failures seen after cancellation are dropped, so a cancelled task gets no failure
        // callback from here.
        if (!isCancel() && null != listener)
        {
            listener.taskFailed(MusicDownloadTask.this, e);
        }
    }
}
