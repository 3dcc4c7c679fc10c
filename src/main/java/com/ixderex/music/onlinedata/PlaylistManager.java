/*
 * Fetches playlist data (category menus, paged playlists, a playlist's songs and station tags) by
 * building string parameter maps for ApiUrls endpoints and passing them to DataAcquirer with a
 * cache time from DataAcquirer.getCacheTime(useCache). Paged calls turn a 1-based page into an
 * offset and length, mostly after normalizing the page size through MusicHelper.getPageSize.
 * Category ids go out as categoryid when numeric and as categorycode otherwise, mostly through
 * putCategory. Every Sync method has an Async twin that runs it as a Job on DataRequestThreadPool
 * and hands the result to a listener from onPostRun. The unpaged and paged song-list fetches also
 * report the list id to the behavior manager before returning.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.Playlist;
import com.ixderex.music.model.PlaylistCategoryList;
import com.ixderex.music.model.PlaylistMusicList;
import com.ixderex.music.model.PlaylistTag;
import com.ixderex.music.model.PlaylistTags;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

@Keep
public class PlaylistManager {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile PlaylistManager instance;
    /**
     * Default categorycode for getPlaylistCategorySync when the categoryId passed in is null.
     */
    public static final String CATEGORY_MENU = "Group_SongList"; //分类菜单
    /**
     * Fixed categorycode for the tag-filtered getPlayList that takes no categoryId.
     */
    public static final String CATEGORY_STATION = "Genre_SongList"; //分类内容

    /**
     * The context is used only on the call that creates the instance; later calls return the
     * existing one and ignore their argument. The constructor is public as well, so instances can
     * also be made directly.
     */
    protected static PlaylistManager getInstance(Context context) {
        if (null != instance) {
            return instance;
        } else {
            synchronized (PlaylistManager.class) {
                if (null == instance) {
                    instance = new PlaylistManager(context);
                }
            }
            return instance;
        }
    }

    /**
     * Keeps no state; every request method takes its own Context.
     */
    public PlaylistManager(Context context) {
    }

    /**
     * Groups the callback types; each Async method accepts exactly one of them.
     */
    @Keep
    public interface PlayListInterface {
        @Keep
        interface onGetPlayListListener {
            /**
             * page and pageSize are echoed back as the caller passed them, not as normalized by
             * MusicHelper.getPageSize.
             */
            public void onGetPlayList(int page, int pageSize, Playlist playlist);
        }

        @Keep
        interface onGetPlaylistCategoryListener {
            public void onGetPlaylistCategory(PlaylistCategoryList playlistCollectList);
        }

        @Keep
        interface onCollectPlayLisListenert {
            public void onCollectPlayList(int result);
        }

        @Keep
        interface onGetPlayListInfoListener {
            public void onGetPlayListInfo(PlaylistMusicList musicList);
        }

        @Keep
        interface onGetPlaylistTagListener {
            public void onGetPlaylistTag(PlaylistTags playlistTags);
        }

        @Keep
        interface onGetPlayListCatagoryListener {
            public void onGetPlayListCatagory(PlaylistTag playlistTag);
        }
    }

    /**
     * 根据风格标签获取分类内容的歌单数据
     *
     * @param context    调用程序的activity
     * @param page       向服务器请求的数据页数（从1开始）
     * @param pageSize   每页的数据量
     * @param tag        风格标签
     * @param useCache   是否使用缓存
     */
    public void getPlayList(final Context context, final int page, final int pageSize, final String tag, final boolean useCache, final PlayListInterface.onGetPlayListListener listener) {
        // Same Job pattern as the other Async methods: run stores the result in a field and
        // onPostRun passes it to the listener if one is set.
        DataRequestThreadPool.submit(new Job() {
            Playlist playlist;

            @Override
            protected void run() {
                // Overload resolution picks the five-argument Sync getPlayList here, not this
                // method, so there is no recursion.
                playlist = getPlayList(context, page, pageSize, tag, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetPlayList(page, pageSize, playlist);
                }
            }
        });
    }

    /**
     * 根据风格标签获取分类内容的歌单数据
     *
     * @param context    调用程序的activity
     * @param page       向服务器请求的数据页数（从1开始）
     * @param pageSize   每页的数据量
     * @param tag        风格标签
     * @param useCache   是否使用缓存
     */
    public Playlist getPlayList(final Context context, final int page, final int pageSize, final String tag, final boolean useCache) {
        Playlist playlist = new Playlist();
        // Pages are 1-based, so 0 or a negative page is rejected before any request is built.
        if (page <= 0) {
            playlist.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return playlist;
        }
        // All offset and length values below use the normalized size, not the raw pageSize.
        int pageSizeNew = MusicHelper.getPageSize(pageSize);
        Map<String, String> params = new HashMap<String, String>();
        params.put("categorycode", CATEGORY_STATION);
        // The offset is (page - 1) times the normalized size; for example page 3 with a size of 20
        // gives offset 40 and length 20.
        params.put("offset", String.valueOf((page - 1) * pageSizeNew));
        params.put("length", String.valueOf(pageSizeNew));
        // A null tag or the 全部 tag sends no tag key at all, so the request is not filtered by tag.
        if (null != tag && !"全部".equals(tag)) {
            params.put("tag", tag);
        }

        // useCache only selects the cache time passed to acquire; the request parameters are the
        // same either way.
        return new DataAcquirer<Playlist>().acquire(context, ApiUrls.getInstance().categoryStationUrl, params, playlist, DataAcquirer.getCacheTime(useCache));
    }

    /**
     * 菜单栏点击事件分类的时候根据categoryId获取菜单/内容分类的歌单数据
     *
     * @param context    调用程序的activity
     * @param categoryId   category ID
     * @param useCache   是否使用缓存
     * @param dataLinsenter  网络获取歌单列表数据回调
     */
    public void getPlaylistCategoryAsync(final Context context, final String categoryId, final boolean useCache, final PlayListInterface.onGetPlaylistCategoryListener dataLinsenter) {
        // Same Job pattern, delegating to getPlaylistCategorySync.
        DataRequestThreadPool.submit(new Job() {
            PlaylistCategoryList playlistCollectList;

            @Override
            protected void run() {
                playlistCollectList = getPlaylistCategorySync(context, categoryId, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onGetPlaylistCategory(playlistCollectList);
                }
            }
        });
    }

    /**
     * 菜单栏点击事件分类的时候根据categoryId获取菜单/内容分类的歌单数据
     *
     * @param context    调用程序的activity
     * @param categoryId   category ID
     * @param useCache   是否使用缓存
     */
    public PlaylistCategoryList getPlaylistCategorySync(final Context context, final String categoryId, final boolean useCache) {
        PlaylistCategoryList playlistCollectList = new PlaylistCategoryList();
        Map<String, String> params = new HashMap<String, String>();
        // Same split as putCategory, but a null id falls back to CATEGORY_MENU rather than being
        // sent as null.
        if (TextUtil.isNumeric(categoryId)) {
            params.put("categoryid", categoryId);
        } else {
            params.put("categorycode", null == categoryId ? CATEGORY_MENU : categoryId);
        }
        // Always asks for the first 100 entries; this method has no paging.
        params.put("offset", "0");
        params.put("length", "100");
        return new DataAcquirer<PlaylistCategoryList>().acquire(context, ApiUrls.getInstance().categoryMenuUrl, params, playlistCollectList, DataAcquirer.getCacheTime(useCache));
    }

    /**
     * 点击歌单获取歌单中的歌曲数据
     *
     * @param context    调用程序的activity
     * @param categoryId 分类地址categoryId
     * @param useCache  是否使用缓存
     * @param dataLinsenter  网络获取歌曲列表数据回调
     */
    public void getPlayListInfo(final Context context, final String categoryId, final boolean useCache, final PlayListInterface.onGetPlayListInfoListener dataLinsenter) {
        // Same Job pattern; the three-argument Sync overload of getPlayListInfo is the one called.
        DataRequestThreadPool.submit(new Job() {
            PlaylistMusicList musicList;

            @Override
            protected void run() {
                // Resolves to the unpaged Sync overload, which also fires the behavior report.
                musicList = getPlayListInfo(context, categoryId, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onGetPlayListInfo(musicList);
                }
            }
        });
    }

    /**
     * 点击歌单的时候获取歌单中的歌曲数据，分页获取
     *
     * @param context  调用程序的activity
     * @param categoryId  歌单ID
     * @param page 向服务器请求的数据页数（从1开始）
     * @param pageSize 每页的数据量
     * @param useCache  是否使用缓存
     * @param dataLinsenter  网络获取歌曲列表数据回调
     */
    public void getPlayListInfo(final Context context, final String categoryId, final int page, final int pageSize, final boolean useCache, final PlayListInterface.onGetPlayListInfoListener dataLinsenter) {
        DataRequestThreadPool.submit(new Job() {
            PlaylistMusicList musicList;

            @Override
            protected void run() {
                // Resolves to the five-argument paged Sync overload.
                musicList = getPlayListInfo(context, categoryId, page, pageSize, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onGetPlayListInfo(musicList);
                }
            }
        });
    }

    /**
     * 点击歌单获取歌单中的歌曲数据
     *
     * @param context    调用程序的activity
     * @param categoryId 分类地址categoryId
     * @param useCache  是否使用缓存
     */
    public PlaylistMusicList getPlayListInfo(Context context, String categoryId, boolean useCache) {
        PlaylistMusicList musicList = new PlaylistMusicList();
        // An empty or null id is rejected before any request or behavior report happens.
        if (TextUtil.isEmpty(categoryId)) {
            musicList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return musicList;
        }
        Map<String, String> params = new HashMap<String, String>();
        putCategory(params, categoryId);
        params.put("offset", "0");
        params.put("length", "100");
        PlaylistMusicList result = new DataAcquirer<PlaylistMusicList>().acquire(context, ApiUrls.getInstance().categoryItemUrl, params, musicList, DataAcquirer.getCacheTime(useCache));
        // Runs after the fetch on the same thread and passes result.getListid() to the behavior
        // manager's listenPlaylistAsync; the reported id comes from the response, not from
        // categoryId.
        OnlineManagerEngine.getInstance(context).getBehaviorManager(context).listenPlaylistAsync(context, result.getListid());
        return result;
    }

    /**
     * 点击歌单的时候获取歌单中的歌曲数据，分页获取
     *
     * @param context  调用程序的activity
     * @param categoryId  歌单ID
     * @param useCache  是否使用缓存
     * @param page 向服务器请求的数据页数（从1开始）
     * @param pageSize 每页的数据量
     */
    public PlaylistMusicList getPlayListInfo(Context context, String categoryId, int page, int pageSize, boolean useCache) {
        PlaylistMusicList musicList = new PlaylistMusicList();
        // Rejects an empty id or a non-positive page before building the request.
        if (TextUtil.isEmpty(categoryId) || page <= 0) {
            musicList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return musicList;
        }
        int pageSizeNew = MusicHelper.getPageSize(pageSize);
        Map<String, String> params = new HashMap<String, String>();
        // The same numeric test as the unpaged version decides between categoryid and
        // categorycode.
        putCategory(params, categoryId);
        // Offset uses the normalized size; page 2 with a normalized size of 50 gives offset 50 and
        // length 50.
        params.put("offset", String.valueOf((page - 1) * pageSizeNew));
        params.put("length", String.valueOf(pageSizeNew));

        PlaylistMusicList result = new DataAcquirer<PlaylistMusicList>().acquire(context, ApiUrls.getInstance().categoryItemUrl, params, musicList, DataAcquirer.getCacheTime(useCache));
        // The paged fetch reports the list id the same way the unpaged one does.
        OnlineManagerEngine.getInstance(context).getBehaviorManager(context).listenPlaylistAsync(context, result.getListid());
        return result;
    }

    /**
     * @param context    调用程序的activity
     * @param stationsId 为歌单ID，必须为int类型
     * @param useCache  是否使用缓存
     */
    public void getPlaylistTagAsync(final Context context, @NonNull final int[] stationsId, final boolean useCache, final PlayListInterface.onGetPlaylistTagListener dataLinsenter) {
        // Same Job pattern, delegating to getPlaylistTagSync.
        DataRequestThreadPool.submit(new Job() {
            PlaylistTags playlistTags;

            @Override
            protected void run() {
                playlistTags = getPlaylistTagSync(context, stationsId, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onGetPlaylistTag(playlistTags);
                }
            }
        });
    }

    /**
     * 获取电台的风格标签
     *
     * @param context    调用程序的activity
     * @param stationsId 为歌单ID，必须为int类型
     * @param useCache  是否使用缓存
     */
    public PlaylistTags getPlaylistTagSync(final Context context, @NonNull final int[] stationsId, final boolean useCache) {
        PlaylistTags playlistTags = new PlaylistTags();
        // A null or empty array is rejected, which also keeps the deleteCharAt below from running
        // on an empty builder.
        if (null == stationsId || stationsId.length <= 0) {
            playlistTags.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return playlistTags;
        }
        Map<String, String> params = new HashMap<String, String>();
        StringBuilder stationsIdSB = new StringBuilder();
        // Each id gets a leading comma, so {5, 9} builds ",5,9".
        for (int i : stationsId) {
            stationsIdSB.append(",").append(i);
        }
        // Removes that first comma, leaving "5,9".
        stationsIdSB.deleteCharAt(0);
        params.put("stationids", stationsIdSB.toString());
        return new DataAcquirer<PlaylistTags>().acquire(context, ApiUrls.getInstance().categoryStationGenreUrl, params, playlistTags, DataAcquirer.getCacheTime(useCache));
    }

    /**
     * 点击风格的时候根据categoryId获取首页分类的歌单数据
     *
     * @param context    调用程序的activity
     * @param page 向服务器请求的数据页数（从1开始）
     * @param pageSize 每页的数据量
     * @param categoryId category ID
     * @param useCache  是否使用缓存
     * @param dataLinsenter  网络获取歌单列表数据回调
     */
    public void getPlayListAsync(final Context context, final int page, final int pageSize, @NonNull final String[] categoryId, final boolean useCache, final PlayListInterface.onGetPlayListListener dataLinsenter) {
        DataRequestThreadPool.submit(new Job() {
            Playlist playlist;

            @Override
            protected void run() {
                playlist = getPlayListSync(context, page, pageSize, categoryId, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onGetPlayList(page, pageSize, playlist);
                }
            }
        });
    }

    /**
     * 点击风格的时候根据categoryId获取首页分类的歌单数据
     *
     * @param context    调用程序的activity
     * @param page 向服务器请求的数据页数（从1开始）
     * @param pageSize 每页的数据量
     * @param categoryId category ID
     * @param useCache  是否使用缓存
     */
    public Playlist getPlayListSync(final Context context, final int page, final int pageSize, @NonNull final String[] categoryId, final boolean useCache) {
        Playlist playlist = new Playlist();
        // Rejects a non-positive page or an empty category array before the join below.
        if (page <= 0 || CollectionUtil.isEmpty(categoryId)) {
            playlist.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return playlist;
        }
        int pageSizeNew = MusicHelper.getPageSize(pageSize);
        Map<String, String> params = new HashMap<String, String>();
        StringBuilder categoryIdSB = new StringBuilder();
        for (String i : categoryId) {
            // Here the comma trails each id, so {"3","7"} builds "3,7,".
            categoryIdSB.append(i).append(",");
        }
        // Deleting the last character turns "3,7," into "3,7"; the earlier guard keeps the builder
        // from being empty here.
        params.put("categoryid", categoryIdSB.deleteCharAt(categoryIdSB.length() - 1).toString());
        params.put("offset", String.valueOf((page - 1) * pageSizeNew));
        params.put("length", String.valueOf(pageSizeNew));

        return new DataAcquirer<Playlist>().acquire(context, ApiUrls.getInstance().categoryStationExUrl, params, playlist, DataAcquirer.getCacheTime(useCache));
    }

    /**
     * 点击风格的时候根据categoryId获取首页分类的歌单数据
     *
     * @param context    调用程序的activity
     * @param page 向服务器请求的数据页数（从1开始）
     * @param pageSize 每页的数据量
     * @param tag 标签
     * @param categoryId category ID
     * @param useCache  是否使用缓存
     * @param dataLinsenter  网络获取歌单列表数据回调
     */
    public void getPlayList(final Context context, final int page, final int pageSize, final String tag, final String categoryId, final boolean useCache, final PlayListInterface.onGetPlayListListener dataLinsenter) {
        // Same Job pattern; the six-argument Sync getPlayList is the one called.
        DataRequestThreadPool.submit(new Job() {
            Playlist playlist;

            @Override
            protected void run() {
                // Resolves to the Sync overload that takes both tag and categoryId.
                playlist = getPlayList(context, page, pageSize, tag, categoryId, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onGetPlayList(page, pageSize, playlist);
                }
            }
        });
    }

    /**
     * 点击风格的时候根据categoryId获取首页分类的歌单数据
     *
     * @param context    调用程序的activity
     * @param page 向服务器请求的数据页数（从1开始）
     * @param pageSize 每页的数据量
     * @param tag 标签
     * @param categoryId category ID
     * @param useCache  是否使用缓存
     */
    public Playlist getPlayList(final Context context, final int page, final int pageSize, final String tag, final String categoryId, final boolean useCache) {
        Playlist playlist = new Playlist();
        if (page <= 0) {
            playlist.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return playlist;
        }
        int pageSizeNew = MusicHelper.getPageSize(pageSize);
        Map<String, String> params = new HashMap<String, String>();
        // Unlike the five-argument getPlayList, the category here comes from the caller through
        // putCategory rather than the fixed CATEGORY_STATION code; categoryId is not checked for
        // emptiness first.
        putCategory(params, categoryId);
        params.put("offset", String.valueOf((page - 1) * pageSizeNew));
        params.put("length", String.valueOf(pageSizeNew));
        // The same 全部 rule as the other getPlayList applies: that tag, or null, sends no tag key.
        if (null != tag && !"全部".equals(tag)) {
            params.put("tag", tag);
        }

        // Shares categoryStationUrl with the five-argument getPlayList and with getPlaylistSync.
        return new DataAcquirer<Playlist>().acquire(context, ApiUrls.getInstance().categoryStationUrl, params, playlist, DataAcquirer.getCacheTime(useCache));
    }

    /**
     * 根据categoryId获取歌单数据
     *
     * @param context    请传入Activity的Context
     * @param categoryId category ID
     * @param page 向服务器请求的数据页数（从1开始）
     * @param pageSize 每页的数据量
     * @param useCache  是否使用缓存
     * @param dataLinsenter  网络获取歌单列表数据回调
     */
    public void getPlaylistAsync(final Context context, final String categoryId, final int page, final int pageSize, final boolean useCache, final PlayListInterface.onGetPlayListListener dataLinsenter) {
        // Same Job pattern, delegating to getPlaylistSync.
        DataRequestThreadPool.submit(new Job() {
            Playlist playlist;

            @Override
            protected void run() {
                playlist = getPlaylistSync(context, categoryId, page, pageSize, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onGetPlayList(page, pageSize, playlist);
                }
            }
        });
    }

    /**
     * 根据categoryId获取歌单数据
     *
     * @param context    请传入Activity的Context
     * @param categoryId category ID
     * @param page 向服务器请求的数据页数（从1开始）
     * @param pageSize 每页的数据量
     * @param useCache  是否使用缓存
     */
    public Playlist getPlaylistSync(final Context context, final String categoryId, final int page, final int pageSize, final boolean useCache) {
        Playlist playlist = new Playlist();
        // Rejects an empty id or a non-positive page before any request.
        if (TextUtil.isEmpty(categoryId) || page <= 0) {
            playlist.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return playlist;
        }
        Map<String, String> params = new HashMap<String, String>();
        putCategory(params, categoryId);
        // Uses the caller's pageSize directly, without MusicHelper.getPageSize; page 3 with
        // pageSize 20 gives offset 40 and length 20.
        params.put("offset", String.valueOf((page - 1) * pageSize));
        params.put("length", String.valueOf(pageSize));

        return new DataAcquirer<Playlist>().acquire(context, ApiUrls.getInstance().categoryStationUrl, params, playlist, DataAcquirer.getCacheTime(useCache));
    }

    /** A numeric id goes out as categoryid, anything else as categorycode. */
    private static void putCategory(Map<String, String> params, String categoryId) {
        // Called by four request builders so they pick the key the same way.
        // getPlaylistCategorySync repeats this test inline but adds the CATEGORY_MENU fallback for
        // null.
        if (TextUtil.isNumeric(categoryId)) {
            params.put("categoryid", categoryId);
        } else {
            params.put("categorycode", categoryId);
        }
    }
}
