/*
 * Wraps the music service's search requests and returns parsed result objects. Each synchronous
 * method checks its input, turns a 1-based page number into start/rows (or offset/length) values
 * through MusicHelper.getPageSize, and passes a newly built result object to DataAcquirer.acquire
 * along with a URL from ApiUrls and, for most calls, a cache time. Each asynchronous twin submits
 * a Job to DataRequestThreadPool: run() calls the synchronous method and keeps the result in a Job
 * field, and onPostRun() hands that field to the listener when one was given. One instance is
 * created lazily by getInstance and keeps the first Context passed in; every request uses it
 * except the hot-keyword methods, which take their own Context. Keyword searches report bad input
 * by setting ERROR_INVALID_PARAMETER on the object they return, while the by-name and picture
 * lookups return null instead.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Album;
import com.ixderex.music.model.AlbumList;
import com.ixderex.music.model.Artist;
import com.ixderex.music.model.ArtistList;
import com.ixderex.music.model.Avatar;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.HotKeyword;
import com.ixderex.music.model.HotKeywordList;
import com.ixderex.music.model.LrcPicList;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.SearchAlbumResult;
import com.ixderex.music.model.SearchArtistResult;
import com.ixderex.music.model.SearchPlaylistResult;
import com.ixderex.music.model.SearchResult;
import com.ixderex.music.model.SearchResultByName;
import com.ixderex.music.model.SearchResultEx;
import com.ixderex.music.model.SearchSuggestion;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

/**
 * Shared entry point for online search; all state is fixed at construction, and each call builds
 * its own parameter map and DataAcquirer, so concurrent calls share only the stored Context and
 * managers.
 */
@Keep
public class SearchManager {

    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully
     * constructed object that was published under the lock.
     */
    private static volatile SearchManager instance = null;

    public static final String SEARCHTYPE_ITEM = "ITEM";
    public static final String SEARCHTYPE_ARTIST = "ARTIST";
    public static final String SEARCHTYPE_ALBUM = "ALBUM";

    /**
     * Values for the searchTarget argument of the aggregate methods; the overloads without a
     * searchTarget always pass SEARCH_TARGET_ALL.
     */
    public static final String SEARCH_TARGET_ALL = "All";
    public static final String SEARCH_TARGET_ITEM = "Item";
    public static final String SEARCH_TARGET_ALBUM = "Album";
    public static final String SEARCH_TARGET_ARITST = "Artist";

    /**
     * Captured once in the constructor and used by every request made by methods that don't take a
     * Context parameter.
     */
    private Context mContext;

    /**
     * Fetched from OnlineManagerEngine when the single instance is built, using the same Context.
     */
    private ArtistManager mArtistManager;
    private AlbumManager mAlbumManager;

    /**
     * Callbacks shared by the async search methods; each async method calls just one of them from
     * its Job's onPostRun and passes back the page number and page-size value it was called with,
     * alongside the result.
     */
    @Keep
    public interface SearchListener {
        // 搜索音乐
        public void onSearchMusic(int currentPage, int pageSize, SearchResult searchResult);

        // 搜索歌手
        public void onSearchArtist(int currentPage, int pageSize, SearchArtistResult searchResult);

        // 搜索专辑
        public void onSearchAlbum(int currentPage, int pageSize, SearchAlbumResult searchResult);

        // 搜索歌单
        public void onSearchPlaylist(int currentPage, int pageSize, SearchPlaylistResult searchResult);

        /**
         * Receives the object built by getSearchSuggestion, including its error code when the
         * keyword or page was rejected.
         */
        public void onGetSearchSuggestion(SearchSuggestion searchSuggestion);

        public void onSearchLyric(String content);

        /**
         * Called by both aggregateSearchAsync and aggregateSearchExAsync, so the callback alone
         * doesn't show which endpoint produced the result.
         */
        void onAggregateSearch(SearchResultEx resultEx);

        /**
         * 回调热搜关键词
         *
         * @param response
         */
        void onGetHotKeyword(HotKeywordList response);

        /**
         * 回调热搜搜索结果
         *
         * @param pageNo
         * @param pageSizeType
         * @param hotKeyword
         */
        void onGetHotResult(int pageNo, int pageSizeType, HotKeyword hotKeyword);

        /**
         * Single-method callback for searchAlbumPictureAsync, which passes a picture URL or null.
         */
        @Keep
        public interface SearchAlbumPictureListener {
            public void onSearchAlbumPicture(String path);
        }

        /**
         * Single-method callback for searchArtistAvatarAsync, which passes the avatar URL or null.
         */
        @Keep
        public interface SearchArtistAvatarListener {
            public void onSearchArtistAvatar(String path);
        }

    }

