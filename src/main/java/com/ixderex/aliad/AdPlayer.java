package com.ixderex.aliad;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.Keep;

import com.ixderex.utils.LogUtil;

import java.io.IOException;

/**
 * Plays one cached ad audio file. There is one player at a time; release() frees it and the next
 * getInstance builds a new one. The completion listener is also told when the file can't be
 * played, so the caller goes on as after the ad.
 */
@Keep
public class AdPlayer {
    private static final String TAG = AdPlayer.class.getSimpleName();

    private static AdPlayer mInstance;

    private MediaPlayer mMediaPlayer;
    private OnAdCompletionListener mCompletionListener;
    private OnAdPreparedListener mPreparedListener;

    public static synchronized AdPlayer getInstance(OnAdCompletionListener listener) {
        if (null == mInstance) {
            mInstance = new AdPlayer();
        }
        mInstance.mCompletionListener = listener;
        return mInstance;
    }

    private AdPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                if (null != mPreparedListener) {
                    mPreparedListener.onPrepared();
                }
            }
        });
        // No error listener is set, so MediaPlayer reports an error through onCompletion too.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyCompletion();
            }
        });
    }

    public void setOnAdPreparedListener(OnAdPreparedListener listener) {
        mPreparedListener = listener;
    }

    public void preparePlay(String path) {
        LogUtil.d(TAG, "preparePlay " + path);
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            LogUtil.e(TAG, "preparePlay " + e.getMessage());
            notifyCompletion();
        }
    }

    private void notifyCompletion() {
        if (null != mCompletionListener) {
            mCompletionListener.onCompletion();
        }
    }

    /**
     * In milliseconds.
     */
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    /**
     * In milliseconds.
     */
    public int position() {
        return mMediaPlayer.getCurrentPosition();
    }

    public void release() {
        mMediaPlayer.release();
        synchronized (AdPlayer.class) {
            if (this == mInstance) {
                mInstance = null;
            }
        }
    }

    @Keep
    public interface OnAdCompletionListener {
        void onCompletion();
    }

    @Keep
    public interface OnAdPreparedListener {
        void onPrepared();
    }
}
