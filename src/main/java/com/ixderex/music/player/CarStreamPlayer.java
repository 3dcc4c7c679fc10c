/*
 * Streams one track at a time by song id and bitrate through an AudioPlayer that is created once
 * and then reused. prepare rejects calls while an earlier preparation is pending or when the id
 * and bitrate match the current track. It then resets per-track state and submits a Job to
 * StreamPlayerThreadPool. The Job fetches the Music and MusicFile synchronously from MusicManager,
 * maps unavailable results to error codes, and passes the file link to preparePlayer, which calls
 * prepareAsync. Player callbacks arrive at one inner listener that drops events from superseded
 * preparations by checking a cancel token, then records duration and byte rate and informs the
 * client listeners. mIsPrepared acts as a busy flag: prepareReset sets it false, and onPrepared or
 * notifyError sets it true again; most controls return early while it is false.
 */
package com.ixderex.music.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.task.CancelToken;
import com.ixderex.music.helper.MediaScanner;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.StreamPlayerThreadPool;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicFile;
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
 * Implements the scanner callback only so scannerMedia can register this instance; onScanCompleted
 * is empty, so a finished scan changes nothing here.
 */
public class CarStreamPlayer implements MediaScanner.MediaScannerListener {
    private static final String TAG = "StreamPlayer";
    /**
     * Appended to the MD5Util encoding of the generated track name to form the cache file name
     * checked in checkCacheExist.
     */
    private static final String TAG_SUFFIX = ".player_cache";
    private static final int KB = 1024;
    //默认获取音质
    private static final String DEFAULT_LISTEN_BITRATE = "MP3-128K-FTD";
    /**
     * prepareLossless requests this bitrate, and prepare sets mIsHD only when the requested
     * bitrate equals this string.
     */
    private static final String DEFAULT_LOSSLESS_BITRATE = "MP3-320K-FTD";
    /**
     * Values held in mPlayerState and written by start, pause, stop, resetState and the player
     * callbacks. The error state is 5 and the block state is 6, so the numbering does not follow
     * declaration order.
     */
    public static final int PLAYER_STATE_NONE = 0;
    public static final int PLAYER_STATE_PLAY = 1;
    public static final int PLAYER_STATE_PAUSE = 2;
    public static final int PLAYER_STATE_STOP = 3;
    public static final int PLAYER_STATE_COMPLETE = 4;
    public static final int PLAYER_STATE_BLOCK = 6;
    public static final int PLAYER_STATE_EEOR = 5;

    /**
     * Codes delivered through OnErrorListener.onError. ERROR_MUSIC_URL_NOT_AVAILABLE is positive
     * because the Job also compares it against Music.getErrorCode.
     */
    public static final int ERROR_SAVE_FAIL = -1;
    public static final int ERROR_NO_URL = -100;
    public static final int ERROR_MUSIC_URL_NOT_AVAILABLE = 101;
    public static final int ERROR_INTERNAL = -101;
    public static final int ERROR_DOWNLOAD = -102;

    /**
     * The -201, -202, -203 and -207 codes come from exceptions caught in preparePlayer. The -204
     * and -208 codes come from the guards in prepare through notifyOtherError.
     */
    public static final int ERROR_ILL_ARG_RES = -201;
    public static final int ERROR_ILL_STATE_RES = -202;
    public static final int ERROR_IO_RES = -203;
    public static final int ERROR_SAME_MUSICID = -204;
    public static final int ERROR_START_PREPARE = -205;
    public static final int ERROR_PLAY_FILE_NULL = -206;
    public static final int ERROR_PREPARED = -208;

    public static final int ERROR_OTHER = -207;


    /**
     * Holds the last PLAYER_STATE_* value written. resetState overwrites it with
     * PLAYER_STATE_NONE.
     */
    private int mPlayerState;
    /**
     * Written only by setAutoResumeDownload and defaults to 1.
     */
    private int isResumeDownloadType = 1;
    private int mAudioStreamType;
    /**
     * Current download task. prepareReset and stopDownload detach its listener, stop it and drop
     * the reference. cancelDownload keeps the reference so resumeDownload can restart it.
     */
    private MusicDownloadTask mAliveTask = null;
    /**
     * Byte counts where -1 means unknown. resetState restores all three to -1. downloadProgress
     * reports -1 while either size is not positive.
     */
    private long mFileSize = -1;
    private long mDownloadSize = -1;
    private long mPreviousDownloadSize = -1;
    /**
     * Track length in milliseconds, taken from the player in onPrepared; it is 0 until then and
     * after resetState.
     */
    private int mDuration = 0;
    private int mCurrentPosition = 0;
    private int mBlockPosition = 0;