    @Keep
    public interface LrcPicSearchListener {
        public void onGetLrcPicList(LrcPicList response);
    }

    private SearchManager() {
    }

    /**
     * Double-checked lazy creation: the first call builds the instance with its Context, and later
     * calls return that instance and ignore the Context they pass.
     */
    protected static SearchManager getInstance(Context context) {
        if (null != instance) {
            return instance;
        }

        // Re-checking inside the lock stops two threads that both saw null on the fast path from
        // each building an instance.
        synchronized (SearchManager.class) {
            if (null == instance) {
                instance = new SearchManager(context);
            }
        }

        return instance;
    }

    /**
     * The artist and album managers come from the engine singleton, so OnlineManagerEngine must be
     * reachable with this Context when the first getInstance call happens.
     */
    private SearchManager(Context context) {
        mContext = context;

        OnlineManagerEngine engine = OnlineManagerEngine.getInstance(mContext);
        mArtistManager = engine.getArtistManager(mContext);
        mAlbumManager = engine.getAlbumManager(mContext);
    }

    /**
     * 同步方法,通过歌名和歌手查找音乐
     *
     * @param songName   搜索音乐名称
     * @param artistName 搜索歌手
     * @param py         未使用
     * @return
     */
    public SearchResult searchMusic(String songName, String artistName, String py) {
        // Looks up one exact song and artist pair: offset 0 and length 1 ask for a single record,
        // and the fixed 180000L goes where the keyword searches pass
        // DataAcquirer.getCacheTime(useCache), so callers can't turn caching off here.
        SearchResultByName searchResult = new SearchResultByName();

        // Both names are required; unlike the keyword searches, a missing name gives null rather
        // than an error-coded object, so callers must null-check.
        if (TextUtil.isEmpty(songName) || TextUtil.isEmpty(artistName)) {
            return null;
        }

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("itemname", songName);
        param.put("artistname", artistName);
        param.put("offset", "0");
        param.put("length", "1");
        param.put("liteversion", "N");

        DataAcquirer<SearchResultByName> acquirer = new DataAcquirer<SearchResultByName>();
        // acquire is typed on SearchResultByName, and its return value is handed back to the
        // caller as a SearchResult.
        return (SearchResult) acquirer.acquire(mContext, ApiUrls.getInstance().itemInfoByNameUrl, param, searchResult, 180000L);
    }

    /**
     * 同步方法
     *
     * @param keyWords       搜索关键字
     * @param currentPage currentPage：当前第几页  ， 从 1 开始
     * @param pageSize       pageSize：一页显示几条
     * @param useCache       是否使用缓存
     * @return
     */
    public SearchResult searchMusic(String keyWords, int currentPage, int pageSize, boolean useCache) {
        // Built before validation so that a rejected request still returns an object that carries
        // the keyword and an error code.
        SearchResult searchResult = new SearchResult(keyWords);

        if (TextUtil.isEmpty(keyWords)) {
            searchResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return searchResult;
        }

        // Pages start at 1; page 0 or a negative page would give a negative start offset below.
        if (currentPage <= 0) {
            // 页码错误
            searchResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return searchResult;
        }

        // Spaces are removed and the text is lower-cased before both the letter check and the
        // request, so "Hello World" is sent as "helloworld" and the routing test runs on that
        // form.
        String searchKeyWord = keyWords.replace(" ", "");
        searchKeyWord = searchKeyWord.toLowerCase();
        // getPageSize turns the caller's pageSize value into the row count actually requested, and
        // start is (currentPage - 1) * length; for example, page 3 with a length of 20 gives start
        // 40 and rows 20.
        int length = MusicHelper.getPageSize(pageSize);

        HashMap<String, String> param = new HashMap<>();
        param.put("searchvalue", searchKeyWord);
        param.put("start", String.valueOf((currentPage - 1) * length));
        param.put("rows", String.valueOf(length));
        param.put("itemtype", "FTD");

        DataAcquirer<SearchResult> acquirer = new DataAcquirer<SearchResult>();

        /**  如果是字母,则走拼音搜索 */
        if (TextUtil.isLetters(searchKeyWord)) {
            // Both branches send the same parameters and cache time; only the endpoint differs.
            searchResult = acquirer.acquire(mContext, ApiUrls.getInstance().searchItemPinyinUrl, param,
                    searchResult, DataAcquirer.getCacheTime(useCache));
        } else {
            searchResult = acquirer.acquire(mContext, ApiUrls.getInstance().searchItemUrl, param,
                    searchResult, DataAcquirer.getCacheTime(useCache));
        }

        return searchResult;
    }

