/*
 * Plays a song while it is still downloading: it looks up the song and its file link on a worker
 * pool, downloads the audio into a cache file, and hands the partly written file to the
 * AudioPlayer once enough bytes have arrived. prepare resets all state and submits a Job. The Job
 * either plays a complete cache file at once or starts a MusicDownloadTask, whose progress
 * callbacks call preparePlayer, report buffering and restart playback after a stall.
 * OnMediaBaseListener handles the player callbacks: it works out the byte rate that seek relies
 * on, repeats a pending seek after preparation, and treats completion before the download ends as
 * a block. Sizes, flags and positions are shared by pool threads, the download thread and media
 * callbacks; a CancelToken bound in preparePlayer makes callbacks from a replaced preparation do
 * nothing. A connectivity receiver cancels the download when the network drops and resumes it
 * according to the auto-resume mode.
 */
package com.ixderex.music.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.ixderex.music.task.CancelToken;
import com.ixderex.music.helper.MediaScanner;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.InstantThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.StreamPlayerDownloadMusicThreadPool;
import com.ixderex.music.manager.StreamPlayerThreadPool;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicFile;
import com.ixderex.music.net.NetRequest;
import com.ixderex.music.onlinedata.MusicManager;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 在线播放
 */
public class StreamPlayer implements MediaScanner.MediaScannerListener {
    private final static String TAG = "StreamPlayer";
    /**
     * Appended to every cache file name; clearCacheFolder uses the same suffix to pick which files
     * in the cache folder count toward its size.
     */
    private final static String TAG_SUFFIX = ".player_cache";

    private static final int KB = 1024;
    /**
     * Bitrate label used by prepare(long); onCompletion and a successful clearCache also put it
     * back as the current label.
     */
    private static final String DEFAULT_LISTEN_BITRATE = "MP3-128K-FTD";
    /**
     * Lossless label; prepare sets mIsHD when the requested label equals it, and mIsHD chooses the
     * larger HD buffer size that taskProgress waits for before it restarts a blocked player.
     */
    private static final String DEFAULT_LOSSLESS_BITRATE = "MP3-320K-FTD";
    /**
     * One listener serves every download task this player starts, so its progress counter is reset
     * in taskStarted rather than per task object.
     */
    private final DownloadTaskListener mDownloadTaskListener = new DownloadTaskListener();

    /** 空闲状态 */
    public static final int PLAYER_STATE_NONE = 0;
    /** 播放 */
    public static final int PLAYER_STATE_PLAY = 1;
    /** 暂停 */
    public static final int PLAYER_STATE_PAUSE = 2;
    /** 停止 */
    public static final int PLAYER_STATE_STOP = 3;
    /** 完成 */
    public static final int PLAYER_STATE_COMPLETE = 4;
    /** 阻塞 */
    public static final int PLAYER_STATE_BLOCK = 6;
    /** 错误 */
    public static final int PLAYER_STATE_EEOR = 5;

    /** 保存失败 */
    public static final int ERROR_SAVE_FAIL = -1;
    /** 没有 url */
    public static final int ERROR_NO_URL = -100;
    /** 音频 url 错误 */
    public final static int ERROR_MUSIC_URL_NOT_AVAILABLE = 101;
    /** 内部错误 */
    public static final int ERROR_INTERNAL = -101;
    /** 下载失败 */
    public static final int ERROR_DOWNLOAD = -102;

    /* media player error */

    /** 参数不合理 */
    public static final int ERROR_ILL_ARG_RES = -201;
    /** MediaPlayer 状态有问题 */
    public static final int ERROR_ILL_STATE_RES = -202;
    /** IO 错误 */
    public static final int ERROR_IO_RES = -203;
    /**
     * These codes, like the ones above, reach OnErrorListener.onError through notifyError;
     * preparePlayer reports ERROR_PLAY_FILE_NULL for an empty or missing cache file name and
     * ERROR_OTHER for any exception that has no catch block of its own.
     */
    public static final int ERRPR_SAME_MUSICID = -204;
    public static final int ERRPR_START_PREPARE = -205;
    public static final int ERROR_PLAY_FILE_NULL = -206;
    public static final int ERROR_OTHER = -207;

    /**
     * Used for receiver registration, Configuration, MusicManager and network checks, and it must
     * stay valid until release unregisters the receiver.
     */
    private final Context mContext;
    /**
     * Each listener may be null; every place that fires one checks for null first, so an event
     * with no listener set is dropped.
     */
    private OnPreparedListener mPreparedListener;
    private OnCompletionListener mCompletionListener;
    private OnErrorListener mErrorListener;
    private OnBufferingUpdateListener mBufferingUpdateListener;
    private OnBlockListener mOnBlockListener;
    private OnSavedListener mOnSavedListener;
    private OnDownloadErrorListener mDownloadErrorListener;
    private OnSeekCompleteListener mSeekCompleteListener;
    private OnShowLinkListener mShowLinkListener;
    private OnMusicListener mOnMusicListener;

    /**
     * Applied to the player that createPlayer builds.
     */
    private int mAudioStreamType;

    /**
     * 0 means no current song; resetState and onCompletion set it to 0, and startDownloadMusic
     * compares it with music.mId to skip a download for a song that is no longer current.
     */
    private long mMusicId;
    /** 当前播放的码率 */
    private String mBitrate;
    /** 是否是无损 */
    private boolean mIsHD;
    /**
     * Holds one of the PLAYER_STATE_ values; the class only records it and writes it to the log.
     */
    private int mPlayerState;
    /**
     * Set by blockPlayer when playback runs past the cached bytes; while it is true, taskProgress
     * prepares the player again once enough new data arrives. seek and preparePlayer clear it.
     */
    private boolean mIsBlocked;
    /**
     * Length in milliseconds, taken from the player in onPrepared; 0 until then and after
     * resetState.
     */
    private int mDuration;
    /**
     * The download in progress, or null. stopDownload drops it, while cancelDownload keeps it so
     * that resumeDownload or onResumeBlock can restart it later.
     */
    private MusicDownloadTask mAliveTask;
    /** 响应者实际的文件信息 */
    private MusicFile musicFile;

    /**
     * 发生阻塞时所在进度 单位：毫秒
     * 发生跳转的的意思是，在跳转位置是没有缓存数据的
     */
    private int mBlockPosition;

    /**
     * Last known position in milliseconds. position() refreshes it only while playing, seek sets
     * it to the target, and blockPlayer stores it as the position to return to.
     */
    private int mCurrentPosition;

    /** 上次保存的进度:用于在缓存文件反复拖动进度条时判断是否需要触发阻塞机制 */
    private long mPreviousDownloadSize;

    /** 缓存文件的大小 */
    private long mDownloadSize;

    /** 歌曲文件大小 */
    private long mFileSize;

    /**
     * Auto-resume modes for the connectivity receiver: AUTO_RESUME_DOWNLOAD and
     * AUTO_RESUME_DOWNLOAD_NETWORK resume on any connection, AUTO_RESUME_DOWNLOAD_WIFI only on
     * Wi-Fi, and AUTO_RESUME_DOWNLOAD_NONE matches neither branch, so the download stays
     * cancelled.
     */
    public static int AUTO_RESUME_DOWNLOAD = 1;
    public static int AUTO_RESUME_DOWNLOAD_WIFI = 2;
    public static int AUTO_RESUME_DOWNLOAD_NETWORK = 3;
    public static int AUTO_RESUME_DOWNLOAD_NONE = 4;
    private int isResumeDownloadType;