    /**
     * Estimated bytes per millisecond, computed in onPrepared as mFileSize / mDuration and used by
     * seek to convert downloaded bytes into playable milliseconds. It is -1 until computed.
     */
    private double mBitRate = -1;

    /**
     * True when no preparation is pending. It is false only from prepareReset until onPrepared or
     * notifyError runs, and resetState sets it true.
     */
    private boolean mIsPrepared = true;
    /**
     * Set by the IOException retry in preparePlayer and cleared by resetState.
     */
    private boolean mIsStartDownload = false;
    private boolean mIsFileExist = false;
    private AudioPlayer mMediaPlayer;


    private long mLastAddTime;
    private OnPreparedListener mPreparedListener;
    private OnCompletionListener mCompletionListener;
    private OnBufferingUpdateListener mBufferingUpdateListener;
    private OnSavedListener mOnSavedListener;
    private OnBlockListener mOnBlockListener;
    private OnDownloadErrorListener mDownloadErrorListener;
    private OnErrorListener mErrorListener;
    private OnSeekCompleteListener mSeekCompleteListener;
    private long mMusicId;
    private String mBitrate;

    /**
     * The preload size starts at 262,144 bytes and may grow toward a 2,097,152-byte bound.
     * resetState does not touch mPreloadSize, so growth from one track carries over to the next.
     */
    private int mPreloadSize;
    private int MIN_PRELOAD_SIZE = 256 * KB;
    private int MAX_PRELOAD_SIZE = 2048 * KB;
    /**
     * The context comes from SDKEngine, not from the constructor argument.
     */
    private Context mContext;
    /**
     * Path that clearCache deletes. getFileName reports it only while the file exists, and
     * resetState nulls it.
     */
    private String mFileName;
    /**
     * File extension used when building the saved-file path in checkFileExist.
     */
    private String mFileExt = ".mp3";

    /**
     * The fetch Job currently running. stop, release and prepareReset cancel it and null the
     * reference, and its cancel flag is also the token preparePlayer hands to the media listener.
     */
    private Job prepareJob;
    /**
     * Written by the Job through setMusicFile and read back by the same Job right after.
     */
    private MusicFile musicFile;
    private OnMusicListener mOnMusicListener;
    private OnShowLinkListener mShowLinkListener;
    /**
     * One listener instance serves every callback of the reused player. Only its cancel token
     * changes per preparation.
     */
    private OnMediaBaseListener mOnMediaBaseListener = new OnMediaBaseListener();

    public CarStreamPlayer(Context context) {
        this(context, AudioManager.STREAM_MUSIC);
    }

    /**
     * Only the stream type is kept from the arguments. The player is built once here and survives
     * across tracks until release.
     */
    public CarStreamPlayer(Context context, int streamType) {
        mPlayerState = PLAYER_STATE_NONE;
        mPreloadSize = MIN_PRELOAD_SIZE;
        mContext = SDKEngine.getInstance().getContext();
        mAudioStreamType = streamType;

        mMediaPlayer = createPlayer();
    }

    /**
     * Routes all five player callbacks to the shared listener, so the token set in preparePlayer
     * applies to whichever preparation is current.
     */
    private AudioPlayer createPlayer() {
        AudioPlayer player = new AudioPlayer();
        player.setAudioStreamType(mAudioStreamType);
        player.setOnInfoListener(mOnMediaBaseListener);
        player.setOnErrorListener(mOnMediaBaseListener);
        player.setOnPreparedListener(mOnMediaBaseListener);
        player.setOnCompletionListener(mOnMediaBaseListener);
        player.setOnSeekCompleteListener(mOnMediaBaseListener);
        return player;
    }

    /**
     * Returns null after release.
     */
    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * 删除缓存文件
     */
    public void clearCache() {
        LogUtil.d(TAG, "clearCache fileName = " + mFileName);
        boolean result = FileUtil.deleteFile(mFileName);

        if (result) {
            setBitrate(this, DEFAULT_LISTEN_BITRATE);
        }
    }

    public String getFileName() {
        // Returns null when no name is set or the file no longer exists on disk.
        if ((null == mFileName) || !(new File(mFileName).exists())) {
            return null;
        } else {
            return mFileName;
        }
    }

