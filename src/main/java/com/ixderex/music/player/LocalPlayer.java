package com.ixderex.music.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.Keep;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.cache.CacheManager;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.StreamPlayerThreadPool;
import com.ixderex.music.model.User;
import com.ixderex.utils.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;

@Keep
public class LocalPlayer {
    private static final String TAG = "LocalPlayer";

    private MediaPlayer mMediaPlayer;
    private Context mContext;
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    /**
     * mIsInitialized becomes true only in the prepared callback; mHasError is set by the error
     * listener and cleared only by reset, which every load begins with.
     */
    private boolean mIsInitialized = false;
    private boolean mHasError = false;

    /**
     * Only position() reads the status, reporting 0 while STOPPED; NOT_STARTED, PLAYING and PAUSED
     * are treated alike there.
     */
    private final static int NOT_STARTED = 0;
    private final static int STOPPED = 1;
    private final static int PLAYING = 2;
    private final static int PAUSED = 3;

    private int mStatus = NOT_STARTED;
    /**
     * Retry counter shared by the IOException retries in the cache callbacks; set back to 0 when
     * each retry chain ends.
     */
    private int resetPreparePlayer = 0;

    /**
     * Only the latest load job is kept, so a new request cancels the one before it.
     */
    private Job mPrepareJob;

    public LocalPlayer(Context context) {
        this.mMediaPlayer = new MediaPlayer();
        this.mContext = context;
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback and needs the WAKE_LOCK
        // permission; the error listener repeats this call on every replacement player.
        mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setDataSourceAsync(final String path) {

        // The old job is cancelled so its isCancel checks stop it from loading over the new
        // source.
        if (null != mPrepareJob) {
            mPrepareJob.cancel();
            mPrepareJob = null;
        }

        mPrepareJob = new Job() {
            @Override
            protected void run() {
                if (this.isCancel()) {
                    return;
                }
                setDataSource(this, path);
            }
        };

        StreamPlayerThreadPool.submits(mPrepareJob);
    }

    private void setDataSource(final Job job, final String path) {
        LogUtil.d(TAG, "+++setDataSourceAsync,path:" + path);
        try {
            // Listeners are attached on every load because the error listener may have swapped in
            // a fresh MediaPlayer that has none.
            reset();
            mMediaPlayer.setOnPreparedListener(mPreparedlistener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // 如果任务已经被取消，直接终止任务
            if (job.isCancel()) {
                return;
            }

            if (path.startsWith("content://")) {
                mMediaPlayer.setDataSource(mContext, Uri.parse(path));
                mMediaPlayer.prepareAsync();
            } else {
                // 其余路径通过缓存管理器获取文件
                CacheManager.getInstance().getFile(path, new CacheManager.GetFileCallback() {

                    @Override
                    public void onStart(final FileInputStream fis, final long length) {
                    }

                    @Override
                    public void onComplete(final FileInputStream fis, final long length) {

                        // 如果任务已经被取消，直接终止任务
                        if (job.isCancel()) {
                            return;
                        }
                        User user = SDKEngine.getInstance().getUser() ;
                        // Only a VIP user gets the file descriptor; anyone else, or no user, gets
                        // error extra NOT_VIP_USER.
                        if (null != user && user.isVip()) {
                            try {
                                // Reads length bytes from offset 0 of the stream's descriptor.
                                mMediaPlayer.setDataSource(fis.getFD(), 0, length);
                                mMediaPlayer.prepareAsync();
                            } catch (IOException e) {
                                // Retries while the counter is 0 to 3, so a persistent failure
                                // gives five attempts: 0→1, 1→2, 2→3, 3→4, then 4 reports
                                // IO_EXCEPTION. The return after recursion skips this frame's
                                // reset because the innermost call has already reset the counter.
                                if (resetPreparePlayer <= 3) {
                                    resetPreparePlayer++;
                                    onComplete(fis, length);
                                    return;
                                } else {
                                    mIsInitialized = false;
                                    // Calls the internal error listener directly, which releases
                                    // and replaces the player before notifying the outer listener.
                                    mErrorListener.onError(mMediaPlayer,
                                            CacheStatus.WHAT, CacheStatus.IO_EXCEPTION);
                                }
                            }
                            resetPreparePlayer = 0;
                        } else {
                            mIsInitialized = false;
                            mErrorListener.onError(mMediaPlayer,
                                    CacheStatus.WHAT, CacheStatus.NOT_VIP_USER);
                        }
                    }

                    @Override
                    public void notEncode(final String path) {
                        // 如果任务已经被取消，直接终止任务
                        if (job.isCancel()) {
                            return;
                        }

                        try {
                            // Plays the path given by the callback directly, with no file
                            // descriptor and no VIP check.
                            mMediaPlayer.setDataSource(path);
                            mMediaPlayer.prepareAsync();

                        } catch (IOException e) {
                            // Same five-attempt limit as onComplete; here each frame resets the
                            // counter again after the recursive call returns.
                            if (resetPreparePlayer <= 3) {
                                resetPreparePlayer++;
                                notEncode(path);
                            } else {
                                mIsInitialized = false;
                                mErrorListener.onError(mMediaPlayer,
                                        CacheStatus.WHAT, CacheStatus.IO_EXCEPTION);
                            }
                        }
                        resetPreparePlayer = 0;
                    }

                    @Override
                    public void onError(final int code, final String error) {
                        // 如果任务已经被取消，直接终止任务
                        if (job.isCancel()) {
                            return;
                        }
                        mIsInitialized = false;
                        // Passes CacheManager's own code as extra.
                        mErrorListener.onError(mMediaPlayer, CacheStatus.WHAT, code);
                    }
                });
            }
        } catch (IOException ex) {
            mIsInitialized = false;
            mErrorListener.onError(mMediaPlayer, CacheStatus.WHAT, CacheStatus.IO_EXCEPTION);
            return;
        } catch (IllegalArgumentException ex) {
            mIsInitialized = false;
            return;
        }
    }

    MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(final MediaPlayer mp) {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion();
            }
        }
    };

