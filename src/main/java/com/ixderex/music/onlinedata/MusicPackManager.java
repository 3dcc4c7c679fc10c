/*
 * Fetches pages of song-pack categories, pack menus, packs, sub-packs and their songs, plus a
 * per-song stream or download link. Each synchronous method checks its input, turns the page
 * number into offset and length, fills a parameter map and calls DataAcquirer. The caller's
 * isCacheItem flag picks the cache time. Each asynchronous method runs its synchronous twin in a
 * Job on DataRequestThreadPool and passes the result to its own listener type. The only shared
 * state is the lazily created singleton.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.MusicFile;
import com.ixderex.music.model.MusicPackGroupList;
import com.ixderex.music.model.MusicPackMenu;
import com.ixderex.music.model.MusicPackMenuList;
import com.ixderex.music.model.MusicPacks;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

/**
 * Obtained through OnlineManagerEngine.getMusicPackManager, since getInstance is protected.
 */
@Keep
public class MusicPackManager {

    /**
     * Volatile so the unlocked read in getInstance sees a fully constructed instance.
     */
    private static volatile MusicPackManager mInstance;

    /**
     * Double-checked locking that creates one instance on first use.
     */
    protected static MusicPackManager getInstance() {
        if (null != mInstance) {
            return mInstance;
        }
        synchronized (MusicPackManager.class) {
            if (null == mInstance) {
                mInstance = new MusicPackManager();
            }
        }
        return mInstance;
    }

    private MusicPackManager() {

    }

    @Keep
    public interface OnGetMusicPackGroupListener {
        /**
         * Receives the group page. On invalid input it holds ERROR_INVALID_PARAMETER and
         * "parameter is null".
         */
        void onResult(MusicPackGroupList musicPackGroupList);
    }

    public MusicPackGroupList getMusicPackGroupSync(Context context, @NonNull String categoryType,
                                                      int page, int pageSizeType, boolean isCacheItem) {
        MusicPackGroupList musicPackGroupList = new MusicPackGroupList();
        if (TextUtil.isEmpty(categoryType) || page <= 0) {
            musicPackGroupList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            musicPackGroupList.setErrorDescription("parameter is null");
            return musicPackGroupList;
        }
        int length = MusicHelper.getPageSize(pageSizeType);
        // Pages are 1-based. Example: if getPageSize returns 20, page 3 gives offset 40 and length
        // 20.
        int offset = (page - 1) * length;

        HashMap<String, String> params = new HashMap<>();
        // This endpoint always sends the value as categorytype, unlike the other list methods,
        // which branch on numeric ids.
        params.put("categorytype", String.valueOf(categoryType));
        params.put("offset", String.valueOf(offset));
        params.put("length", String.valueOf(length));

        // The prefilled model is the acquire target, and the returned object replaces it.
        musicPackGroupList = new DataAcquirer<MusicPackGroupList>()
                .acquire(context, ApiUrls.getInstance().categoryGroupUrl, params, musicPackGroupList,
                        DataAcquirer.getCacheTime(isCacheItem));
        return musicPackGroupList;
    }