    /**
     * Progress in per-mille. For example, 524,288 bytes of a 4,194,304-byte file gives
     * 524288*1000/4194304 = 125. It returns -1 while preparing or while either size is unknown.
     */
    public long downloadProgress() {
        if (!mIsPrepared) {
            return -1;
        }

        if (mDownloadSize <= 0 || mFileSize <= 0)
            return -1;
        return mDownloadSize * 1000 / mFileSize;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (!mIsPrepared) {
            return;
        }
        if (null != mMediaPlayer) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public int duration() {
        return mDuration;
    }

    /**
     * Returns 0 while preparing, below API level 9, without a player, or when the player throws
     * IllegalStateException.
     */
    @SuppressLint("NewApi")
    public int getSessionId() {
        int sessionId = 0;
        if (!mIsPrepared) {
            return sessionId;
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                if (null != mMediaPlayer) {
                    sessionId = mMediaPlayer.getAudioSessionId();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    @SuppressLint("NewApi")
    public void setSessionId(int id) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                if (null != mMediaPlayer) {
                    mMediaPlayer.setAudioSessionId(id);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public boolean isMusicCacheExit() {
        return mIsFileExist;
    }

    /**
     * 返回当前是否正在播放
     */
    public boolean isPlaying() {
        // Reports false during a preparation without querying the player.
        if (!mIsPrepared) {
            return false;
        }

        boolean result = false;
        try {
            if (null != mMediaPlayer) {
                result = mMediaPlayer.isPlaying();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The state becomes PLAY even when there is no player. The start call has no catch here, so an
     * IllegalStateException from the player reaches the caller.
     */
    public void start() {
        LogUtil.i(TAG, "++++start");
        if (!mIsPrepared) {
            return;
        }

        if (null != mMediaPlayer) {
            mMediaPlayer.start();
        }
        mPlayerState = PLAYER_STATE_PLAY;
        LogUtil.d(TAG, "++++start,mPlayerState;" + mPlayerState);
    }

    public void stop() {
        LogUtil.i(TAG, "stop");

        // Pausing and rewinding keeps the prepared source loaded; only the download and the
        // pending Job are torn down below.
        if (mIsPrepared) {
            if (null != mMediaPlayer) {
                try {
                    mMediaPlayer.pause();
                    mMediaPlayer.seekTo(0);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }


        mPlayerState = PLAYER_STATE_STOP;
        stopDownload();
        if (null != prepareJob) {
            prepareJob.cancel();
            prepareJob = null;
        }

        // resetState writes PLAYER_STATE_NONE, so after stop returns the state is NONE rather than
        // STOP.
        resetState();
        LogUtil.d(TAG, "stop,mPlayerState;" + mPlayerState);
    }

    /**
     * Clears per-track fields and marks the player as not busy. It leaves mPreloadSize, mBitrate,
     * mBlockPosition, musicFile and the player itself untouched.
     */
    public void resetState() {
        mIsStartDownload = false;
        mIsPrepared = true;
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

    public void pause() {
        LogUtil.i(TAG, "pause ");

        if (!mIsPrepared) {
            return;
        }

        try {
            if (null != mMediaPlayer) {
                mMediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mPlayerState = PLAYER_STATE_PAUSE;

    }

    /**
     * The player is queried only while playing; otherwise the cached value is returned, which
     * seek, setCurrentPosition and resetState maintain. isPlaying is false during a preparation,
     * so no player call happens then.
     */
    public int position() {
        try {
            mCurrentPosition = isPlaying() ? mMediaPlayer.getCurrentPosition() : mCurrentPosition;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return mCurrentPosition;
    }


    /**
     * Validates the id before delegating, so an invalid id throws IllegalArgumentException instead
     * of reaching the error listener.
     */
    public void prepareLossless(long musicId) {
        if (!Music.isValidId(musicId)) {
            throw new IllegalArgumentException("the invalid song id");
        }
        prepare(musicId, DEFAULT_LOSSLESS_BITRATE);
    }

    public void prepare(long id) {
        if (!Music.isValidId(id)) {
            throw new IllegalArgumentException("the invalid song id");
        }
        prepare(id, DEFAULT_LISTEN_BITRATE);
    }

    public long getMusicId() {
        return mMusicId;
    }

    /**
     * Throws IllegalArgumentException for a null music or an empty id or bitrate. A non-numeric
     * mId makes Long.parseLong throw NumberFormatException.
     */
    public boolean isCurrentMusic(Music music, String bitrate) {
        if (null == music || TextUtil.isEmpty(music.mId) || TextUtil.isEmpty(bitrate)) {
            throw new IllegalArgumentException("the song id or the bitrate is invalid");
        }

        return isCurrentMusic(Long.parseLong(music.mId), bitrate);
    }

    public boolean isCurrentMusic(long id, String bitrate) {
        if (!Music.isValidId(id) || TextUtil.isEmpty(bitrate)) {
            throw new IllegalArgumentException("the song id or the bitrate is invalid");
        }

        // True only when both the stored id and the stored bitrate match; a track prepared at
        // another bitrate does not count.
        return (mMusicId == id) && bitrate.equals(mBitrate);
    }

    /**
     * Both guards report through notifyOtherError, which leaves mIsPrepared alone, so a rejected
     * call does not disturb the preparation already pending.
     */
    public void prepare(final long musicId, final String bitrate) {
        LogUtil.i(TAG, "play music id = " + musicId + " bitrate = " + bitrate);
        if (!isPrepared()) {
            notifyOtherError(ERROR_PREPARED);
            return;
        }

        if (isCurrentMusic(musicId, bitrate)) {
            notifyOtherError(ERROR_SAME_MUSICID);
            return;
        }

        // Must run before setMusicId, because resetState inside it zeroes mMusicId. Storing the id
        // and bitrate before the Job starts lets a repeated call hit the same-id guard at once.
        prepareReset();

        setMusicId(this, musicId);
        setBitrate(this, bitrate);
        mIsHD = bitrate.equals(DEFAULT_LOSSLESS_BITRATE);

        LogUtil.i(TAG, "MusicId::" + musicId + ", 准备播放歌曲, prepare");
        prepareJob = new Job() {
            @Override
            public void run() {
                // lastRunnableTime holds the elapsed-realtime start time while the Job body runs
                // and returns to 0 in the finally block.
                lastRunnableTime = SystemClock.elapsedRealtime();
                try {
                    LogUtil.i(TAG, Thread.currentThread().getName() + ", " + getName() + ", 准备播放线程启动");
                    // Cancellation is checked after each blocking fetch, so a Job superseded by a
                    // newer prepare exits without reporting anything.
                    if (isCancel()) {
                        return;
                    }

                    Music music = MusicManager.getInstance(mContext)
                            .getMusicSync(musicId, bitrate);
                    LogUtil.i(TAG, Thread.currentThread().getName() + ", 获取歌曲信息");

                    if (isCancel()) {
                        return;
                    }

                    if (!music.isAvailable()) {
                        // Uses the same monitor as the synchronized prepareReset. A new prepare on
                        // another thread therefore either cancels this Job before the check or
                        // waits until the error has been reported.
                        synchronized (CarStreamPlayer.this) {
                            if (isCancel()) {
                                return;
                            }
                            switch (music.getErrorCode()) {
                                case ERROR_MUSIC_URL_NOT_AVAILABLE:
                                    notifyError(ERROR_MUSIC_URL_NOT_AVAILABLE);
                                    break;
                                case 22465:
                                    notifyError(1100);
                                    break;
                                case 22009:
                                    notifyError(1002);
                                    break;
                                case 22466:
                                    notifyError(1001);
                                    break;
                                default:
                                    notifyError(music.getErrorCode());
                                    break;
                            }
                        }

                        return;
                    }

                    // Called on the pool thread with the available Music, before the file lookup.
                    if (null != mOnMusicListener) {
                        mOnMusicListener.onGetMusic(music);
                    }

                    if (isCancel()) {
                        return;
                    }

                    music.mMusicFile = MusicManager.getInstance(mContext).getMusicFileSync(music,
                            "Streaming", music.bitrate);
                    setMusicFile(CarStreamPlayer.this, music.mMusicFile);
                    LogUtil.i(TAG, Thread.currentThread().getName() + ", 获取歌曲文件");
                    if (isCancel()) {
                        return;
                    }

                    // Unlike the Music branch above, this error report does not take the instance
                    // monitor.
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

                    // An available MusicFile with an empty link is still reported as
                    // ERROR_MUSIC_URL_NOT_AVAILABLE.
                    if (TextUtil.isEmpty(musicFile.mFileLink)) {
                        LogUtil.e("Job", Thread.currentThread().getName()
                                + ", filelink is null");
                        notifyError(ERROR_MUSIC_URL_NOT_AVAILABLE);
                        return;
                    }

                    // The Job itself is passed as the CancelToken, so cancelling prepareJob also
                    // silences this preparation's player callbacks.
                    preparePlayer(this, musicFile.mFileLink);

                } finally {
                    lastRunnableTime = 0;
                }
            }
        };

        prepareJob.setName("Music Id::" + String.valueOf(musicId));
        StreamPlayerThreadPool.submits(prepareJob);
    }

    /**
     * Resets the shared player, points it at the link and starts asynchronous preparation; the
     * result arrives later in onPrepared or onError. Each catch first checks the token, so a
     * superseded preparation reports nothing.
     */
    private void preparePlayer(CancelToken cancel, String fileName) {
        lastRunnableTime = SystemClock.elapsedRealtime();
        LogUtil.i(TAG, Thread.currentThread().getName() + ", preparePlayer...");

        FileInputStream in = null;
        try {

            if (cancel.isCancel()) {
                return;
            }

            if (null == mMediaPlayer) {
                return;
            }

            LogUtil.i(TAG, Thread.currentThread().getName() + ", MediaPlayer reset");
            mMediaPlayer.reset();
            // The token is set before the new data source, so callbacks from this preparation are
            // judged by this Job's cancel state.
            mOnMediaBaseListener.setCancel(cancel);

            mMediaPlayer.setDataSource(fileName);
            LogUtil.i(TAG, Thread.currentThread().getName() + ", MediaPlayer prepareAsync");
            mMediaPlayer.prepareAsync();
            LogUtil.i(TAG, Thread.currentThread().getName() + ", MediaPlayer prepareAsync finish");
        } catch (IllegalArgumentException e) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", IllegalArgumentException");
            if (cancel.isCancel()) {
                return;
            }

            LogUtil.e(TAG, e.getMessage());
            e.printStackTrace();
            notifyError(ERROR_ILL_ARG_RES);
        } catch (IllegalStateException e) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", IllegalStateException");
            if (cancel.isCancel()) {
                return;
            }

            LogUtil.e(TAG, e.getMessage());
            e.printStackTrace();
            notifyError(ERROR_ILL_STATE_RES);
        } catch (IOException e) {
            // 未超过最大预加载大小时增大预加载大小并重新下载
            LogUtil.i(TAG, Thread.currentThread().getName() + ", IOException");
            if (cancel.isCancel()) {
                return;
            }

            // The preload starts at 256 KB and grows by 256 KB while it is at most 2048 KB. The
            // last growth reaches 2304 KB, and the next IOException reports ERROR_IO_RES. A growth
            // step reports no error, sets the start-download flag and tries again.
            if (mPreloadSize <= MAX_PRELOAD_SIZE) {
                setPreloadSize(this, mPreloadSize + MIN_PRELOAD_SIZE);
                setStartDownload(this, true);
                // Re-enters with the same link, which resets the player again. Starting from
                // 262,144 bytes, this allows eight nested retries before the error branch.
                preparePlayer(cancel, fileName);
            } else {
                LogUtil.e(TAG, e.getMessage());
                e.printStackTrace();
                notifyError(ERROR_IO_RES);
            }
        } catch (Exception e) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", Exception");
            if (cancel.isCancel()) {
                return;
            }

            LogUtil.e(TAG, e.getMessage());
            e.printStackTrace();
            notifyError(ERROR_OTHER);
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
            }

            lastRunnableTime = 0;
        }

    }

    /**
     * After release the player field is null. Later calls that null-check the player skip it, and
     * getMediaPlayer returns null.
     */
    public void release() {
        LogUtil.i(TAG, mMusicId + ", release");
        resetState();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (null != prepareJob) {
            prepareJob.cancel();
            prepareJob = null;
        }
        stopDownload();
    }

    /**
     * Synchronized so the Job's unavailable-music branch cannot report between the reset and the
     * cancel. mIsPrepared is set false after resetState, which would otherwise set it true.
     */
    private synchronized void prepareReset() {
        LogUtil.i(TAG, mMusicId + ", prepareReset");
        resetState();
        mIsPrepared = false;

        if (null != prepareJob) {
            prepareJob.cancel();
            prepareJob = null;
        }

        // The listener is detached before stopping so the old task cannot report into the new
        // track.
        if (null != mAliveTask) {
            mAliveTask.setListener(null);
            mAliveTask.stopTask();
            mAliveTask = null;
        }

        if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mMediaPlayer.seekTo(0);
        }
    }

    /**
     * Restarts only a task that was cancelled but not finished, and only when the network is
     * connected. The task runs on a new raw Thread rather than the pool.
     */
    public void resumeDownload() {
        if (!NetworkUtil.isNetworkConnected(mContext)) {
            return;
        }

        if (mAliveTask == null) {
            return;
        }

        if (mAliveTask.isCancel() && !mAliveTask.isFinished()) {
            LogUtil.i(TAG, "begin to connect network");
            mAliveTask.resume();
            new Thread(mAliveTask).start();
        }
    }

    public void stopDownload() {
        if (mAliveTask != null && !mAliveTask.isFinished()) {
            mAliveTask.setListener(null);
            mAliveTask.stopTask();
            mAliveTask = null;
        }
    }

    /**
     * Keeps mAliveTask, unlike stopDownload, so resumeDownload can later restart the same task.
     */
    public void cancelDownload() {
        if (mAliveTask != null && !mAliveTask.isFinished()) {
            mAliveTask.cancelTask();
        }
    }

    // 音乐播放跳转条拖动
    public int seek(int destPosition) {
        LogUtil.d(TAG, " seek isPrepared = " + mIsPrepared);
        if (!mIsPrepared) {
            return position();
        }

        LogUtil.d(TAG, " seek destPosition = " + destPosition);

        // When both sizes are -1 after resetState they compare equal, so isDownloadSuccess is true
        // and no bound is applied.
        if (!isDownloadSuccess()) {
            double availablePosition = 0;
            LogUtil.d(TAG, " seek bitRate = " + mBitRate);
            if (mBitRate > 0) {
                // Playable milliseconds equal downloaded bytes divided by bytes per millisecond.
                availablePosition = mDownloadSize / mBitRate;
            }
            LogUtil.d(TAG, " seek availablePosition = " + availablePosition);
            // The target plus ten seconds must fit in the downloaded span. With mBitRate 16 and
            // 1,600,000 bytes downloaded, available is 100,000 ms: a target of 95,000 is refused
            // and 90,000 is accepted.
            if (mBitRate <= 0 || destPosition + 10 * 1000 > availablePosition) {
                return position();
            }
        }


        try {
            // Stored before seekTo, so position() reports the target even while paused.
            mCurrentPosition = destPosition;
            if (null != mMediaPlayer) {
                Log.i(TAG, "seek MediaPlayer seekTo:" + destPosition);
                mMediaPlayer.seekTo(destPosition);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return mCurrentPosition;
    }

    public void setAutoResumeDownload(int downloadType) {
        isResumeDownloadType = downloadType;
    }

    /**
     * True only if the saved file exists and its length equals fileSize exactly; the path is the
     * save path plus the generated name with mFileExt.
     */
    private boolean checkFileExist(Music data, int fileSize) {
        String filePath = String.valueOf(Configuration.getInstance(mContext).getSavePath())
                + MusicHelper.generateFileName(null, data.mArtist, data.mAlbumTitle, data.mTitle,
                data.bitrate, mFileExt);
        File file = new File(filePath);
        return file.exists() && file.length() == fileSize;
    }

    private boolean checkCacheExist(Music data, int fileSize) {
        String cacheFilePath = String.valueOf(Configuration.getInstance(mContext).getCachePath())
                + MD5Util.encode(MusicHelper.generateFileName(null, data.mArtist, data.mAlbumTitle, data.mTitle,
                data.bitrate, null)) + TAG_SUFFIX;
        File cacheFile = new File(cacheFilePath);

        // Returns false when the Music has no MusicFile attached, even if the cache file exists.
        if (null != data.mMusicFile) {
            return cacheFile.exists() &&  cacheFile.length() == fileSize;
        }
        return false;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
    }

    /**
     * Creates a new scanner for each call, with this instance as its listener.
     */
    private void scannerMedia(String filePath, String fileType) {
        LogUtil.d(TAG, "+++scannerMedia,filePath == " + filePath + ",fileType" + fileType);
        MediaScanner ms = new MediaScanner(mContext);
        ms.setMediaScannerListener(this);
        ms.scanFile(filePath, fileType);
    }

    /**
     * Listeners are plain fields read when events fire. Several are called from the pool thread or
     * a player callback, so replacing one during a preparation affects that preparation.
     */
    public void setOnPreparedListener(OnPreparedListener preparedListener) {
        mPreparedListener = preparedListener;
    }

    public void setOnCompletionListener(OnCompletionListener completionListener) {
        mCompletionListener = completionListener;
    }

    protected OnCompletionListener getOnCompletionListener() {
        return mCompletionListener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener bufferingUpdateListener) {
        mBufferingUpdateListener = bufferingUpdateListener;
    }

    public void setOnSaveListener(OnSavedListener savedListener) {
        mOnSavedListener = savedListener;
    }

    public void setOnBlockListener(OnBlockListener blockListener) {
        mOnBlockListener = blockListener;
    }

    public void setOnMusicListener(OnMusicListener musicListener) {
        mOnMusicListener = musicListener;
    }

    public void setOnDownloadErrorListener(OnDownloadErrorListener downloadErrorListener) {
        mDownloadErrorListener = downloadErrorListener;
    }

    public void setOnErrorListener(OnErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener seekCompleteListener) {
        mSeekCompleteListener = seekCompleteListener;
    }

    public void setOnShowLinkListener(OnShowLinkListener showLinkListener) {
        mShowLinkListener = showLinkListener;
    }

    private void notifyBufferUpdate(int persent) {
        if (mBufferingUpdateListener != null) {
            mBufferingUpdateListener.onBufferingUpdate(persent);
        }
    }

    /**
     * Ends the pending preparation by setting mIsPrepared true, which re-enables the controls and
     * the next prepare. It returns the listener's answer, or false when no listener is set.
     */
    private boolean notifyError(int error) {
        LogUtil.i(TAG, "notify error:" + error);
        mIsPrepared = true;
        return mErrorListener != null && mErrorListener.onError(error);
    }

    /**
     * Leaves mIsPrepared unchanged, so reporting a rejected prepare does not release the
     * preparation still pending.
     */
    private boolean notifyOtherError(int error) {
        LogUtil.i(TAG, "notify error:" + error);
        return mErrorListener != null && mErrorListener.onError(error);
    }

    private boolean isDownloadSuccess() {
        LogUtil.e(
                TAG,
                Thread.currentThread().getName() + ", MediaPlayer DownloadSize=" + mDownloadSize + " , FileSize="
                        + mFileSize);
        // Exact equality is required, so a partial download fails this check while two unknown
        // sizes of -1 pass it.
        return mDownloadSize == mFileSize;
    }

    //设置播放器的各个字段
    static void setPlayerState(CarStreamPlayer player, int playerState) {
        player.mPlayerState = playerState;
    }

    /**
     * These package-level setters take the target player explicitly and write its field with no
     * locking. prepare, clearCache, the Job and the listener use them on this instance.
     */
    static void setBitrate(CarStreamPlayer player, String bitrate) {
        player.mBitrate = bitrate;
    }

    static void setMusicId(CarStreamPlayer player, long musicId) {
        player.mMusicId = musicId;
    }

    static void setCurrentPosition(CarStreamPlayer player, int currentPosition) {
        player.mCurrentPosition = currentPosition;
    }

    static void setBlockPosition(CarStreamPlayer player, int blockPosition) {
        player.mBlockPosition = blockPosition;
    }

    static void setPreviousDownloadSize(CarStreamPlayer player, long size) {
        player.mPreviousDownloadSize = size;
    }

    static void setFileSize(CarStreamPlayer player, long fileSize) {
        player.mFileSize = fileSize;
    }

    static void setDownloadSize(CarStreamPlayer player, long downloadSize) {
        player.mDownloadSize = downloadSize;
    }

    static void setBitRate(CarStreamPlayer player, double bitRate) {
        player.mBitRate = bitRate;
    }

    static void setStartDownload(CarStreamPlayer player, boolean startDownload) {
        player.mIsStartDownload = startDownload;
    }

    static void setMusicFile(CarStreamPlayer player, MusicFile musicFile) {
        player.musicFile = musicFile;
    }

    static void setPreloadSize(CarStreamPlayer player, int preloadSize) {
        player.mPreloadSize = preloadSize;
    }

    static void setFileExt(CarStreamPlayer player, String fileExt) {
        player.mFileExt = fileExt;
    }

    static void setFileName(CarStreamPlayer player, String fileName) {
        player.mFileName = fileName;
    }

    static void setFileExist(CarStreamPlayer player, boolean isFileExist) {
        player.mIsFileExist = isFileExist;
    }

    // 歌曲保存监听器
    public interface OnSavedListener {
        /**
         * Result codes passed as the first argument of onSave.
         */
        int SAVE_STATUS_SUCCESS = 0;
        int SAVE_STATUS_ERROR_INSUFFICIENT_STORAGE = -1;
        int SAVE_STATUS_ERROR_FAIL = -2;

        void onSave(int result, String fileName);
    }

    public interface OnMusicListener {
        void onGetMusic(Music music);
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnBlockListener {
        void onBlocked();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(int present);

        void onBufferingEnd();
    }

    // 歌曲网络缓存失败监听器
    public interface OnDownloadErrorListener {
        void onDownloadError(Throwable error);
    }

    /**
     * The boolean returned here becomes the return value of notifyError. On a player error, that
     * value is also what the player callback returns.
     */
    public interface OnErrorListener {
        boolean onError(int error);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(AudioPlayer mp);
    }

    public interface OnShowLinkListener {
        void onIsShowLink(boolean isShowLink);

        void onGetShowLink(String showLink);
    }

    /**
     * Only onError, onPrepared and onSeekComplete check the token; onInfo and onCompletion act
     * regardless.
     */
    private class OnMediaBaseListener implements MediaPlayer.OnPreparedListener, AudioPlayer.OnCompletionListener,
            AudioPlayer.OnErrorListener, AudioPlayer.OnInfoListener, AudioPlayer.OnSeekCompleteListener {

        /**
         * Null until the first preparePlayer call, so isCancel is false before that.
         */
        private CancelToken cancel;

        private void setCancel(CancelToken cancel) {
            this.cancel = cancel;
        }

        private boolean isCancel() {
            return null != cancel && cancel.isCancel();
        }

        @Override
        public boolean onInfo(AudioPlayer mp, int what, int extra) {
            LogUtil.e(TAG, Thread.currentThread().getName() + ", MediaPlayer Info(" + what + " , " + extra + ")");

            return false;
        }

        /**
         * Reports the player's what code as the error and, through notifyError, ends the pending
         * preparation. It returns true without reporting when cancelled or when the player has
         * been released.
         */
        @Override
        public boolean onError(AudioPlayer mp, int what, int extra) {
            LogUtil.e(TAG, Thread.currentThread().getName() + ", MediaPlayer Error(" + what + " , " + extra + ")");
            if (isCancel()) {
                return true;
            }

            if (null != mMediaPlayer) {
                setPlayerState(CarStreamPlayer.this, PLAYER_STATE_EEOR);
                return notifyError(what);
            }

            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", onPrepared");
            if (isCancel()) {
                return;
            }

            if (null != mp) {
                mDuration = mp.getDuration();
                LogUtil.i(TAG, Thread.currentThread().getName() + ", duration = " + mDuration);
                if (mDuration > 0) {
                    // Long division happens before widening to double. For example, 4,000,000
                    // bytes over 240,000 ms gives 16, not 16.67, and a file size still at -1 gives
                    // 0.
                    mBitRate = mFileSize / mDuration;
                    LogUtil.i(TAG, Thread.currentThread().getName() + ", mBitRate = " + mBitRate);
                }
                mIsPrepared = true;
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

            setPlayerState(CarStreamPlayer.this, PLAYER_STATE_COMPLETE);
            setBitrate(CarStreamPlayer.this, DEFAULT_LISTEN_BITRATE);
            setMusicId(CarStreamPlayer.this, 0);
            if (mCompletionListener != null) {
                mCompletionListener.onCompletion();
            }
        }

        @Override
        public void onSeekComplete(AudioPlayer mp) {
            LogUtil.i(TAG, "MediaPlayer onSeekComplete...");
            if (isCancel()) {
                return;
            }

            if (mSeekCompleteListener != null) {
                mSeekCompleteListener.onSeekComplete(mp);
            }
        }

    }

    /**
     * True when prepare was called with the lossless bitrate string.
     */
    private boolean mIsHD;

    /**
     * Elapsed-realtime milliseconds at the start of the Job or preparePlayer, and 0 when neither
     * is running. The field is package-visible and not volatile.
     */
    long lastRunnableTime = 0;

    /**
     * Ten seconds in milliseconds, the same unit as lastRunnableTime.
     */
    final int RUNNABLE_TIME_OUT = 10 * 1000;
}