    /**
     * 同步方法 拓展搜索接口
     *
     * @param keyWords       搜索关键字
     * @param currentPage    currentPage：当前第几页  ， 从 1 开始
     * @param pageSize       pageSize：一页显示几条
     * @param useCache       是否使用缓存
     * @return
     */
    public SearchResult searchMusic(String keyWords, String searchType, int currentPage, int pageSize, boolean useCache) {
        // Same validation, normalisation, paging and endpoint choice as the four-argument
        // overload; the only addition is the optional searchtype parameter.
        SearchResult searchResult = new SearchResult(keyWords);

        if (TextUtil.isEmpty(keyWords)) {
            searchResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return searchResult;
        }

        if (currentPage <= 0) {
            // 页码错误
            searchResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return searchResult;
        }

        String searchKeyWord = keyWords.replace(" ", "");
        searchKeyWord = searchKeyWord.toLowerCase();
        int length = MusicHelper.getPageSize(pageSize);

        HashMap<String, String> param = new HashMap<>();
        param.put("searchvalue", searchKeyWord);
        param.put("start", String.valueOf((currentPage - 1) * length));
        param.put("rows", String.valueOf(length));
        param.put("itemtype", "FTD");
        // A null or empty searchType leaves the parameter out, so the request matches the overload
        // without it.
        if (! TextUtil.isEmpty(searchType)) {
            param.put("searchtype", searchType);
        }

        DataAcquirer<SearchResult> acquirer = new DataAcquirer<SearchResult>();

        /**  如果是字母,则走拼音搜索 */
        if (TextUtil.isLetters(searchKeyWord)) {
            searchResult = acquirer.acquire(mContext, ApiUrls.getInstance().searchItemPinyinUrl, param,
                    searchResult, DataAcquirer.getCacheTime(useCache));
        } else {
            searchResult = acquirer.acquire(mContext, ApiUrls.getInstance().searchItemUrl, param,
                    searchResult, DataAcquirer.getCacheTime(useCache));

        }

        return searchResult;

    }

    /**
     * 异步方法
     *
     * @param keyWords       搜索关键字
     * @param currentPage    currentPage：当前第几页  ， 从 1 开始
     * @param pageSize       pageSize：一页显示几条
     * @param listener       监听器
     */
    public void searchMusicAsync(final String keyWords, final int currentPage,
                                 final int pageSize, final boolean useCache, final SearchListener listener) {
        // run() executes on the pool thread and only stores the result; the listener is called
        // from onPostRun, so the thread the callback runs on depends on how DataRequestThreadPool
        // dispatches onPostRun.
        DataRequestThreadPool.submit(new Job() {
            // Kept as a Job field rather than a local so that onPostRun can read what run
            // produced.
            SearchResult result = null;

            @Override
            protected void run() {
                result = searchMusic(keyWords, currentPage, pageSize, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onSearchMusic(currentPage, pageSize, result);
                }
            }
        });
    }

    /**
     * Forwards searchType to the extended searchMusic; the listener gets the same onSearchMusic
     * callback as the plain async search.
     */
    public void searchMusicAsync(final String keyWords,final String searchType, final int currentPage,
                                 final int pageSize, final boolean useCache, final SearchListener listener) {
        DataRequestThreadPool.submit(new Job() {
            SearchResult result = null;

            @Override
            protected void run() {
                result = searchMusic(keyWords,searchType, currentPage, pageSize, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onSearchMusic(currentPage, pageSize, result);
                }
            }
        });
    }

    /**
     * 同步方法
     *
     * @param keyWords       搜索关键字
     * @param currentPage    currentPage：当前第几页  ， 从 1 开始
     * @param pageSize       pageSize：一页显示几条
     * @return
     */
    public SearchSuggestion getSearchSuggestion(String keyWords, int currentPage, int pageSize) {
        // Unlike searchMusic, the keyword is sent as typed, with no space removal or lower-casing,
        // and acquire gets no cache-time argument.
        SearchSuggestion suggestion = new SearchSuggestion();
        if (TextUtil.isEmpty(keyWords)) {
            suggestion.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return suggestion;
        }

        if (currentPage <= 0) {
            // 页码错误
            suggestion.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return suggestion;
        }

        // Paging works as in the searches: page 2 with a length of 10 asks for rows 10 to 19 as
        // start 10, rows 10.
        int length = MusicHelper.getPageSize(pageSize);

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("searchvalue", keyWords);
        param.put("start", String.valueOf((currentPage - 1) * length));
        param.put("rows", String.valueOf(length));

        DataAcquirer<SearchSuggestion> acquirer = new DataAcquirer<SearchSuggestion>();
        suggestion = acquirer.acquire(mContext, ApiUrls.getInstance().predictAggregateSearchUrl, param,
                suggestion);

        return suggestion;
    }