    MediaPlayer.OnPreparedListener mPreparedlistener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mp) {
            // duration() depends on this flag, which is set nowhere else.
            mIsInitialized = true;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared();
            }
        }
    };

    MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (null != mOnBufferingUpdateListener) {
                mOnBufferingUpdateListener.onBufferingUpdate(percent) ;
            }
        }
    };

    MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            // Every error releases the player and installs a new one with the wake mode restored.
            // Cache errors arrive with what = CacheStatus.WHAT and take
            // the default branch.
            mHasError = true;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    mIsInitialized = false;
                    mMediaPlayer.release();
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
                    break;
                default:
                    mIsInitialized = false;
                    mMediaPlayer.release();
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
                    break;
            }
            // True when no outer listener is set or it returns true, which tells MediaPlayer not
            // to call the completion listener; for the direct calls in setDataSource the result is
            // ignored.
            return mOnErrorListener == null || mOnErrorListener.onError(what, extra);
        }
    };

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void reset() {
        mIsInitialized = false;
        mHasError = false;
        mMediaPlayer.reset();
    }

    public void start() {
        mMediaPlayer.start();
        mStatus = PLAYING;
    }

    public void pause() {
        mMediaPlayer.pause();
        mStatus = PAUSED;
    }

    public void resume() {
        mMediaPlayer.start();
        mStatus = PLAYING;
    }

    public void stop() {
        try {
            // Exceptions from isPlaying or stop are ignored, so mStatus still becomes STOPPED and
            // release() carries on.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
        }
        mStatus = STOPPED;
    }

    public void release() {
        stop();
        mMediaPlayer.release();
        mIsInitialized = false;
    }

    public void prepare() {
        if (null != this.mMediaPlayer) {
            try {
                this.mMediaPlayer.prepare();
            } catch (IOException e) {
                // The IOException is rethrown unchecked through sneakyThrow, so callers receive it
                // without a throws clause.
                throw LocalPlayer.<RuntimeException>sneakyThrow(e);
            }
        }
    }

    public void prepareAsync() {
        if (null != this.mMediaPlayer) {
            this.mMediaPlayer.prepareAsync();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * -1 after an error or before preparation completes, e.g. right after setDataSourceAsync.
     */
    public int duration() {
        if (mHasError) {
            return -1;
        }
        if (isInitialized()) {
            return mMediaPlayer.getDuration();
        }
        return -1;
    }

    public int position() {
        if (mHasError) {
            return -1;
        }
        // After stop the position is reported as 0 instead of being read from the player.
        if (mStatus == STOPPED) {
            return 0;
        }
        return mMediaPlayer.getCurrentPosition();
    }

    public int seek(final int whereto) {
        if (mHasError) {
            return -1;
        }
        // Playback starts after every seek, so seeking while paused resumes; the requested
        // position is returned, not the player's.
        mMediaPlayer.seekTo(whereto);
        start();
        return whereto;
    }

    public void setVolume(final float leftVolume, final float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @SuppressLint("NewApi")
    public void setSessionId(final int sessionId) {
        if (null != mMediaPlayer) {
            // Audio session IDs exist from API 9 (Gingerbread); below that the call is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                mMediaPlayer.setAudioSessionId(sessionId);
            }
        } else {
            LogUtil.d(TAG, "the mMediaPlayer is null ,can't set sessionid");
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int getSessionId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return mMediaPlayer.getAudioSessionId();
        } else {
            // Older platforms have no session ID, so 0 is returned.
            return 0;
        }
    }

    /**
     * 抛出受检异常而无需在方法签名中声明
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    /**
     * what is MediaPlayer's code or CacheStatus.WHAT; for MediaPlayer's own errors the return
     * value is passed back to it.
     */
    public interface OnErrorListener {
        boolean onError(int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(int percent);
    }
}
