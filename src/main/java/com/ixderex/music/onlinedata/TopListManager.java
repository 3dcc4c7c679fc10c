/*
 * Fetches rank-list data: single rank lists, rank-list descriptions with their top songs, and
 * rank-list categories. Each Sync method builds a parameter map, takes a URL from ApiUrls and
 * returns whatever DataAcquirer.acquire yields for that model. Invalid arguments instead return a
 * model carrying BaseObject.ERROR_INVALID_PARAMETER, and no request is made. Each Async method
 * submits a Job to DataRequestThreadPool whose run() calls the matching Sync method. Its
 * onPostRun() then passes the result to one TopListListener callback. The single instance comes
 * from getInstance(Context), and the Context given there is not kept; every fetch takes its own
 * Context.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.TopListDescriptionList;
import com.ixderex.music.model.ToplistCategoryList;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

@Keep
public class TopListManager {

    /**
     * Sent as categorycode to the category-menu path to list rank-list categories.
     */
    private final static String CATEGORY_MENU = "Group_RankList";
    /**
     * Fixed code used only by the deprecated description overload. The String-id overload produces
     * the same request when given this code as its id.
     */
    private final static String CATEGORY_STATION = "Genre_RankList";

    private static volatile TopListManager instance;

    /**
     * The context argument is ignored; nothing is stored per instance.
     */
    protected TopListManager(Context context) {
    }

    /**
     * Double-checked creation. The Context matters only on the first call, and even then the
     * constructor discards it.
     */
    protected static TopListManager getInstance(Context context) {
        if (null != instance) {
            return instance;
        }

        synchronized (TopListManager.class) {
            if (null == instance) {
                instance = new TopListManager(context);
            }
        }

        return instance;
    }

    /**
     * 获取单个Toplist
     *
     * @param toplistCode 分类标识
     * @param page        指定分页的页数（第某页）
     * @param pageSize    每页大小
     * @param isCache     是否取缓存
     * @param listener    回调
     */
    public void getTopListAsync(final Context context, final String toplistCode, final
    int page, final int pageSize, final boolean isCache, final TopListListener listener) {
        // The result travels from run() to onPostRun() through the anonymous Job's field.
        DataRequestThreadPool.submit(new Job() {

            MusicList musicList;

            @Override
            protected void run() {
                musicList = getTopListSync(context, toplistCode, page, pageSize, isCache);
            }

            @Override
            public void onPostRun() {
                // With a null listener the request is still made, but its result is dropped.
                if (null != listener) {
                    listener.onGetTopList(musicList);
                }
            }
        });
    }

    /**
     * Toplist项
     *
     * @param toplistCode 分类标识
     * @param page        指定分页的页数（第某页）
     * @param pageSize    每页大小
     * @param isCache     是否取缓存
     */
    public MusicList getTopListSync(final Context context, final String toplistCode, final
    int page, final int pageSize, final boolean isCache) {

        // The type is set before validation, so even an error result reports which toplistCode was
        // asked for.
        MusicList musicList = new MusicList();
        musicList.setType(toplistCode);

        // Pages are 1-based. Page 0 or a negative page is rejected together with an empty code.
        if (TextUtil.isEmpty(toplistCode) || (page <= 0)) {
            musicList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return musicList;
        }

        // The offset is computed from the normalized size, not the raw pageSize. If getPageSize
        // returns 20, page 3 sends offset 40 and length 20.
        int realPageSize = MusicHelper.getPageSize(pageSize);
        HashMap<String, String> params = new HashMap<>();
        params.put("categoryid", toplistCode);
        params.put("offset", String.valueOf((page - 1) * realPageSize));
        params.put("length", String.valueOf(realPageSize));

        DataAcquirer<MusicList> dataAcquirer = new DataAcquirer<>();
        // The prepared musicList goes into acquire, and the caller receives acquire's return
        // value. getCacheTime turns the isCache flag into the cache duration that acquire uses.
        musicList = dataAcquirer.acquire(context,
                ApiUrls.getInstance().categoryItemUrl, params, musicList, DataAcquirer
                        .getCacheTime(isCache));

        return musicList;
    }

    /**
     * 获取所有Toplist的描述以及每条Toplist中的前N首歌
     *
     * @param songCount 指定前N首歌
     * @param isCache   是否取缓存
     * @param listener  回调
     */
    @Deprecated
    public void getTopListDescAsync(final Context context, final int songCount, final boolean
            isCache, final TopListListener listener) {
        DataRequestThreadPool.submit(new Job() {

            TopListDescriptionList descriptionList;

            @Override
            protected void run() {
                descriptionList = getTopListDescSync(context, songCount, isCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetDescriptionList(descriptionList);
                }
            }
        });
    }

    /**
     * 获取所有Toplist的描述以及每条Toplist中的前N首歌
     *
     * @param songCount 指定前N首歌
     * @param isCache   是否取缓存
     */
    @Deprecated
    public TopListDescriptionList getTopListDescSync(final Context context, final int songCount,
                                                     final boolean isCache) {

        TopListDescriptionList topListDescriptionList = new TopListDescriptionList();

        HashMap<String, String> params = new HashMap<>();
        // The category code is fixed, and songCount is sent as size without any check. The request
        // asks for 100 entries starting at offset 0.
        params.put("categorycode", CATEGORY_STATION);
        params.put("offset", "0");
        params.put("length", "100");
        params.put("size", String.valueOf(songCount));

        DataAcquirer<TopListDescriptionList> dataAcquirer = new DataAcquirer<>();
        topListDescriptionList = dataAcquirer.acquire(context, ApiUrls.getInstance()
                        .categoryStationItemUrl,
                params, topListDescriptionList, DataAcquirer.getCacheTime(isCache));

        return topListDescriptionList;
    }

    /**
     * 获取Toplist大类
     */
    public void getToplistCategoryAsync(final Context context,
                                        final boolean isCache, final TopListListener listener) {
        DataRequestThreadPool.submit(new Job() {
            ToplistCategoryList toplistCategoryList;

            @Override
            protected void run() {
                toplistCategoryList = getToplistCategorySync(context, isCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetToplistCategory(toplistCategoryList);
                }
            }
        });
    }

    /**
     * 获取Toplist大类
     *
     * @param isCache 是否取缓存
     * @return ToplistCategoryList 榜单榜中大类的列表
     */
    public ToplistCategoryList getToplistCategorySync(final Context context, final boolean
            isCache) {
        // The category list has no paging: offset 0 and length 100 are always sent.
        ToplistCategoryList toplistCategoryList = new ToplistCategoryList();

        HashMap<String, String> params = new HashMap<>();
        params.put("categorycode", CATEGORY_MENU);
        params.put("offset", "0");
        params.put("length", "100");

        DataAcquirer<ToplistCategoryList> dataAcquirer = new DataAcquirer<>();
        toplistCategoryList = dataAcquirer.acquire(context,
                ApiUrls.getInstance().categoryMenuUrl, params, toplistCategoryList,
                DataAcquirer.getCacheTime(isCache));

        return toplistCategoryList;
    }

    /**
     * 获取所有Toplist的描述以及每条Toplist中的前N首歌
     *
     * @param id        分类标识，可能是数字，也可能是字符串
     * @param songCount 指定前N首歌
     * @param isCache   是否取缓存
     */
    public TopListDescriptionList getTopListDescSync(final Context context, final String id, final
    int songCount, final boolean isCache) {

        TopListDescriptionList topListDescriptionList = new TopListDescriptionList();
        // An empty id is rejected before any request.
        if (TextUtil.isEmpty(id)) {
            topListDescriptionList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return topListDescriptionList;
        }
        HashMap<String, String> params = new HashMap<>();

        // A purely numeric id is sent as categoryid and any other id as categorycode. For example,
        // EXTRA_TYPE_HOT_SONGS ("8") goes as categoryid=8, while "Genre_RankList" goes as
        // categorycode.
        if (TextUtil.isNumeric(id)) {
            params.put("categoryid", id);
        } else {
            params.put("categorycode", id);
        }
        params.put("offset", "0");
        params.put("length", "100");
        params.put("size", String.valueOf(songCount));

        DataAcquirer<TopListDescriptionList> dataAcquirer = new DataAcquirer<>();
        topListDescriptionList = dataAcquirer.acquire(context, ApiUrls.getInstance()
                        .categoryStationItemUrl,
                params, topListDescriptionList, DataAcquirer.getCacheTime(isCache));

        return topListDescriptionList;
    }

    /**
     * 获取所有Toplist的描述以及每条Toplist中的前N首歌
     *
     * @param id        分类标识，可能是数字，也可能是字符串
     * @param songCount 指定前N首歌
     * @param isCache   是否取缓存
     * @param listener  回调
     */
    public void getTopListDescAsync(final Context context, final String id, final int songCount,
                                    final boolean isCache, final TopListListener listener) {
        // Async form of the String-id overload; the result is delivered through
        // onGetDescriptionList, like the deprecated form.
        DataRequestThreadPool.submit(new Job() {

            TopListDescriptionList descriptionList;

            @Override
            protected void run() {
                descriptionList = getTopListDescSync(context, id, songCount, isCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetDescriptionList(descriptionList);
                }
            }
        });
    }

    /**
     * Each Async method calls exactly one of these three callbacks, so an implementer must provide
     * all three.
     */
    @Keep
    public interface TopListListener {
        void onGetTopList(MusicList musicList);

        void onGetDescriptionList(TopListDescriptionList toplists);

        void onGetToplistCategory(ToplistCategoryList types);
    }

    /**
     * These numeric codes can be passed as toplistCode. getTopListDescSync sends them as
     * categoryid, because TextUtil.isNumeric accepts them.
     */
    public static final String EXTRA_TYPE_HOT_SONGS = "8"; // 热门单曲榜
    public static final String EXTRA_TYPE_DARK_HORSE_SONGS = "10"; // 黑马榜
    public static final String EXTRA_TYPE_SHARE_SONGS = "26"; // 用户分享榜
    public static final String EXTRA_TYPE_ORIGINALITY_SONGS = "27"; // 原创单曲榜
    public static final String EXTRA_TYPE_WESTEN_SONGS = "28"; // 欧美新歌排行榜
    public static final String EXTRA_TYPE_BALLADRY_SONGS = "29";
    public static final String EXTRA_TYPE_KTV_SONGS = "30"; // KTV热唱榜
    public static final String EXTRA_TYPE_FILM_SONGS = "31"; // 影视金曲榜
    public static final String EXTRA_TYPE_CANTONESE_SONGS = "209"; // 粤语榜
    public static final String EXTRA_TYPE_OLD_SONGS = "210";// 老歌榜
    public static final String EXTRA_TYPE_NETWORK_SONGS = "211";// 网络歌曲榜
}
