/*
 * Loads a track's full item info by id from itemInfoUrl as a Music, through a lazily created
 * shared instance. The instance's constructor looks up the MusicManager from OnlineManagerEngine.
 * getLosslessMusic fetches on the calling thread. getLosslessMusicSync queues the same fetch on
 * DataRequestThreadPool and hands the Music to a LosslessListener in onPostRun().
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.Music;
import com.ixderex.utils.LogUtil;

import java.util.HashMap;

@Keep
public class LosslessManager {

    private static final long VALID_TIME = 1000 * 60;

    private static volatile LosslessManager instance;

    protected static LosslessManager getInstance(Context context) {

        if (null != instance) {
            return instance;
        }

        synchronized (LosslessManager.class) {
            if (null == instance) {
                instance = new LosslessManager(context);
            }
        }
        // Only reached when the first check found no instance, so this log marks the locked path.
        LogUtil.d("LosslessManager", "getInstance");
        return instance;
    }

    private MusicManager mMusicManager;

    private LosslessManager(Context context) {
        mMusicManager = OnlineManagerEngine.getInstance(context).getMusicManager(context);
    }


    /**
     * Returns at once. The Job's Music starts empty and is replaced in run() before onPostRun()
     * passes it to the listener.
     */
    public void getLosslessMusicSync(final Context context, final long musicId,
                                     final LosslessListener listener) {

        if (!isValid(context)) {
            return;
        }
        DataRequestThreadPool.submit(new Job() {

            Music music = new Music();

            @Override
            protected void run() {
                music = getLosslessMusic(context, musicId);
            }

            @Override
            public void onPostRun() {
                if (listener != null) {
                    listener.onGetLosslessMusic(music);
                }
            }
        });
    }


    public Music getLosslessMusic(final Context context, final long musicId) {
        return getLosslessMusicImp(context, musicId);
    }


    /**
     * Ids of 0 or below return a Music with ERROR_INVALID_PARAMETER and no request. Otherwise mId
     * is set first, so the object handed to acquire already carries the id.
     */
    private Music getLosslessMusicImp(Context context, long musicId) {
        Music music = new Music();
        if (musicId <= 0) {
            music.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return music;
        }

        music.mId = String.valueOf(musicId);

        HashMap<String, String> paras = new HashMap<>();
        paras.put("itemid", String.valueOf(musicId));
        paras.put("liteversion", "N");

        music = new DataAcquirer<Music>().acquire(
                context, ApiUrls.getInstance().itemInfoUrl, paras, music,
                0L, 3);

        return music;
    }


    private boolean isValid(final Context context) {
        return true;
    }


    public interface LosslessListener {
        void onGetLosslessMusic(Music music);
    }
}