    /**
     * True after the receiver cancelled the download because the connection was lost; the receiver
     * resumes only while it is true and clears it afterwards.
     */
    private boolean isStopDownloadWhenPause;
    /** 歌曲文件码率 bytes/ms */
    private double mBitRate;
    /**
     * Cache file path of the current song; resetState sets it to null, and getFileName returns it
     * only while the file exists.
     */
    private String mFileName;
    /**
     * Bytes that must be downloaded before the first preparePlayer call. The prepare job resets it
     * to MIN_PRELOAD_SIZE for each song, and every IOException in preparePlayer raises it by
     * another 256 KB.
     */
    private int mPreloadSize;
    /**
     * 262,144 and 2,097,152 bytes. The growth check uses <=, so the sizes that can fail with an
     * IOException are 256 KB, 512 KB and so on up to 2048 KB, which grows to 2304 KB; a ninth
     * IOException, at 2304 KB, reports ERROR_IO_RES.
     */
    private int MIN_PRELOAD_SIZE = 256 * KB;
    private int MAX_PRELOAD_SIZE = 2 * 1024 * KB;
    /**
     * Set only in onPrepared for a preparation whose token is still live; start, pause, seek,
     * setVolume, getSessionId and downloadProgress all do nothing or return a default until it is
     * true.
     */
    private boolean mIsPrepared;
    /**
     * Armed by startDownloadMusic and by the IOException retry; taskProgress makes the first
     * preparation once the preload size is reached and clears the flag so it fires once per
     * arming.
     */
    private boolean mIsStartDownload;
    /**
     * True only when the song is playing from a cache file that was already complete.
     */
    private boolean mIsFileExist;
    /**
     * Set from the MusicFile; only checkFileExist uses it, to build the saved file name.
     */
    private String mFileExt;
    private String mShowLink;
    private boolean isShowLink;
    /**
     * Created in the constructor and set to null by release; every use checks for null.
     */
    private AudioPlayer mMediaPlayer;
    private long mLastAddTime;

    /**
     * One instance is registered for all player callbacks. preparePlayer gives it the token of the
     * preparation in progress, and onError, onPrepared and onSeekComplete do nothing once that
     * token is cancelled, or when no token has been set yet. onCompletion does not check the
     * token.
     */
    private class OnMediaBaseListener implements MediaPlayer.OnPreparedListener, AudioPlayer.OnCompletionListener,
            AudioPlayer.OnErrorListener, AudioPlayer.OnInfoListener, AudioPlayer.OnSeekCompleteListener {
        private CancelToken cancel;

        private void setCancel(CancelToken cancel) {
            this.cancel = cancel;
        }

        /**
         * A missing token counts as cancelled, so callbacks that arrive before the first
         * preparePlayer are ignored.
         */
        private boolean isCancel() {
            return null == cancel || cancel.isCancel();
        }

        /**
         * Only logs; returning false reports the info as unhandled.
         */
        @Override
        public boolean onInfo(AudioPlayer mp, int what, int extra) {
            LogUtil.e(TAG, Thread.currentThread().getName() + ", MediaPlayer Info(" + what + " , " + extra + ")");
            return false;
        }

        /**
         * For a stale preparation or a released player the error is swallowed by returning true;
         * otherwise the state becomes PLAYER_STATE_EEOR and the app's listener decides the result,
         * which is false when none is set.
         */
        @Override
        public boolean onError(AudioPlayer mp, int what, int extra) {
            LogUtil.e(TAG, Thread.currentThread().getName() + ", MediaPlayer Error(" + what + " , " + extra + ")");
            if (isCancel()) {
                // 上一次的链接
                return true;
            }

            if (null != mMediaPlayer) {
                setPlayerState(StreamPlayer.this, PLAYER_STATE_EEOR);
                return notifyError(what);
            } else {
                return true;
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", onPrepared");
            if (isCancel()) {
                // 上一次的链接
                return;
            }

            if (mp != null) {
                // The duration comes from the player, which was given mFileSize as the data
                // length, so it covers the whole song even when only part of the file is written.
                int duration = mp.getDuration();
                mDuration = duration;
                LogUtil.i(TAG, Thread.currentThread().getName() + ", duration = " + mDuration);
                if (duration > 0) {
                    // Bytes per millisecond, which seek uses to estimate how far the cached bytes
                    // reach. The quotient keeps its fraction: a 4,000,000 byte file lasting
                    // 250,000 ms gives 16. With no positive duration, mBitRate
                    // keeps its reset value of -1.
                    double bitRate = (double) mFileSize / duration;
                    mBitRate = bitRate;
                    LogUtil.i(TAG, Thread.currentThread().getName() + ", mBitRate = " + bitRate);
                }
                // Marked prepared before the pending seek, because seek returns early while
                // mIsPrepared is false.
                mIsPrepared = true;

                // mSeekPosition holds the block position that preparePlayer left when it restarted
                // a blocked player; it is cleared before seek so that a later preparation does not
                // repeat it.
                if (mSeekPosition > 0) {
                    // 加载完成重新设置播放位置
                    int seekPosition = mSeekPosition;
                    setSeekPosition(StreamPlayer.this, -1);
                    mIsBlocked = false;
                    // seek may refuse a target past the cached range; playback then stays at the
                    // player's current position and no error is raised.
                    seek(seekPosition);
                }

                if (mPreparedListener != null) {
                    LogUtil.i(TAG, Thread.currentThread().getName() + ", onPrepared");
                    mPreparedListener.onPrepared();
                }

                LogUtil.i(TAG, Thread.currentThread().getName() + ", 缓冲" + mPreloadSize + "可以开始播放");
            }
        }

        @Override
        public void onCompletion(AudioPlayer mp) {
            LogUtil.i(TAG, "MediaPlayer onCompletion...");
            // Reaching the end of the data is a real completion only when every byte of the file
            // is downloaded; otherwise playback hit the end of the cached bytes and is treated as
            // a block.
            if (isDownloadSuccess()) {
                LogUtil.i(TAG, "MediaPlayer Completion...");
                setPlayerState(StreamPlayer.this, PLAYER_STATE_COMPLETE);
                // Resetting the label and setting the id to 0 makes isCurrentMusic return false
                // for the finished song.
                setBitrate(StreamPlayer.this, DEFAULT_LISTEN_BITRATE);
                setMusicId(StreamPlayer.this, 0);
                if (mCompletionListener != null) {
                    mCompletionListener.onCompletion();
                }
            } else {
                // 未完成下载
                LogUtil.i(TAG, "MediaPlayer Block...");
                // blockPlayer does nothing if already blocked, so repeated completions do not send
                // repeated onBlocked calls.
                blockPlayer(StreamPlayer.this, mOnBlockListener);
            }
        }

        @Override
        public void onSeekComplete(AudioPlayer mp) {
            LogUtil.i(TAG, "MediaPlayer onSeekComplete...");

            LogUtil.i(TAG, "MediaPlayer Duration=" + mp.getDuration() + ",CurrentPosition=" + mp.getCurrentPosition());
            LogUtil.i(TAG, "StreamPlayer Duration=" + mDuration + ",CurrentPosition=" + mCurrentPosition);
            if (isCancel()) {
                // 上一次的链接
                return;
            }

            if (mSeekCompleteListener != null) {
                mSeekCompleteListener.onSeekComplete(mp);
            }
        }

    }