    /**
     * 获取歌单分组列表
     */
    public void getMusicPackGroupAsync(final Context context, @NonNull final String categoryType,
                                 final int page, final int pageSizeType, final boolean isCacheItem,
                                 final OnGetMusicPackGroupListener listener) {
        // run fetches on the pool and keeps the list in the job. onPostRun hands it to the
        // listener when one was given.
        DataRequestThreadPool.submit(new Job() {
            MusicPackGroupList musicPackGroupList;

            @Override
            protected void run() {
                musicPackGroupList = getMusicPackGroupSync(context, categoryType,
                        page, pageSizeType, isCacheItem);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onResult(musicPackGroupList);
                }
            }
        });
    }

    @Keep
    public interface OnGetMusicPackMenuListener {
        /**
         * Receives the pack menu page from getMusicPackMenuAsync.
         */
        void onResult(MusicPackMenuList musicPackGroupList);
    }

    /**
     * categoryType may be either a numeric id or a code. Paging and validation match
     * getMusicPackGroupSync.
     */
    public MusicPackMenuList getMusicPackMenuSync(Context context, @NonNull String categoryType,
                                                    int page, int pageSizeType, boolean isCacheItem) {
        MusicPackMenuList musicPackMenuList = new MusicPackMenuList();
        if (TextUtil.isEmpty(categoryType) || page <= 0) {
            musicPackMenuList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            musicPackMenuList.setErrorDescription("parameter is null");
            return musicPackMenuList;
        }
        int length = MusicHelper.getPageSize(pageSizeType);
        int offset = (page - 1) * length;

        HashMap<String, String> params = new HashMap<>();
        // A numeric value is sent as categoryid and anything else as categorycode. Example: "12"
        // becomes categoryid=12, "hot" becomes categorycode=hot.
        if (TextUtil.isNumeric(categoryType)) {
            params.put("categoryid", String.valueOf(categoryType));
        } else {
            params.put("categorycode", String.valueOf(categoryType));
        }
        params.put("offset", String.valueOf(offset));
        params.put("length", String.valueOf(length));

        // Uses categoryMenuAltUrl, the only difference from getMusicPacksSync besides the
        // parameter name.
        musicPackMenuList = new DataAcquirer<MusicPackMenuList>()
                .acquire(context, ApiUrls.getInstance().categoryMenuAltUrl, params, musicPackMenuList,
                        DataAcquirer.getCacheTime(isCacheItem));
        return musicPackMenuList;
    }

    /**
     * 获取歌单列表
     */
    public void getMusicPackMenuAsync(final Context context, @NonNull final String categoryId,
                                final int page, final int pageSizeType, final boolean isCacheItem,
                                final OnGetMusicPackMenuListener listener) {
        // The categoryId argument is forwarded as getMusicPackMenuSync's categoryType, so it gets
        // the same numeric-or-code branch.
        DataRequestThreadPool.submit(new Job() {
            MusicPackMenuList musicPackMenuList;

            @Override
            protected void run() {
                musicPackMenuList = getMusicPackMenuSync(context,
                        categoryId, page, pageSizeType, isCacheItem);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onResult(musicPackMenuList);
                }
            }
        });
    }

    @Keep
    public interface OnGetMusicPacksListener {
        /**
         * Receives the pack list from getMusicPacksAsync.
         */
        void onResult(MusicPackMenuList musicPackMenuList);
    }

    /**
     * 获取歌单包列表
     */
    public MusicPackMenuList getMusicPacksSync(Context context, @NonNull String categoryId,
                                                 int page, int pageSizeType, boolean isCacheItem) {
        MusicPackMenuList musicPackMenuList = new MusicPackMenuList();
        if (TextUtil.isEmpty(categoryId) || page <= 0) {
            musicPackMenuList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            musicPackMenuList.setErrorDescription("parameter is null");
            return musicPackMenuList;
        }
        int length = MusicHelper.getPageSize(pageSizeType);
        int offset = (page - 1) * length;

        HashMap<String, String> params = new HashMap<>();
        // The parameter name depends on whether categoryId is numeric.
        if (TextUtil.isNumeric(categoryId)) {
            params.put("categoryid", String.valueOf(categoryId));
        } else {
            params.put("categorycode", String.valueOf(categoryId));
        }
        params.put("offset", String.valueOf(offset));
        params.put("length", String.valueOf(length));

        // The result type is MusicPackMenuList, the same model the menu endpoint fills.
        musicPackMenuList = new DataAcquirer<MusicPackMenuList>()
                .acquire(context, ApiUrls.getInstance().musicpacksUrl, params, musicPackMenuList,
                        DataAcquirer.getCacheTime(isCacheItem));
        return musicPackMenuList;
    }

    /**
     * 获取歌单包列表
     */
    public void getMusicPacksAsync(final Context context, @NonNull final String categoryId,
                                final int page, final int pageSizeType, final boolean isCacheItem,
                                final OnGetMusicPacksListener listener) {
        // Runs getMusicPacksSync on the pool and reports through OnGetMusicPacksListener.
        DataRequestThreadPool.submit(new Job() {
            MusicPackMenuList musicPackMenuList;

            @Override
            protected void run() {
                musicPackMenuList = getMusicPacksSync(context,
                        categoryId, page, pageSizeType, isCacheItem);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onResult(musicPackMenuList);
                }
            }
        });
    }


    @Keep
    public interface OnGetSubMusicPacksListener {
        /**
         * Receives a single MusicPackMenu rather than a list.
         */
        void onResult(MusicPackMenu musicPackMenu);
    }

    /**
     * Same request shape as getMusicPacksSync, but the response is parsed into one MusicPackMenu
     * from subMusicpacksUrl.
     */
    public MusicPackMenu getSubMusicPacksSync(Context context, @NonNull String categoryId,
                                                int page, int pageSizeType, boolean isCacheItem) {
        MusicPackMenu musicPackMenu = new MusicPackMenu();
        if (TextUtil.isEmpty(categoryId) || page <= 0) {
            musicPackMenu.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            musicPackMenu.setErrorDescription("parameter is null");
            return musicPackMenu;
        }
        int length = MusicHelper.getPageSize(pageSizeType);
        int offset = (page - 1) * length;

        HashMap<String, String> params = new HashMap<>();
        // Numeric ids go as categoryid, other values as categorycode.
        if (TextUtil.isNumeric(categoryId)) {
            params.put("categoryid", String.valueOf(categoryId));
        } else {
            params.put("categorycode", String.valueOf(categoryId));
        }
        params.put("offset", String.valueOf(offset));
        params.put("length", String.valueOf(length));

        musicPackMenu = new DataAcquirer<MusicPackMenu>()
                .acquire(context, ApiUrls.getInstance().subMusicpacksUrl, params, musicPackMenu,
                        DataAcquirer.getCacheTime(isCacheItem));
        return musicPackMenu;
    }

    /**
     * 获取子歌单列表
     */
    public void getSubMusicPacksAsync(final Context context, @NonNull final String categoryId,
                                final int page, final int pageSizeType, final boolean isCacheItem,
                                final OnGetSubMusicPacksListener listener) {
        // Runs getSubMusicPacksSync on the pool and hands its MusicPackMenu to the listener.
        DataRequestThreadPool.submit(new Job() {
            MusicPackMenu musicPackMenu;

            @Override
            protected void run() {
                musicPackMenu = getSubMusicPacksSync(context,
                        categoryId, page, pageSizeType, isCacheItem);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onResult(musicPackMenu);
                }
            }
        });
    }

    @Keep
    public interface OnGetSubMusicPackItemsListener {
        /**
         * Receives the songs of a sub-pack page.
         */
        void onResult(MusicPacks musicPacks);
    }

    /**
     * The only paged request here that also sends the current member id, taken from SDKEngine.
     */
    public MusicPacks getSubMusicPackItemsSync(Context context, @NonNull String categoryId,
                                                 int page, int pageSizeType, boolean isCacheItem) {
        MusicPacks musicPacks = new MusicPacks();
        if (TextUtil.isEmpty(categoryId) || page <= 0) {
            musicPacks.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            musicPacks.setErrorDescription("parameter is null");
            return musicPacks;
        }
        int length = MusicHelper.getPageSize(pageSizeType);
        int offset = (page - 1) * length;

        HashMap<String, String> params = new HashMap<>();
        if (TextUtil.isNumeric(categoryId)) {
            params.put("categoryid", String.valueOf(categoryId));
        } else {
            params.put("categorycode", String.valueOf(categoryId));
        }
        // The member id is read at call time, so the result depends on who is logged in when the
        // job runs.
        params.put("memberid", SDKEngine.getInstance().getMemberId());
        params.put("offset", String.valueOf(offset));
        params.put("length", String.valueOf(length));

        musicPacks = new DataAcquirer<MusicPacks>()
                .acquire(context, ApiUrls.getInstance().subMusicpackItemsUrl, params, musicPacks,
                        DataAcquirer.getCacheTime(isCacheItem));
        return musicPacks;
    }

    /**
     * 获取子歌单的歌曲列表
     */
    public void getSubMusicPackItemsAsync(final Context context, @NonNull final String categoryId,
                                final int page, final int pageSizeType, final boolean isCacheItem,
                                final OnGetSubMusicPackItemsListener listener) {
        // Runs getSubMusicPackItemsSync on the pool and delivers the MusicPacks to the listener.
        DataRequestThreadPool.submit(new Job() {
            MusicPacks musicPacks;

            @Override
            protected void run() {
                musicPacks = getSubMusicPackItemsSync(context,
                        categoryId, page, pageSizeType, isCacheItem);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onResult(musicPacks);
                }
            }
        });
    }

    @Keep
    public interface OnGetSubMusicPackItemUrlListener {
        /**
         * Receives the link result. mId is always the requested song id, even on error.
         */
        void onResult(MusicFile musicFile);
    }

    /**
     * All four strings must be non-empty, or the method returns ERROR_INVALID_PARAMETER without a
     * request. mId is set first so the error result still names the song.
     */
    public MusicFile getSubMusicPackItemUrlSync(Context context, @NonNull String stationId,
                                                    @NonNull String songId, @NonNull String dlType,
                                                    @NonNull String subItemType) {
        MusicFile musicFile = new MusicFile();
        musicFile.mId = songId;
        if (TextUtil.isEmpty(stationId) || TextUtil.isEmpty(songId)
                || TextUtil.isEmpty(dlType) || TextUtil.isEmpty(subItemType)) {
            musicFile.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            musicFile.setErrorDescription("parameter is null");
            return musicFile;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("memberid", SDKEngine.getInstance().getMemberId());
        params.put("stationid", stationId);
        params.put("itemid", songId);
        params.put("dltype", dlType);
        params.put("subitemtype", subItemType);
        // The link is requested with ssl=N, like the confirm call in MusicManager.
        params.put("ssl", "N");

        // A cache time of 0 is passed, unlike the list methods, which use getCacheTime.
        musicFile = new DataAcquirer<MusicFile>()
                .acquire(context, ApiUrls.getInstance().subMusicpackItemUrlUrl, params, musicFile,
                        0L);

        return musicFile;
    }

    /**
     * 获取子歌单歌曲的下载收听链接
     */
    public void getSubMusicPackItemUrlAsync(final Context context, @NonNull final String musicPackId,
                                @NonNull final String songId, @NonNull final String dlType,
                                @NonNull final String subItemType, final OnGetSubMusicPackItemUrlListener listener) {
        // musicPackId is passed as getSubMusicPackItemUrlSync's stationId, and the MusicFile goes
        // to the listener after the pool job finishes.
        DataRequestThreadPool.submit(new Job() {
            MusicFile musicFile;
            @Override
            protected void run() {
                musicFile = getSubMusicPackItemUrlSync(context, musicPackId,
                        songId, dlType, subItemType);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onResult(musicFile);
                }
            }
        });
    }

}