    /**
     * 异步方法
     *
     * @param keyWords       搜索关键字
     * @param currentPage    currentPage：当前第几页  ， 从 1 开始
     * @param pageSize       pageSize：一页显示几条
     * @param listener       监听器
     */
    public void getSearchSuggestionAsync(final String keyWords, final int currentPage,
                                         final int pageSize, final SearchListener listener) {
        // Suggestions are fetched on the pool thread; the request is made even when listener is
        // null, and the result is then dropped.
        DataRequestThreadPool.submit(new Job() {
            SearchSuggestion suggestion = null;

            @Override
            protected void run() {
                suggestion = getSearchSuggestion(keyWords, currentPage, pageSize);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetSearchSuggestion(suggestion);
                }
            }
        });
    }

    /**
     * Asks the artist search endpoint for the first row only and returns that response's mUrl; an
     * empty name returns null without a request, and a null response also gives null.
     */
    public String searchArtistAvatar(String artistName) {
        if (TextUtil.isEmpty(artistName)) {
            return null;
        }

        String picPath = null;
        Avatar avatar = new Avatar();

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("searchvalue", artistName);
        param.put("start", "0");
        param.put("rows", "1");

        DataAcquirer<Avatar> acquirer = new DataAcquirer<Avatar>();
        avatar = acquirer.acquire(mContext, ApiUrls.getInstance().searchArtistUrl, param,
                avatar);

        if (null != avatar) {
            picPath = avatar.mUrl;
        }

        return picPath;
    }

    /**
     * Delivers the avatar URL, which may be null, to SearchArtistAvatarListener from onPostRun.
     */
    public void searchArtistAvatarAsync(final String artistName,
                                        final SearchListener.SearchArtistAvatarListener listener) {
        DataRequestThreadPool.submit(new Job() {
            String path = null;

            @Override
            protected void run() {
                path = searchArtistAvatar(artistName);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onSearchArtistAvatar(path);
                }
            }
        });
    }

    /**
     * Returns null without a request only when both arguments are empty; if the title is empty but
     * the artist is not, the request still goes out with the empty title.
     */
    public String searchAlbumPictureSync(String title, String artistname) {
        if (TextUtil.isEmpty(title) && TextUtil.isEmpty(artistname)) {
            return null;
        }

        String picPath = null;
        Avatar picSearchResult = new Avatar();

        HashMap<String, String> param = new HashMap<String, String>();
        // Only the title is placed in the request; artistname affects just the emptiness check
        // above.
        param.put("searchvalue", title);
        param.put("start", "0");
        param.put("rows", "1");

        DataAcquirer<Avatar> acquirer = new DataAcquirer<Avatar>();
        picSearchResult = acquirer.acquire(mContext, ApiUrls.getInstance().searchAlbumUrl, param,
                picSearchResult);

        // A null response leaves picPath null, so callers get null both for an empty input and for
        // a failed lookup.
        if (null != picSearchResult) {
            picPath = picSearchResult.mUrl;
        }

        return picPath;
    }

    public void searchAlbumPictureAsync(final String title, final String artistname,
                                        final SearchListener.SearchAlbumPictureListener listener) {
        // The picture path, or null, reaches SearchAlbumPictureListener from onPostRun.
        DataRequestThreadPool.submit(new Job() {
            String path = null;

            @Override
            protected void run() {
                path = searchAlbumPictureSync(title, artistname);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onSearchAlbumPicture(path);
                }
            }
        });
    }

    /**
     * @param artistId 需要查询的歌手ID
     * @return
     */
    private ArtistList searchAritst(String artistId) {
        // Looks up artist details for one artist id on the artist info endpoint; no cache-time
        // argument is passed, unlike the public keyword searches.
        ArtistList artistList = new ArtistList();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("artistid", artistId);

        DataAcquirer<ArtistList> acquirer = new DataAcquirer<ArtistList>();
        artistList = acquirer.acquire(mContext, ApiUrls.getInstance().artistInfoUrl, param, artistList);

        return artistList;
    }

    /**
     * @param artistList 歌手
     * @return
     */
    private String getAritst(ArtistList artistList) {
        // Joins every artist's mName with commas and then removes the trailing comma, so names A
        // and B give "A,B"; a null list or an empty item list returns null, which also keeps
        // deleteCharAt from running on an empty builder.
        if (null == artistList || CollectionUtil.isEmpty(artistList.getItems())) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (Artist artist : artistList.getItems()) {
            builder.append(artist.mName).append(",");
        }

        return builder.deleteCharAt(builder.length() - 1).toString();
    }

    /**
     * Looks up album details for one album id on the album info endpoint, with no cache-time
     * argument.
     */
    private AlbumList searchAlbum(String albumId) {
        AlbumList albumList = new AlbumList();

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("albumid", albumId);

        DataAcquirer<AlbumList> acquirer = new DataAcquirer<AlbumList>();
        albumList = acquirer.acquire(mContext, ApiUrls.getInstance().albumInfoUrl, param, albumList);

        return albumList;
    }

    /**
     * Copies details from the first album only onto music and leaves music unchanged when the list
     * is null or empty.
     */
    private void getAlbum(Music music, AlbumList alubumList) {
        if (null == alubumList || CollectionUtil.isEmpty(alubumList.getItems())) {
            return;
        }

        Album album = alubumList.getItems().get(0);
        music.mAlbumTitle = album.mTitle;

        // The publish time also serves as the update date.
        music.mPublishTime = album.mPublishTime;
        music.mUpdateDate = music.mPublishTime;

        // The single big-picture URL fills all four picture sizes, so every size points at the
        // same image.
        music.mPicBig = album.mPicBig;
        music.mPicHuge = music.mPicBig;
        music.mPicPremium = music.mPicBig;
        music.mPicSmall = music.mPicBig;
    }

    /**
     * 异步方法,拓展聚合搜索结果
     *
     * @param keyWords       搜索关键字
     * @param currentPage    currentPage：当前第几页  ， 从 1 开始
     * @param pageSize       pageSize：一页显示几条
     * @param listener       监听器
     */
    public void aggregateSearchExAsync(final String keyWords, final String searchTarget, final int currentPage,
                                       final int pageSize, final boolean useCache, final SearchListener listener) {
        // Runs aggregateSearchExSync on the pool thread and reports through the same
        // onAggregateSearch callback as the non-Ex variant.
        DataRequestThreadPool.submit(new Job() {

            SearchResultEx result = null;

            @Override
            protected void run() {
                result = aggregateSearchExSync(keyWords, searchTarget, currentPage, pageSize, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onAggregateSearch(result);
                }
            }
        });
    }

    /**
     * 同步方法,拓展聚合搜索结果
     *
     * @param keyWords       搜索关键字
     * @param currentPage    currentPage：当前第几页  ， 从 1 开始
     * @param pageSize       pageSize：一页显示几条
     * @param useCache       是否支持缓存
     * @return
     */
    public SearchResultEx aggregateSearchExSync(String keyWords, String searchTarget,
                                                int currentPage, int pageSize, boolean useCache) {
        // Sends the keyword unchanged (no space removal or lower-casing) with the given
        // searchTarget; apart from the endpoint, the request is the same as aggregateSearchSync
        // builds.
        SearchResultEx searchResult = new SearchResultEx(keyWords);

        if (TextUtil.isEmpty(keyWords)) {
            searchResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return searchResult;
        }

        if (currentPage <= 0) {
            // 页码错误
            searchResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return searchResult;
        }

        // Same 1-based paging as the other searches: start = (currentPage - 1) * length.
        int length = MusicHelper.getPageSize(pageSize);

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("searchvalue", keyWords);
        param.put("start", String.valueOf((currentPage - 1) * length));
        param.put("rows", String.valueOf(length));
        // searchTarget is put into the map as given, with no empty check, unlike searchtype in the
        // extended searchMusic.
        param.put("searchtarget", searchTarget);

        DataAcquirer<SearchResultEx> acquirer = new DataAcquirer<SearchResultEx>();
        searchResult = acquirer.acquire(mContext, ApiUrls.getInstance().aggregateSearchExUrl, param,
                searchResult, DataAcquirer.getCacheTime(useCache));

        return searchResult;
    }


    /**
     * 异步方法,聚合搜索结果
     *
     * @param keyWords
     * @param currentPage
     * @param pageSize
     * @param listener
     */
    public void aggregateSearchAsync(final String keyWords, final String searchTarget, final int currentPage,
                                     final int pageSize, final boolean useCache, final SearchListener listener) {
        // Runs aggregateSearchSync on the pool thread and passes its SearchResultEx to
        // onAggregateSearch.
        DataRequestThreadPool.submit(new Job() {

            SearchResultEx result = null;

            @Override
            protected void run() {
                result = aggregateSearchSync(keyWords, searchTarget, currentPage, pageSize, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onAggregateSearch(result);
                }
            }
        });
    }

    /**
     * 异步方法,聚合搜索结果
     *
     * @param keyWords
     * @param currentPage
     * @param pageSize
     * @param listener
     */
    public void aggregateSearchAsync(final String keyWords, final int currentPage,
                                     final int pageSize, final boolean useCache, final SearchListener listener) {
        // 全部
        this.aggregateSearchAsync(keyWords, SEARCH_TARGET_ALL, currentPage, pageSize, useCache, listener);
    }

    /**
     * 同步方法,聚合搜索结果
     *
     * @param keyWords
     * @param currentPage
     * @param pageSize
     * @return
     */
    public SearchResultEx aggregateSearchSync(String keyWords, int currentPage, int pageSize, boolean useCache) {
        // 全部
        return this.aggregateSearchSync(keyWords, SEARCH_TARGET_ALL, currentPage, pageSize, useCache);
    }

    /**
     * 拓展异步方法,聚合搜索结果
     *
     * @param keyWords       搜索关键字
     * @param currentPage    currentPage：当前第几页  ， 从 1 开始
     * @param pageSize       pageSize：一页显示几条
     * @param listener       监听器
     */
    public void aggregateSearchExAsync(final String keyWords, final int currentPage,
                                       final int pageSize, final boolean useCache, final SearchListener listener) {
        // 全部
        this.aggregateSearchExAsync(keyWords, SEARCH_TARGET_ALL, currentPage, pageSize, useCache, listener);
    }

    /**
     * 拓展同步方法,聚合搜索结果
     *
     * @param keyWords
     * @param currentPage
     * @param pageSize
     * @return
     */
    public SearchResultEx aggregateSearchExSync(String keyWords, int currentPage, int pageSize, boolean useCache) {
        // 全部
        return this.aggregateSearchExSync(keyWords, SEARCH_TARGET_ALL, currentPage, pageSize, useCache);
    }


    /**
     * 同步方法
     *
     * @param keyWords       搜索关键字
     * @param currentPage    currentPage：当前第几页  ， 从 1 开始
     * @param pageSize       pageSize：一页显示几条
     * @return
     */
    public SearchResultEx aggregateSearchSync(String keyWords, String searchTarget,
                                              int currentPage, int pageSize, boolean useCache) {
        // Checks the keyword and page the same way as the Ex variant, then queries
        // aggregateSearchUrl with the given searchTarget and the useCache-driven cache time.
        SearchResultEx searchResult = new SearchResultEx(keyWords);

        if (TextUtil.isEmpty(keyWords)) {
            searchResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return searchResult;
        }

        if (currentPage <= 0) {
            // 页码错误
            searchResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return searchResult;
        }

        int length = MusicHelper.getPageSize(pageSize);

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("searchvalue", keyWords);
        param.put("start", String.valueOf((currentPage - 1) * length));
        param.put("rows", String.valueOf(length));
        param.put("searchtarget", searchTarget);

        DataAcquirer<SearchResultEx> acquirer = new DataAcquirer<SearchResultEx>();
        searchResult = acquirer.acquire(mContext, ApiUrls.getInstance().aggregateSearchUrl, param,
                searchResult, DataAcquirer.getCacheTime(useCache));

        return searchResult;
    }

    /**
     * 获取热搜词语
     *
     * @param context
     * @param isLiteVersion
     * @param listener
     */
    public void getHotKeywordAsync(final Context context, final int isLiteVersion, final boolean useCache, final SearchListener listener) {
        // Uses the Context passed in, not the stored one, for the request; the result or null
        // reaches onGetHotKeyword.
        DataRequestThreadPool.submit(new Job() {

            HotKeywordList keywordList = null;

            @Override
            protected void run() {
                keywordList = getHotKeywordSync(context, isLiteVersion, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetHotKeyword(keywordList);
                }
            }
        });
    }

    /**
     * 同步请求热搜关键字
     *
     * @param context
     * @param isLiteVersion
     * @return
     */
    public HotKeywordList getHotKeywordSync(Context context, int isLiteVersion, boolean useCache) {
        // No paging or validation here: isLiteVersion goes through MusicHelper.getPageSize like a
        // page-size value and sets how many entries to fetch from offset 0.
        HotKeywordList keywordList = new HotKeywordList();

        int length = MusicHelper.getPageSize(isLiteVersion);
        HashMap<String, String> param = new HashMap<>();
        param.put("categorycode", "Genre_KV_Hot");
        param.put("offset", "0");
        param.put("length", String.valueOf(length));

        DataAcquirer<HotKeywordList> acquirer = new DataAcquirer<>();
        keywordList = acquirer.acquire(context, ApiUrls.getInstance().categoryNodelistUrl, param,
                keywordList, DataAcquirer.getCacheTime(useCache));

        return keywordList;
    }

    /**
     * 获取热搜对应的信息
     *
     * @param context
     * @param categoryId    分类ID
     * @param currentPage
     * @param isLiteVersion
     * @param listener
     */
    public void getHotResultAsync(final Context context, final int categoryId,
                                  final int currentPage, final int isLiteVersion,
                                  final boolean useCache, final SearchListener listener) {
        // Runs getHotResultSync on the pool thread and passes currentPage and isLiteVersion back
        // to onGetHotResult with the result.
        DataRequestThreadPool.submit(new Job() {

            HotKeyword hotKeyword = null;

            @Override
            protected void run() {
                hotKeyword = getHotResultSync(context, categoryId, currentPage, isLiteVersion, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetHotResult(currentPage, isLiteVersion, hotKeyword);
                }
            }
        });
    }

    /**
     * 同步请求热搜对应结果
     *
     * @param context
     * @param categoryId    分类ID
     * @param currentPage
     * @param isLiteVersion
     * @return
     */
    public HotKeyword getHotResultSync(Context context, int categoryId,
                                       int currentPage, int isLiteVersion,
                                       boolean useCache) {
        // Makes three blocking requests in turn on the calling thread: the category items page,
        // then artist details for the artist ids in that response, then album details for its
        // album ids, each written back onto the same HotKeyword.
        HotKeyword keyword = new HotKeyword();

        // Pages start at 1; a page below 1 returns before any request, so the artist and album
        // lookups are skipped too.
        if (currentPage <= 0) {
            // 页码错误
            keyword.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return keyword;
        }

        int length = MusicHelper.getPageSize(isLiteVersion);

        HashMap<String, String> param = new HashMap<>();
        param.put("categoryid", String.valueOf(categoryId));
        // offset = (currentPage - 1) * length; for example, page 2 with a length of 10 gives
        // offset 10, length 10.
        param.put("offset", String.valueOf(((currentPage - 1) * length)));
        param.put("length", String.valueOf(length));

        DataAcquirer<HotKeyword> acquirer = new DataAcquirer<>();
        // The artist and album lookups that follow read ids parsed from this response, so they
        // must run after it.
        keyword = acquirer.acquire(context, ApiUrls.getInstance().categoryKvItemUrl, param,
                keyword, DataAcquirer.getCacheTime(useCache));

        // 重新设置歌手信息
        keyword.setArtists(OnlineManagerEngine.getInstance(context).getArtistManager(context)
                .getArtistListSync(context, keyword.getArtistIds()));

        // 重新设置专辑信息
        keyword.setAlbums(OnlineManagerEngine.getInstance(context).getAlbumManager(context)
                .getAlbumListSync(context, keyword.getAlbumIds()));

        return keyword;
    }

    /**
     * 搜索歌手
     *
     * @param keyWords        搜索关键字
     * @param currentPage     当前页码
     * @param pageSizeType    页面尺寸
     * @param listener        监听器
     */
    public void searchArtistAsync(final String keyWords, final int currentPage, final int pageSizeType,
                                  final boolean useCache, final SearchListener listener) {
        // Runs searchArtistSync on the pool thread and passes currentPage and pageSizeType back to
        // onSearchArtist.
        DataRequestThreadPool.submit(new Job() {

            SearchArtistResult result = null;

            @Override
            protected void run() {
                result = searchArtistSync(keyWords, currentPage, pageSizeType, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onSearchArtist(currentPage, pageSizeType, result);
                }
            }
        });
    }

    /**
     * 同步搜索歌手
     *
     * @param keyWords        搜索关键字
     * @param currentPage     当前页码
     * @param pageSizeType    页面尺寸类型
     * @param useCache        是否支持缓存
     * @return
     */
    public SearchArtistResult searchArtistSync(String keyWords, int currentPage, int pageSizeType, boolean useCache) {
        // Unlike the music searches, only the page is checked; the keyword is sent as given with
        // no empty check or normalisation.
        SearchArtistResult searchArtistResult = new SearchArtistResult(keyWords);

        if (currentPage <= 0) {
            // 页码错误
            searchArtistResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return searchArtistResult;
        }

        int length = MusicHelper.getPageSize(pageSizeType);

        HashMap<String, String> param = new HashMap<>();
        param.put("searchvalue", keyWords);
        param.put("start", String.valueOf((currentPage - 1) * length));
        param.put("rows", String.valueOf(length));

        // A keyword that TextUtil.isLetters accepts adds searchtype PYFC; otherwise no searchtype
        // is sent, and the same endpoint is used either way.
        if (TextUtil.isLetters(keyWords)) {
            param.put("searchtype", "PYFC");
        }

        DataAcquirer<SearchArtistResult> acquirer = new DataAcquirer<>();
        searchArtistResult = acquirer.acquire(mContext, ApiUrls.getInstance().searchArtistUrl,
                param, searchArtistResult, DataAcquirer.getCacheTime(useCache));

        return searchArtistResult;
    }

    /**
     * 搜索专辑
     *
     * @param keyWords        搜索关键字
     * @param currentPage     当前页码
     * @param pageSizeType    页面尺寸类型
     * @param listener        搜索结果监听器
     */
    public void searchAlbumAsync(final String keyWords, final int currentPage, final int pageSizeType,
                                 final boolean useCache, final SearchListener listener) {
        // Runs searchAlbumSync on the pool thread and passes currentPage and pageSizeType back to
        // onSearchAlbum.
        DataRequestThreadPool.submit(new Job() {

            SearchAlbumResult result = null;

            @Override
            protected void run() {
                result = searchAlbumSync(keyWords, currentPage, pageSizeType, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onSearchAlbum(currentPage, pageSizeType, result);
                }
            }
        });
    }

    /**
     * 同步搜索专辑
     *
     * @param keyWords        搜索关键字
     * @param currentPage     当前页码
     * @param pageSizeType    页面尺寸类型
     * @param useCache        是否使用缓存
     * @return
     */
    public SearchAlbumResult searchAlbumSync(String keyWords, int currentPage, int pageSizeType, boolean useCache) {
        // Mirrors searchArtistSync against searchAlbumUrl: the page is checked, the keyword is
        // unchecked, and the same paging is used.
        SearchAlbumResult albumResult = new SearchAlbumResult(keyWords);

        if (currentPage <= 0) {
            // 页码错误
            albumResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return albumResult;
        }

        int length = MusicHelper.getPageSize(pageSizeType);

        HashMap<String, String> param = new HashMap<>();
        param.put("searchvalue", keyWords);
        param.put("start", String.valueOf((currentPage - 1) * length));
        param.put("rows", String.valueOf(length));

        // As in the artist search, an all-letter keyword adds searchtype PYFC and any other
        // keyword sends none.
        if (TextUtil.isLetters(keyWords)) {
            param.put("searchtype", "PYFC");
        }

        DataAcquirer<SearchAlbumResult> acquirer = new DataAcquirer<>();
        albumResult = acquirer.acquire(mContext, ApiUrls.getInstance().searchAlbumUrl,
                param, albumResult, DataAcquirer.getCacheTime(useCache));

        return albumResult;
    }

    /**
     * 异步搜索歌单
     *
     * @param keyWords        搜索关键字
     * @param currentPage     当前页码
     * @param pageSizeType    页面尺寸类型
     * @param listener        搜索结果监听器
     */
    public void searchPlaylistAsync(final String keyWords, final int currentPage, final int pageSizeType,
                                    final boolean useCache, final SearchListener listener) {
        // Runs searchPlaylistSync on the pool thread and passes currentPage and pageSizeType back
        // to onSearchPlaylist.
        DataRequestThreadPool.submit(new Job() {

            SearchPlaylistResult result = null;

            @Override
            protected void run() {
                result = searchPlaylistSync(keyWords, currentPage, pageSizeType, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onSearchPlaylist(currentPage, pageSizeType, result);
                }
            }
        });
    }

    /**
     * 同步搜索歌单
     *
     * @param keyWords        搜索关键字
     * @param currentPage     当前页码
     * @param pageSizeType    页面尺寸类型
     * @param useCache        是否使用缓存
     * @return
     */
    public SearchPlaylistResult searchPlaylistSync(String keyWords, int currentPage, int pageSizeType, boolean useCache) {
        // Same paging and page check as the artist and album searches, but no searchtype is ever
        // added, so an all-letter keyword is sent the same way as any other.
        SearchPlaylistResult searchPlaylistResult = new SearchPlaylistResult(keyWords);

        if (currentPage <= 0) {
            // 页码错误
            searchPlaylistResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return searchPlaylistResult;
        }

        int length = MusicHelper.getPageSize(pageSizeType);

        HashMap<String, String> param = new HashMap<>();
        param.put("searchvalue", keyWords);
        param.put("start", String.valueOf((currentPage - 1) * length));
        param.put("rows", String.valueOf(length));

        DataAcquirer<SearchPlaylistResult> acquirer = new DataAcquirer<>();
        searchPlaylistResult = acquirer.acquire(mContext, ApiUrls.getInstance().searchPlaylistUrl,
                param, searchPlaylistResult, DataAcquirer.getCacheTime(useCache));

        return searchPlaylistResult;
    }
}
