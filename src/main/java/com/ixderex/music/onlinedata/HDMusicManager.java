/*
 * Provides a lazily created shared HDMusicManager that keeps the Context from its first
 * getInstance call, and declares HDMusicListener for HD MusicList results.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.model.MusicList;

@Keep
public class HDMusicManager {
    private static volatile HDMusicManager instance;
    private Context mContext;

    private HDMusicManager() {
    }

    private HDMusicManager(final Context context) {
        mContext = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    protected static HDMusicManager getInstance(final Context context) {
        if (null != instance) {
            return instance;
        }

        synchronized (HDMusicManager.class) {
            if (null == instance) {
                instance = new HDMusicManager(context);
            }
        }

        return instance;
    }

    @Keep
    public interface HDMusicListener {
        void onGetHDMusic(MusicList musicList);
    }
}