    /**
     * Receives callbacks from the download thread. mDownloadProgress is the last percentage sent,
     * so buffering updates go out only when the integer percentage rises.
     */
    class DownloadTaskListener implements MusicDownloadTask.MusicDownloadTaskListener {
        int mDownloadProgress = 0;

        /**
         * Resetting here lets a new or resumed task report progress from 0 again.
         */
        @Override
        public void taskStarted(MusicDownloadTask task) {
            LogUtil.i(TAG, "+++taskstarted");
            mDownloadProgress = 0;
        }

        /**
         * Order of work on each chunk: record sizes, report buffering, make the first preparation
         * once the preload size is reached, or else restart a blocked player once enough extra
         * data has arrived. Each isCancel check stops a superseded task between these steps.
         */
        @Override
        public void taskProgress(MusicDownloadTask task, long downloadSize, long length) {
            if (task.isCancel()) {
                // 上一次的链接
                return;
            }
            // A negative length means the total is unknown, so the last known file size is kept.
            if (length >= 0) {
                setFileSize(StreamPlayer.this, length);
            }

            setDownloadSize(StreamPlayer.this, downloadSize);
            // 计算缓存进度，如果拖动进度条在尚未缓存部分，将会触发阻塞机制
            int progress = (int) (mDownloadSize * 100.0f / mFileSize);
            if (progress > mDownloadProgress) {
                mDownloadProgress = progress;
                notifyBufferUpdate(progress);
            }

            if (task.isCancel()) {
                // 上一次的链接
                return;
            }
            /* 计算缓存值是否到达启动播放的缓存值 */
            int preloadSize = mPreloadSize;
            // Example with the 262,144 byte preload: a callback with 300,000 bytes starts
            // preparation; a file smaller than the preload starts once it is complete.
            if (mIsStartDownload && (downloadSize >= preloadSize || mDownloadSize == mFileSize)) {
                LogUtil.i(TAG, Thread.currentThread().getName() + ", start player!!!! DownloadProgress > PreloadSize, "
                        + downloadSize + " > " + preloadSize);
                // Cleared before preparing so that later callbacks do not prepare again; the
                // IOException path in preparePlayer re-arms it with a larger preload.
                setStartDownload(StreamPlayer.this, false);
                preparePlayer(task, task.getFilename());
                LogUtil.i(TAG, Thread.currentThread().getName() + ", preparePlayer finish");

                return;
            }

            if (task.isCancel()) {
                // 上一次的链接
                return;
            }
            /* 播放过程缓存值在一定范围内，启动播放 */
            Configuration configuration = Configuration.getInstance(mContext);
            // Because && binds tighter than ||, a blocked player restarts either when a block size
            // was recorded and the download has grown by more than the buffer size since the
            // block, or when the download is complete.
            long bufferSize = mIsHD ? configuration.getHDMp3BufferSize() : configuration.getMiniMp3BufferSize();
            if (mIsBlocked
                    && (mPreviousDownloadSize != -1 && mDownloadSize - mPreviousDownloadSize > bufferSize
                    || mDownloadSize == mFileSize)) {
                LogUtil.i(TAG, Thread.currentThread().getName()
                        + ", +++taskProgress，DownloadSize - PreviousDownloadSize > bufferSize，" + mDownloadSize + " - "
                        + mPreviousDownloadSize + " > " + bufferSize);
                preparePlayer(task, task.getFilename());
                return;
            }
        }

