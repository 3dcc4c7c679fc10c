/*
 * Fetches the first page of two fixed server categories, fresh and hot music, as MusicLists
 * through a lazily created shared instance. The two Sync methods differ only in the category id
 * they send to categoryItemUrl. Page length comes from MusicHelper.getPageSize(pageType) and
 * caching from DataAcquirer.getCacheTime(useCache). Each Async method runs its Sync counterpart in
 * a Job on DataRequestThreadPool and passes the result to the listener in onPostRun().
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.MusicList;

import java.util.HashMap;

@Keep
public class FreshMusicManager {
    private static volatile FreshMusicManager instance;

    protected FreshMusicManager(Context context) {
    }

    /**
     * Double-checked creation on the volatile field; the constructor ignores the context.
     */
    protected static FreshMusicManager getInstance(Context context) {

        if (null == instance) {
            synchronized (FreshMusicManager.class) {
                if (null == instance) {
                    instance = new FreshMusicManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Category ids sent as "categoryid". The offset is always 0, so only the first page is ever
     * fetched.
     */
    private static final String CODE_FRESH = "261";
    private static final String CODE_HOT = "262";

    public void getFreshMusicListAsync(final Context context, final int pageType, final boolean useCache,
                                       final FreshMusicListener listener) {

        DataRequestThreadPool.submit(new Job() {
            MusicList musicList;

            @Override
            protected void run() {
                musicList = getFreshMusicListSync(context, pageType, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetFreshMusic(musicList);
                }

            }
        });
    }


    /**
     * acquire receives the empty MusicList to fill, and its return value replaces it.
     */
    public MusicList getFreshMusicListSync(final Context context, final int pageType, final boolean useCache) {
        MusicList musicList = new MusicList();
        HashMap<String, String> propertyDic = new HashMap<>();
        propertyDic.put("categoryid", CODE_FRESH);
        propertyDic.put("offset", String.valueOf(0));
        propertyDic.put("length", String.valueOf(MusicHelper.getPageSize(pageType)));

        musicList = new DataAcquirer<MusicList>().acquire(
                context, ApiUrls.getInstance().categoryItemUrl, propertyDic,
                musicList, DataAcquirer.getCacheTime(useCache));
        return musicList;

    }

    public void getHotMusicAsync(final Context context, final int pageType, final boolean useCache,
                                 final FreshMusicListener listener) {
        DataRequestThreadPool.submit(new Job() {
            MusicList musicList;

            @Override
            protected void run() {
                musicList = getHotMusicSync(context, pageType, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetHotMusic(musicList);
                }
            }
        });
    }

    public MusicList getHotMusicSync(final Context context, final int pageType, final boolean useCache) {
        MusicList musicList = new MusicList();
        HashMap<String, String> propertyDic = new HashMap<>();
        propertyDic.put("categoryid", CODE_HOT);
        propertyDic.put("offset", String.valueOf(0));
        propertyDic.put("length", String.valueOf(MusicHelper.getPageSize(pageType)));

        musicList = new DataAcquirer<MusicList>().acquire(
                context, ApiUrls.getInstance().categoryItemUrl, propertyDic,
                musicList, DataAcquirer.getCacheTime(useCache));
        return musicList;

    }

    /**
     * Each callback receives the result of its own request only.
     */
    @Keep
    public interface FreshMusicListener {
        void onGetFreshMusic(MusicList musicList);

        void onGetHotMusic(MusicList musicList);
    }


}