        /**
         * A result of 1 prepares the player again from the finished file; buffering end is
         * reported whatever the result.
         */
        public void taskCompleted(MusicDownloadTask task, int result) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", +++taskCompleted!!!!");
            if (result == 1) {
                preparePlayer(task, task.getFilename());
            }
            if (mBufferingUpdateListener != null) {
                mBufferingUpdateListener.onBufferingEnd();
            }
        }

        /**
         * Only forwards the error; the task is kept, and the player state is not changed.
         */
        @Override
        public void taskFailed(MusicDownloadTask task, Throwable e) {
            LogUtil.e(TAG, Thread.currentThread().getName() + ", +++taskFailed");
            if (mDownloadErrorListener != null) {
                mDownloadErrorListener.onDownloadError(e);
            }
        }

        @Override
        public void taskCancelled(MusicDownloadTask task, Object obj) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", +++taskCancelled");
        }

        /**
         * Unlike the int overload, this one only ends buffering and never prepares the player.
         */
        @Override
        public void taskCompleted(MusicDownloadTask task, Object obj) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", +++taskCompleted!!!!");
            if (mBufferingUpdateListener != null) {
                mBufferingUpdateListener.onBufferingEnd();
            }
        }
    }

    private OnMediaBaseListener mOnMediaBaseListener = new OnMediaBaseListener();
    /**
     * Registered by createPlayer and unregistered by release.
     */
    private BroadcastReceiver mNetworkListener;
    /**
     * The job of the latest prepare call; the next prepareReset or release cancels it.
     */
    private Job prepareJob;

    /**
     * 构造函数
     *
     * @param context
     */
    public StreamPlayer(Context context) {
        // Uses the music stream by default.
        this(context, AudioManager.STREAM_MUSIC);
    }

    /**
     * Sizes and positions start at -1 or 0, meaning unknown or nothing, the same values resetState
     * restores.
     */
    public StreamPlayer(Context context, int streamType) {
        LogUtil.i(TAG, "StreamPlayer");
        mContext = context;
        isResumeDownloadType = AUTO_RESUME_DOWNLOAD;
        mPlayerState = PLAYER_STATE_NONE;
        mIsBlocked = false;
        mAliveTask = null;
        mFileSize = -1;
        mDownloadSize = -1;
        mPreviousDownloadSize = -1;
        mDuration = 0;
        mCurrentPosition = 0;
        mBlockPosition = 0;
        mBitRate = -1;
        mIsPrepared = false;
        mIsStartDownload = false;
        mIsFileExist = false;
        isStopDownloadWhenPause = false;
        // Preloading starts at the minimum; the prepare job sets it again for each song.
        mPreloadSize = MIN_PRELOAD_SIZE;
        mFileExt = ".mp3";
        mShowLink = "";
        isShowLink = false;
        // -1 means no seek is pending for the next onPrepared.
        mSeekPosition = -1;

        mNetworkListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After release the receiver does nothing, because mMediaPlayer is null.
                if (null == mMediaPlayer) {
                    return;
                }
                // A lost connection cancels the task but keeps it in mAliveTask, so it can be
                // resumed when the network returns.
                if (!NetworkUtil.isNetworkConnected(context)) {
                    LogUtil.i("Network", "cancelDownload");
                    cancelDownload();
                    setStopDownloadWhenPause(StreamPlayer.this, true);
                } else {
                    LogUtil.i("Network", "isResumeDownloadType=" + isResumeDownloadType);
                    // Wi-Fi is checked first for the modes that allow it; the else branch covers
                    // any connection for the modes that allow resuming on any network, including
                    // Wi-Fi in AUTO_RESUME_DOWNLOAD_NETWORK mode.
                    if (NetworkUtil.isWifi(context) && isStopDownloadWhenPause
                            && (isResumeDownloadType == AUTO_RESUME_DOWNLOAD || isResumeDownloadType == AUTO_RESUME_DOWNLOAD_WIFI)) {
                        resumeDownload();
                        setStopDownloadWhenPause(StreamPlayer.this, false);
                    } else if (isStopDownloadWhenPause
                            && (isResumeDownloadType == AUTO_RESUME_DOWNLOAD || isResumeDownloadType == AUTO_RESUME_DOWNLOAD_NETWORK)) {
                        resumeDownload();
                        setStopDownloadWhenPause(StreamPlayer.this, false);
                    }
                }
            }
        };

        mAudioStreamType = streamType;
        // mNetworkListener is assigned above because createPlayer registers it.
        mMediaPlayer = createPlayer();
    }

    /**
     * Points all five player callbacks at the one shared listener and registers the connectivity
     * receiver each time it is called.
     */
    private AudioPlayer createPlayer() {
        AudioPlayer player = new AudioPlayer();
        player.setAudioStreamType(mAudioStreamType);
        player.setOnInfoListener(mOnMediaBaseListener);
        player.setOnErrorListener(mOnMediaBaseListener);
        player.setOnPreparedListener(mOnMediaBaseListener);
        player.setOnCompletionListener(mOnMediaBaseListener);
        player.setOnSeekCompleteListener(mOnMediaBaseListener);
        registerNetworkListener();
        return player;
    }

    /**
     * 获取 MediaPlayer对象
     *
     * @return
     */
    public MediaPlayer getMediaPlayer() {
        // Returns null after release.
        return mMediaPlayer;
    }

    /**
     * 清除当前播放缓存
     */
    public void clearCache() {
        // The label is reset only when the file was deleted, so isCurrentMusic no longer matches
        // the deleted cache under its old label.
        LogUtil.d(TAG, "clearCache fileName = " + mFileName);
        if (FileUtil.deleteFile(mFileName)) {
            // 清除当前播放歌曲的缓存
            setBitrate(this, DEFAULT_LISTEN_BITRATE);
        }
    }

    /**
     * Returns null when no song is set or the cache file has been deleted.
     */
    public String getFileName() {
        if (null != mFileName && new File(mFileName).exists()) {
            return mFileName;
        }
        return null;
    }

    /**
     * 注册网络监听<br>
     */
    private void registerNetworkListener() {
        // Listens for the framework connectivity-change broadcast; the filter is copied into a new
        // IntentFilter before registering.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkListener, new IntentFilter(intentFilter));
    }

    /**
     * 播放缓冲进度
     *
     * @return 缓冲进度 -1 表示未知
     */
    public long downloadProgress() {
        // Returns per-mille, not percent: 1,048,576 of 4,194,304 bytes gives 250. Returns -1
        // before preparation or while either size is unknown.
        if (!mIsPrepared) {
            return -1;
        }

        // 返回千分比
        if (mDownloadSize > 0 && mFileSize > 0) {
            return (mDownloadSize * 1000 / mFileSize);
        }
        return -1;
    }

    /**
     * 设置音量
     *
     * @param leftVolume
     * @param rightVolume
     */
    public void setVolume(float leftVolume, float rightVolume) {
        // Calls before preparation are dropped, not stored for later.
        if (!mIsPrepared) {
            return;
        }

        if (null != mMediaPlayer) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * 获取播放时长
     *
     * @return int 单位：毫秒
     */
    public int duration() {
        return mDuration;
    }

    /**
     * 获取SessionId
     *
     * @return int SessionId
     */
    @SuppressLint("NewApi")
    public int getSessionId() {
        // Returns 0 when not prepared, below API 9, after release, or if the player throws
        // IllegalStateException.
        int result = 0;
        if (!mIsPrepared) {
            return result;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && null != mMediaPlayer) {
                result = mMediaPlayer.getAudioSessionId();
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 设置SessionId
     *
     * @param sessionId
     */
    @SuppressLint("NewApi")
    public void setSessionId(int sessionId) {
        // Not gated by mIsPrepared; an IllegalStateException from the player is only printed.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && null != mMediaPlayer) {
                mMediaPlayer.setAudioSessionId(sessionId);
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when the current song is playing from an existing complete cache file.
     */
    public boolean isMusicCacheExit() {
        return mIsFileExist;
    }

    /**
     * False before preparation, after release, or if the player throws IllegalStateException.
     */
    public boolean isPlaying() {
        try {
            if (!mIsPrepared) {
                return false;
            }
            if (null != mMediaPlayer) {
                return mMediaPlayer.isPlaying();
            }
            return false;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 播放
     */
    public void start() {
        // Calls before preparation are ignored; once prepared, the state becomes PLAYER_STATE_PLAY
        // even if the player has already been released.
        LogUtil.i(TAG, "++++start");
        if (!mIsPrepared) {
            return;
        }

        if (null != mMediaPlayer) {
            mMediaPlayer.start();
        }
        setPlayerState(this, PLAYER_STATE_PLAY);
        LogUtil.d(TAG, "++++start,mPlayerState;" + mPlayerState);
    }

    /**
     * stop
     */
    public void stop() {
        // Rewinds the player only when it was prepared, then stops and detaches the download and
        // clears all state, so a new prepare is needed before playing again.
        LogUtil.i(TAG, "stop");
        if (mIsPrepared) {
            stopPlayer();
        }
        setPlayerState(this, PLAYER_STATE_STOP);
        stopDownload();
        resetState();
        LogUtil.d(TAG, "stop,mPlayerState;" + mPlayerState);
    }

    /**
     * Puts the playback fields back to their constructor values, but leaves the bitrate label,
     * preload size, pending seek, mIsHD, musicFile and the download task as they are.
     */
    public void resetState() {
        LogUtil.i(TAG, mMusicId + ", resetState");
        mIsStartDownload = false;
        mIsPrepared = false;
        mIsBlocked = false;
        mDownloadSize = -1;
        mFileSize = -1;
        mBitRate = -1;
        mDuration = 0;
        mCurrentPosition = 0;
        mPreviousDownloadSize = -1;
        mMusicId = 0;
        mIsFileExist = false;
        mPlayerState = PLAYER_STATE_NONE;
        mFileName = null;
    }

    public boolean isPrepared() {
        return mIsPrepared;
    }

    /**
     * Unlike resumeDownload, this does not check connectivity or whether the task finished, and it
     * runs the task on the download pool instead of a new thread.
     */
    public void onResumeBlock() {
        if (null != mAliveTask) {
            mAliveTask.resume();
            StreamPlayerDownloadMusicThreadPool.submits(mAliveTask);
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        // Ignored before preparation; an IllegalStateException from the player is printed, and the
        // state still becomes paused.
        LogUtil.i(TAG, "pause ");
        if (!mIsPrepared) {
            return;
        }
        try {
            if (null != mMediaPlayer) {
                mMediaPlayer.pause();
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        setPlayerState(this, PLAYER_STATE_PAUSE);
    }

    /**
     * 播放进度
     *
     * @return int 单位：毫秒
     */
    public int position() {
        // While playing, reads the player's position; otherwise returns the stored one, which seek
        // and blockPlayer keep current.
        try {
            setCurrentPosition(this, isPlaying() ? mMediaPlayer.getCurrentPosition() : mCurrentPosition);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        return mCurrentPosition;
    }

    /**
     * 准备无损播放
     *
     * @param musicId 歌曲 ID
     */
    public void prepareLossless(long musicId) {
        // Validates the id and uses the lossless label, which makes mIsHD true.
        if (!Music.isValidId(musicId)) {
            throw new IllegalArgumentException("the invalid song id");
        }
        prepare(musicId, DEFAULT_LOSSLESS_BITRATE);
    }

    public void prepare(long musicId) {
        if (!Music.isValidId(musicId)) {
            throw new IllegalArgumentException("the invalid song id");
        }
        prepare(musicId, DEFAULT_LISTEN_BITRATE);
    }

    public long getMusicId() {
        return mMusicId;
    }

    /**
     * Long.parseLong throws NumberFormatException when mId is not numeric.
     */
    public boolean isCurrentMusic(Music music, String bitrate) {
        if (null == music || TextUtil.isEmpty(music.mId) || TextUtil.isEmpty(bitrate)) {
            throw new IllegalArgumentException("the song id or the bitrate is invalid");
        }
        return isCurrentMusic(Long.parseLong(music.mId), bitrate);
    }

    /**
     * Both the id and the label must match; after onCompletion the id is 0, so this returns false
     * for the finished song.
     */
    public boolean isCurrentMusic(long songId, String bitrate) {
        if (!Music.isValidId(songId) || TextUtil.isEmpty(bitrate)) {
            throw new IllegalArgumentException("the song id or the bitrate is invalid");
        }
        return mMusicId == songId && bitrate.equals(mBitrate);
    }

    /**
     * 准备播放
     */
    public void prepare(final long musicId, final String bitrate) {
        // prepareReset runs on the caller's thread before anything else, so the old task and job
        // are stopped before the new id and label are set.
        LogUtil.i(TAG, "play music id = " + musicId + " bitrate = " + bitrate);
        prepareReset();

        setMusicId(this, musicId);
        setBitrate(this, bitrate);
        mIsHD = bitrate.equals(DEFAULT_LOSSLESS_BITRATE);
        LogUtil.i(TAG, "MusicId::" + musicId + ", 准备播放歌曲, prepare");
        prepareJob = new Job() {
            @Override
            public void run() {
                // 开始一个线程，记录开始的时间。time out检测方式，如果一定的时间内没有startTime没有被设置为0，即结束时间，那么可以认为发生了timeout，
                // 检测线程要求不能成为准备阶段的主体
                lastRunnableTime = SystemClock.elapsedRealtime();
                // Each isCancel check lets a newer prepare call drop this job between its blocking
                // network steps.
                try {
                    LogUtil.i(TAG, Thread.currentThread().getName() + ", " + getName() + ", 准备播放线程启动");
                    if (isCancel()) {
                        return;
                    }
                    Music music = MusicManager.getInstance(mContext).getMusicSync(musicId, bitrate);
                    LogUtil.i(TAG, Thread.currentThread().getName() + ", 获取歌曲信息");
                    if (isCancel()) {
                        return;
                    }
                    // Certain service error codes are turned into the app's own codes; any other
                    // code is passed to the listener unchanged.
                    if (!music.isAvailable()) {
                        switch (music.getErrorCode()) {
                            case ERROR_MUSIC_URL_NOT_AVAILABLE:
                                notifyError(ERROR_MUSIC_URL_NOT_AVAILABLE);
                                break;
                            case 22009:
                                notifyError(1002);
                                break;
                            case 22465:
                                notifyError(1100);
                                break;
                            case 22466:
                                notifyError(1001);
                                break;
                            default:
                                notifyError(music.getErrorCode());
                                break;
                        }
                        return;
                    }

                    // Called on the pool thread, before the file lookup.
                    if (null != mOnMusicListener) {
                        mOnMusicListener.onGetMusic(music);
                    }

                    if (isCancel()) {
                        return;
                    }
                    music.mMusicFile = MusicManager.getInstance(mContext).getMusicFileSync(
                            music, "Streaming", music.bitrate);
                    // Stored before the availability check, so getMusicFile returns it even when
                    // the file turns out to be unusable.
                    setMusicFile(StreamPlayer.this, music.mMusicFile);
                    LogUtil.i(TAG, Thread.currentThread().getName() + ", 获取歌曲文件");
                    if (isCancel()) {
                        return;
                    }
                    if (!musicFile.isAvailable()) {
                        switch (musicFile.getErrorCode()) {
                            case 3001:
                                notifyError(1004);
                                break;
                            case 3002:
                                notifyError(1005);
                                break;
                            case 3003:
                                notifyError(1006);
                                break;
                            case 3004:
                                notifyError(1007);
                                break;
                            case 3005:
                                notifyError(1008);
                                break;
                            default:
                                notifyError(musicFile.getErrorCode());
                                break;
                        }
                        return;
                    }

                    // An available file with an empty link is reported with the same code as an
                    // unusable URL.
                    if (TextUtil.isEmpty(musicFile.mFileLink)) {
                        LogUtil.e("Job", Thread.currentThread().getName() + ", filelink is null");
                        notifyError(ERROR_MUSIC_URL_NOT_AVAILABLE);
                        return;
                    }

                    String fileLink = musicFile.mFileLink;

                    // Resets any preload growth left over from IOException retries on the previous
                    // song.
                    setPreloadSize(StreamPlayer.this, MIN_PRELOAD_SIZE);
                    setFileExt(StreamPlayer.this, "." + musicFile.mFileExt);
                    if (isCancel()) {
                        return;
                    }
                    // The remote length is the expected cache size: only a cache file of exactly
                    // this length counts as complete, so a partly downloaded file goes through
                    // startDownloadMusic, which targets the same file name.
                    int contentLength = NetRequest.getContentLength(mContext, fileLink);
                    if (checkCacheExist(music, contentLength)) {
                        LogUtil.i("Job", "checkCacheExist true");
                        /* 文件存在，开始播放 */
                        String filename = Configuration.getInstance(mContext).getCachePath()
                                + MD5Util.encode(MusicHelper.generateFileName(null, music.mArtist, music.mAlbumTitle,
                                        music.mTitle, music.bitrate, null)) + TAG_SUFFIX;
                        // The cache name is built the same way as in checkCacheExist and
                        // startDownloadMusic; the three must stay the same or a complete cache
                        // would not be found.
                        setFileName(StreamPlayer.this, filename);
                        // Download size, previous size and file size all equal the file length, so
                        // isDownloadSuccess is true, seek is not limited, and reaching the end
                        // counts as completion.
                        final long length = new File(mFileName).length();
                        setDownloadSize(StreamPlayer.this, length);
                        setPreviousDownloadSize(StreamPlayer.this, length);
                        setFileSize(StreamPlayer.this, length);
                        LogUtil.w("Job", "checkCacheExist : mFilename" + mFileName);
                        // The job is its own cancel token, so cancelling it in prepareReset or
                        // release also silences the callbacks from this preparation.
                        preparePlayer(this, filename);
                        setFileExist(StreamPlayer.this, true);
                        // A complete cache reports 100.
                        notifyBufferUpdate((int) (mDownloadSize * 100.0f / mFileSize));

                    } else {
                        LogUtil.i(TAG, Thread.currentThread().getName() + ", 准备缓冲歌曲");
                        /* 准备缓冲歌曲 */
                        startDownloadMusic(music, fileLink);
                    }
                } finally {
                    // Clearing the time tells prepareReset that this job is no longer running.
                    lastRunnableTime = 0;
                }
            }
        };
        prepareJob.setName("Music Id::" + String.valueOf(musicId));
        LogUtil.i(TAG, musicId + ", prepare StreamPlayerThreadPool QueueSize::"
                + StreamPlayerThreadPool.getInstance().getQueueSize()
                + ", StreamPlayerDownloadMusicThreadPool QueueSize::"
                + StreamPlayerDownloadMusicThreadPool.getInstance().getQueueSize());
        StreamPlayerThreadPool.submits(prepareJob);
    }

    /**
     * 开始下载歌曲<br>
     */
    private synchronized void startDownloadMusic(Music music, String musicUrl) {
        // synchronized, so calls on one player start their downloads one at a time.
        if (null == music || TextUtil.isEmpty(musicUrl)) {
            notifyError(ERROR_NO_URL);
            return;
        }

        String musicId = String.valueOf(mMusicId);
        // If another prepare has reset or changed mMusicId since this job started, no download
        // starts.
        if (!musicId.equals(music.mId)) {
            return;
        }
        mIsStartDownload = true;
        String filename = Configuration.getInstance(mContext).getCachePath()
                + MD5Util.encode(MusicHelper.generateFileName(null, music.mArtist, music.mAlbumTitle, music.mTitle,
                        music.bitrate, null)) + TAG_SUFFIX;
        setFileName(this, filename);
        // All tasks share mDownloadTaskListener; prepareReset and stopDownload detach it before
        // stopping a task.
        mAliveTask = new MusicDownloadTask(mContext, musicUrl, filename, mDownloadTaskListener);
        mAliveTask.setName("Music Id::" + String.valueOf(musicId));
        StreamPlayerDownloadMusicThreadPool.submits(mAliveTask);
    }

    /**
     * Called from the prepare job for a complete cache, and from the download thread when enough
     * data arrives. It resets the player, binds the cancel token, gives the player the file and
     * starts asynchronous preparation; onPrepared finishes the work.
     */
    private void preparePlayer(CancelToken cancel, String fileName) {
        // Sets the time prepareReset checks, and the finally block clears it.
        lastRunnableTime = SystemClock.elapsedRealtime();
        LogUtil.i(TAG, Thread.currentThread().getName() + ", preparePlayer...");

        FileInputStream inputStream = null;
        try {
            if (cancel.isCancel()) {
                return;
            }
            if (TextUtil.isEmpty(fileName)) {
                notifyError(ERROR_PLAY_FILE_NULL);
                return;
            }
            File local = new File(fileName);
            if (!local.exists()) {
                notifyError(ERROR_PLAY_FILE_NULL);
                return;
            }

            if (null == mMediaPlayer) {
                return;
            }
            LogUtil.i(TAG, Thread.currentThread().getName() + ", MediaPlayer reset");
            // reset returns the player to the idle state, which setDataSource requires, even when
            // it was prepared for an earlier, shorter part of the same file.
            mMediaPlayer.reset();
            // The token is bound before prepareAsync so that onPrepared for this preparation
            // passes the isCancel check.
            mOnMediaBaseListener.setCancel(cancel);
            inputStream = new FileInputStream(fileName);
            // The length passed is the expected full size, even though the file may still be
            // growing.
            mMediaPlayer.setDataSource(inputStream.getFD(), 0, mFileSize);
            LogUtil.i(TAG, Thread.currentThread().getName() + ", MediaPlayer prepareAsync");
            mMediaPlayer.prepareAsync();
            LogUtil.i(TAG, Thread.currentThread().getName() + ", MediaPlayer prepareAsync finish");
        } catch (IllegalArgumentException ex) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", IllegalArgumentException");
            if (cancel.isCancel()) {
                return;
            }
            LogUtil.e(TAG, ex.getMessage());
            ex.printStackTrace();
            notifyError(ERROR_ILL_ARG_RES);
        } catch (IllegalStateException ex) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", IllegalStateException");
            if (cancel.isCancel()) {
                return;
            }
            LogUtil.e(TAG, ex.getMessage());
            ex.printStackTrace();
            notifyError(ERROR_ILL_STATE_RES);
        } catch (IOException ex) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", IOException");
            if (cancel.isCancel()) {
                return;
            }
            // IOException：是由于拖动进度条时，还没有达到启动播放的缓存要求，所以要修改每一次拖动时的缓存大小启动值要求, 导致启动播放失败
            if (mPreloadSize <= MAX_PRELOAD_SIZE) {
                setPreloadSize(this, mPreloadSize + MIN_PRELOAD_SIZE);
                setStartDownload(this, true);
            } else {
                LogUtil.e(TAG, ex.getMessage());
                ex.printStackTrace();
                notifyError(ERROR_IO_RES);
            }
        } catch (Exception ex) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", Exception");
            if (cancel.isCancel()) {
                return;
            }
            LogUtil.e(TAG, ex.getMessage());
            ex.printStackTrace();
            notifyError(ERROR_OTHER);
        } finally {
            // The stream is closed on every exit, including after prepareAsync has been started.
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
            // Every exit, including the early returns, clears the watchdog time and the blocked
            // flag, keeping the block position for onPrepared when the player was blocked.
            lastRunnableTime = 0;
            setSeekPosition(this, mIsBlocked ? mBlockPosition : -1);
            mIsBlocked = false;
        }
    }

    /**
     * 释放
     */
    public void release() {
        // Order matters: state is cleared, the player is released and set to null, the job and
        // download are stopped, then the receiver is removed. No new player is created afterwards,
        // so the object cannot be used again.
        LogUtil.i(TAG, mMusicId + ", release");
        resetState();

        if (mMediaPlayer != null) {
            // 释放MediaPlayer对象
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (null != prepareJob) {
            prepareJob.cancel();
            prepareJob = null;
        }
        stopDownload();
        try {
            if (null != mNetworkListener) {
                mContext.unregisterReceiver(mNetworkListener);
            }
        } catch (IllegalArgumentException e) {
            // Only the not-registered case is ignored; any other IllegalArgumentException is
            // thrown again.
            if (e.getMessage().contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
            } else {
                // unexpected, re-throw
                throw e;
            }
        }
    }

    /**
     * Stops playback, cancels the previous job and detaches and stops the old task so that its
     * late progress cannot act on the new song, then clears state. If work marked as running
     * started more than RUNNABLE_TIME_OUT ago, both thread pools are closed.
     */
    private void prepareReset() {
        long musicId = mMusicId;
        LogUtil.i(TAG, musicId + ", prepareReset");
        // stop
        if (isPlaying()) {
            stopPlayer();
        }

        if (null != prepareJob) {
            prepareJob.cancel();
            prepareJob = null;
        }
        // 中止之前的下载
        if (null != mAliveTask) {
            // The listener is removed before stopping so that a callback already on its way cannot
            // prepare the player.
            mAliveTask.setListener(null);
            mAliveTask.stopTask();
            mAliveTask = null;
        }

        resetState();
        final long currentTime = SystemClock.elapsedRealtime();
        // Example: a job that set lastRunnableTime at 5,000 ms and never cleared it, with now at
        // 16,000 ms, gives 11,000 > 10,000, so both pools are closed.
        if (lastRunnableTime > 0 && currentTime - lastRunnableTime > RUNNABLE_TIME_OUT) {
            LogUtil.i(TAG, musicId + ", RUNNABLE_TIME_OUT");
            // 关闭线程池
            StreamPlayerThreadPool.close();
            StreamPlayerDownloadMusicThreadPool.close();
        }
    }

    /**
     * Pauses and rewinds to 0; prepareReset calls it only while playing, and stop only after
     * preparation.
     */
    private void stopPlayer() {
        if (null != mMediaPlayer) {
            mMediaPlayer.pause();
            mMediaPlayer.seekTo(0);
        }
    }

    /**
     * 0 means no prepare job or preparePlayer call is running; otherwise it is the elapsedRealtime
     * at which one started.
     */
    long lastRunnableTime = 0;
    /**
     * Milliseconds.
     */
    final int RUNNABLE_TIME_OUT = 10000;

    /**
     * Only a task that was cancelled but not finished is resumed, and only while connected; it
     * runs on a new thread, not on the download pool.
     */
    public void resumeDownload() {
        if (NetworkUtil.isNetworkConnected(mContext) && mAliveTask != null && mAliveTask.isCancel()
                && !mAliveTask.isFinished()) {
            LogUtil.i(TAG, "begin to connect network");
            mAliveTask.resume();
            new Thread(mAliveTask).start();
        }
    }

    /**
     * Detaches and stops an unfinished task and forgets it; a finished task is left in mAliveTask.
     */
    public void stopDownload() {
        if (mAliveTask != null && !mAliveTask.isFinished()) {
            mAliveTask.setListener(null);
            mAliveTask.stopTask();
            mAliveTask = null;
        }
    }

    /**
     * Keeps the task in mAliveTask so that resumeDownload can restart it.
     */
    public void cancelDownload() {
        if (mAliveTask != null && !mAliveTask.isFinished()) {
            MusicDownloadTask task = mAliveTask;
            task.cancelTask();
        }
    }

    /**
     * 调整播放位置
     */
    public int seek(int destPosition) {
        // Before preparation nothing moves, and the current position is returned.
        LogUtil.d(TAG, " seek isPrepared = " + mIsPrepared);
        if (!mIsPrepared) {
            return position();
        }
        LogUtil.d(TAG, " seek destPosition = " + destPosition);
        // For an unfinished download the reachable time is downloaded bytes / bytes per ms, and
        // the target plus a 10,000 ms margin must fit. Example: 1,600,000 bytes at 16 bytes/ms
        // reach 100,000 ms, so 85,000 is allowed (95,000 ≤ 100,000) but 95,000 is refused and
        // returns position().
        if (!isDownloadSuccess()) {
            double availablePosition = 0;
            LogUtil.d(TAG, " seek bitRate = " + mBitRate);
            if (mBitRate > 0) {
                availablePosition = mDownloadSize / mBitRate;
            }
            LogUtil.d(TAG, " seek availablePosition = " + availablePosition);
            // 码率未知或跳到的位置超过网络流的位置
            if (mBitRate <= 0 || destPosition + 10000 > availablePosition) {
                // 直接failed
                return position();
            }
        }

        try {
            // Stored before seekTo, so position() returns the target while paused.
            mCurrentPosition = destPosition;
            if (null != mMediaPlayer) {
                LogUtil.i(TAG, "seek MediaPlayer seekTo:" + destPosition);
                mMediaPlayer.seekTo(destPosition);
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        // A seek that is allowed ends any block.
        mIsBlocked = false;

        return destPosition;
    }

    /**
     * Takes one of the AUTO_RESUME_ values and affects the next connectivity broadcast.
     */
    public void setAutoResumeDownload(int mode) {
        isResumeDownloadType = mode;
    }

    /**
     * 检查歌曲文件是否已经保存<br>
     */
    private boolean checkFileExist(Music music, int fileSize) {
        // Looks for a saved copy under the save path, named with the readable file name and
        // mFileExt, whose length matches fileSize exactly.
        String filename = Configuration.getInstance(mContext).getSavePath()
                + MusicHelper.generateFileName(null, music.mArtist, music.mAlbumTitle, music.mTitle,
                        music.bitrate, mFileExt);
        File local = new File(filename);
        return local.exists() && local.length() == fileSize;
    }

    /**
     * 检查歌曲文件是否已经缓存<br>
     */
    private boolean checkCacheExist(Music music, int fileSize) {
        // False when the music has no MusicFile; otherwise the cache file must exist with exactly
        // fileSize bytes.
        String filename = Configuration.getInstance(mContext).getCachePath()
                + MD5Util.encode(MusicHelper.generateFileName(null, music.mArtist, music.mAlbumTitle, music.mTitle,
                        music.bitrate, null)) + TAG_SUFFIX;
        File local = new File(filename);
        if (null == music.mMusicFile) {
            return false;
        }
        return local.exists() && local.length() == fileSize;
    }

    /**
     * 通知媒体库扫描文件
     *
     * @param file
     */
    private void scannerMedia(String file, String mimeType) {
        // This player receives the scan callback, and onScanCompleted does nothing with it.
        LogUtil.d(TAG, "+++scannerMedia,filePath == " + file + ",fileType" + mimeType);
        MediaScanner mediaScanner = new MediaScanner(mContext);
        mediaScanner.setMediaScannerListener(this);
        mediaScanner.scanFile(file, mimeType);
    }

    /**
     * 设置准备成功事件
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    /**
     * 设置完成事件
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    /**
     * Subclasses can read the completion listener.
     */
    protected OnCompletionListener getOnCompletionListener() {
        return mCompletionListener;
    }

    /**
     * 设置缓冲进度更新事件
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mBufferingUpdateListener = listener;
    }

    /**
     * 设置保存事件
     */
    public void setOnSaveListener(OnSavedListener listener) {
        mOnSavedListener = listener;
    }

    /**
     * 设置阻塞事件
     */
    public void setOnBlockListener(OnBlockListener listener) {
        mOnBlockListener = listener;
    }

    public void setOnMusicListener(OnMusicListener listener) {
        mOnMusicListener = listener;
    }

    /**
     * 设置下载更新任务失败
     */
    public void setOnDownloadErrorListener(OnDownloadErrorListener listener) {
        mDownloadErrorListener = listener;
    }

    /**
     * 设置错误事件
     */
    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    /**
     * 设置调整播放位置完成事件
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mSeekCompleteListener = listener;
    }

    /**
     * 设置查看正版版权
     *
     * @param listener
     */
    public void setOnShowLinkListener(OnShowLinkListener listener) {
        this.mShowLinkListener = listener;
    }

    /**
     * Scan results are ignored.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
    }

    private void notifyBufferUpdate(int percent) {
        if (mBufferingUpdateListener != null) {
            mBufferingUpdateListener.onBufferingUpdate(percent);
        }
    }

    /**
     * Returns false when no listener is set; onError passes this value back to the player.
     */
    private boolean notifyError(int errorCode) {
        LogUtil.i(TAG, "notify error:" + errorCode);
        return mErrorListener != null && mErrorListener.onError(errorCode);
    }

    /**
     * Milliseconds to seek to after the next onPrepared, or -1 for none; preparePlayer's finally
     * block sets it.
     */
    private int mSeekPosition;

    /**
     * Does nothing if already blocked. Stores the position to return to and the download size at
     * the moment of the block; taskProgress measures new data against that size before restarting
     * the player.
     */
    static void blockPlayer(StreamPlayer player, OnBlockListener onBlockListener) {
        if (player.mIsBlocked) {
            return;
        }
        setBlocked(player, true);
        LogUtil.i(TAG, "Block CurrentPosition=" + player.mCurrentPosition + ", DownloadSize=" + player.mDownloadSize);
        setBlockPosition(player, player.mCurrentPosition);
        setPreviousDownloadSize(player, player.mDownloadSize);
        if (null != onBlockListener) {
            onBlockListener.onBlocked();
        }
        setPlayerState(player, PLAYER_STATE_BLOCK);
    }

    /**
     * True on API 16 and later.
     */
    public boolean checkSDK() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Called after onPrepared has applied any pending seek.
     */
    public interface OnPreparedListener {
        void onPrepared();
    }

    /**
     * 播放完成事件接口
     */
    public interface OnCompletionListener {
        /**
         * Called only when the whole file was downloaded; otherwise the player is blocked instead.
         */
        void onCompletion();
    }

    /**
     * 保存事件接口
     */
    public interface OnSavedListener {
        int SAVE_STATUS_SUCCESS = 0;
        int SAVE_STATUS_ERROR_INSUFFICIENT_STORAGE = -1;
        int SAVE_STATUS_ERROR_FAIL = -2;

        void onSave(int status, String filename);
    }

    /**
     * 缓冲进度更新事件接口
     */
    public interface OnBufferingUpdateListener {
        /**
         * @param percent 0-100 如果percent小于0表示不知道当前缓冲进度<br>
         */
        void onBufferingUpdate(int percent);

        /**
         * 缓冲结束
         */
        void onBufferingEnd();
    }

    /**
     * 阻塞事件接口
     */
    public interface OnBlockListener {
        void onBlocked();
    }

    /**
     * Called on the prepare pool thread as soon as the song is known to be available.
     */
    public interface OnMusicListener {
        void onGetMusic(Music music);
    }

    /**
     * 下载失败接口
     */
    public interface OnDownloadErrorListener {
        void onDownloadError(Throwable t);
    }

    /**
     * 错误事件接口
     */
    public interface OnErrorListener {
        /**
         * The return value goes back through notifyError to the media error callback; the code may
         * be one of this class's constants, a translated value or a service code.
         */
        boolean onError(int errorType);
    }

    /**
     * 拖动进度条事件接口
     */
    public interface OnSeekCompleteListener {
        void onSeekComplete(AudioPlayer player);
    }

    /**
     * The last MusicFile fetched; resetState does not clear it.
     */
    public MusicFile getMusicFile() {
        return musicFile;
    }

    /**
     * 查看正版版权
     */
    public interface OnShowLinkListener {

        /**
         * 获取ShowLink Url
         *
         * @param showLink
         */
        void onGetShowLink(String showLink);

        /**
         * 是否显示查看正版版权
         *
         * @param isShow true表示可以查看
         */
        void onIsShowLink(boolean isShow);
    }

    /**
     * These static setters write the given player's fields directly, with no checks; the inner
     * listeners and blockPlayer use them.
     */
    static void setStopDownloadWhenPause(StreamPlayer player, boolean isStop) {
        player.isStopDownloadWhenPause = isStop;
    }

    static void setPlayerState(StreamPlayer player, int state) {
        player.mPlayerState = state;
    }

    static void setBitrate(StreamPlayer player, String bitrate) {
        player.mBitrate = bitrate;
    }

    static void setMusicId(StreamPlayer player, long musicId) {
        player.mMusicId = musicId;
    }

    static void setBlocked(StreamPlayer player, boolean isBlocked) {
        player.mIsBlocked = isBlocked;
    }

    static void setCurrentPosition(StreamPlayer player, int position) {
        player.mCurrentPosition = position;
    }

    static void setBlockPosition(StreamPlayer player, int position) {
        player.mBlockPosition = position;
    }

    static void setPreviousDownloadSize(StreamPlayer player, long downloadSize) {
        player.mPreviousDownloadSize = downloadSize;
    }

    static void setFileSize(StreamPlayer player, long size) {
        player.mFileSize = size;
    }

    static void setDownloadSize(StreamPlayer player, long downloadSize) {
        player.mDownloadSize = downloadSize;
    }

    static void setBitRate(StreamPlayer player, double bitRate) {
        player.mBitRate = bitRate;
    }

    static void setStartDownload(StreamPlayer player, boolean isStartDownload) {
        player.mIsStartDownload = isStartDownload;
    }

    /**
     * Overloaded by type: the boolean version sets isShowLink, the String version below sets
     * mShowLink.
     */
    static void setShowLink(StreamPlayer player, boolean isShowLink) {
        player.isShowLink = isShowLink;
    }

    static void setMusicFile(StreamPlayer player, MusicFile musicFile) {
        player.musicFile = musicFile;
    }

    static void setPreloadSize(StreamPlayer player, int size) {
        player.mPreloadSize = size;
    }

    static void setFileExt(StreamPlayer player, String mFileExt) {
        player.mFileExt = mFileExt;
    }

    static void setShowLink(StreamPlayer player, String mShowLink) {
        player.mShowLink = mShowLink;
    }

    static void setFileName(StreamPlayer player, String mFileName) {
        player.mFileName = mFileName;
    }

    static void setFileExist(StreamPlayer player, boolean exist) {
        player.mIsFileExist = exist;
    }

    /**
     * -1 clears the pending seek.
     */
    static void setSeekPosition(StreamPlayer player, int seekPosition) {
        player.mSeekPosition = seekPosition;
    }

    /**
     * 判断下载文件是否已完成下载
     *
     * @return boolean true:已下载， false:未下载完成
     */
    private boolean isDownloadSuccess() {
        // Unknown sizes (-1) give false, as does an empty file, so seek stays limited and
        // completion becomes a block until the sizes match.
        LogUtil.e(TAG,
                Thread.currentThread().getName() + ", MediaPlayer DownloadSize=" + mDownloadSize + " , FileSize="
                        + mFileSize);
        return mFileSize > 0 && mDownloadSize == mFileSize;
    }

    /**
     * 清除过期缓存文件
     */
    public void clearCacheFolder() {
        // Runs on InstantThreadPool: adds up the sizes of the files with the cache suffix and
        // passes that total to FileUtil.removeOldFiles for the same folder and suffix.
        InstantThreadPool.submit(new Job() {
            @Override
            protected void run() {
                final String cache = Configuration.getInstance(mContext).getCachePath();
                final long length = FileUtil.getDirLength(cache, TAG_SUFFIX);
                FileUtil.removeOldFiles(cache, length, TAG_SUFFIX);
            }
        });
    }
}
