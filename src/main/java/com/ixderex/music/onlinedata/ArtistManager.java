/*
 * Fetches artist data from a remote music service: hot, newest and lossless artist lists, lists
 * filtered by gender, region and prefix, an artist's albums and songs, and a single artist's
 * details. Most synchronous methods check the page index, fill a parameter map and hand it, with
 * an endpoint from ApiUrls, to a fresh DataAcquirer whose return value becomes the result; a page
 * index below 1 yields an object carrying ERROR_INVALID_PARAMETER and no request is made. The
 * three-string area lookup instead builds a URL, fetches it through NetRequest and parses the JSON
 * itself. Each asynchronous method wraps a synchronous one in a Job submitted to
 * DataRequestThreadPool: run stores the result in a field of the Job, and onPostRun passes that
 * field to the listener. The only shared state is the lazily created singleton; the nested
 * ArtistCode and ArtistListener types hold request codes and callbacks.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.AlbumList;
import com.ixderex.music.model.Artist;
import com.ixderex.music.model.ArtistList;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.net.NetRequest;
import com.ixderex.utils.RegionAndSexUtil;
import com.ixderex.utils.TextUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：歌手信息管理操作类</br>
 */
@Keep
public class ArtistManager {

    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully
     * constructed manager rather than a partly published reference.
     */
    private static volatile ArtistManager instance;
    /**
     * Gender codes for this outer API; they are a separate set from the ArtistCode gender codes
     * below, even where the strings match.
     */
    public static final String SEX_TYPE_MAN = "1";
    public static final String SEX_TYPE_WOMAN = "2";
    public static final String SEX_TYPE_COMBINATION = "3";
    public static final String SEX_TYPE_OTHER = "4";
    /**
     * Region codes for this outer API. The same strings mean different regions in ArtistCode, e.g.
     * "2" is AREA_TYPE_HONGKONGANDTAIWAN here but AREA_TYPE_KOREAN there, so values from the two
     * sets must not be mixed.
     */
    public static final String AREA_TYPE_CHINA = "1";
    public static final String AREA_TYPE_HONGKONGANDTAIWAN = "2";
    public static final String AREA_TYPE_EUROPE = "3";
    public static final String AREA_TYPE_JAPANANDKOREA = "4";
    public static final String AREA_TYPE_OTHER = "5";
    /**
     * Sent as categorycode by getArtistListImp; the lossless list reuses HOT_ARTIST and differs
     * only by the liteversion flag.
     */
    private static final String HOT_ARTIST = "NL_Artist_HotAll";
    private static final String NEW_ARTIST = "NL_Artist_Newest";

    protected ArtistManager(Context context) {
    }

    /**
     * Double-checked locking: the first null test skips the lock once the instance exists, and the
     * second test, inside the lock, stops two threads that both saw null from each creating a
     * manager. The context matters only on the first call; later calls return the existing
     * instance whatever context they pass.
     */
    protected static ArtistManager getInstance(Context context) {
        if (null != instance) {
            return instance;
        }
        synchronized (ArtistManager.class) {
            if (null == instance) {
                instance = new ArtistManager(context);
            }
        }
        return instance;
    }

    /**
     * 描述：按最热分页获取歌手列表(同步)</br>
     *
     * @param context      上下文
     * @param pageIndex    要获取的页数
     * @param pageSizeType 分页大小类型
     * @return ArtistList
     */
    public ArtistList getHotArtistList(Context context, int pageIndex, int pageSizeType, boolean cacheable) {
        // Not lossless, so no liteversion parameter is sent; cacheable chooses the cache time
        // through DataAcquirer.getCacheTime.
        return getArtistListImp(context, HOT_ARTIST, pageIndex, pageSizeType, false, cacheable);
    }

    /**
     * 描述：按最热分页获取歌手列表(异步)</br>
     *
     * @param context      上下文
     * @param pageIndex    要获取的页数
     * @param pageSizeType 分页大小类型
     * @param listener     获取数据监听接口
     */
    public void getHotArtistListAsync(final Context context, final int pageIndex, final int pageSizeType, final boolean cacheable,
                                      final ArtistListener listener) {
        // run fills the result field and onPostRun reads that same field, so the listener gets
        // whatever getHotArtistList returned, including the error-coded list for a page index
        // below 1.
        DataRequestThreadPool.submit(new Job() {
            ArtistList result;

            @Override
            protected void run() {
                result = getHotArtistList(context, pageIndex, pageSizeType, cacheable);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    // A null listener is allowed: the request still runs and its result is
                    // dropped. The caller's pageSizeType is passed in the slot the callback names
                    // pageSize, not the resolved page size.
                    listener.onGetHotArtistList(pageIndex, pageSizeType, result);
                }
            }
        });
    }

    public ArtistList getNewArtistList(Context context, int pageIndex, int pageSizeType, boolean useCache) {
        // Same path as the hot list, but with the newest category code.
        return getArtistListImp(context, NEW_ARTIST, pageIndex, pageSizeType, false, useCache);
    }

    public void getNewArtistListAsync(final Context context, final int pageIndex, final int pageSizeType,
                                      final boolean useCache, final ArtistListener listener) {
        DataRequestThreadPool.submit(new Job() {
            ArtistList result;

            @Override
            protected void run() {
                result = getNewArtistList(context, pageIndex, pageSizeType, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    // Newest lists come back through onGetHotArtistList, the same callback as hot
                    // lists, so a listener that issues both requests has to tell the results apart
                    // itself.
                    listener.onGetHotArtistList(pageIndex, pageSizeType, result);
                }
            }
        });
    }

    public ArtistList getLosslessArtistList(Context context, int pageIndex, int pageSizeType, boolean useCache) {
        // Uses the hot category with lossless set, which adds liteversion=Y to the request.
        return getArtistListImp(context, HOT_ARTIST, pageIndex, pageSizeType, true, useCache);
    }

    public void getLosslessArtistListAsync(final Context context, final int pageIndex, final int pageSizeType,
                                           final boolean useCache, final ArtistListener listener) {
        DataRequestThreadPool.submit(new Job() {
            ArtistList result;

            @Override
            protected void run() {
                result = getLosslessArtistList(context, pageIndex, pageSizeType, useCache);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetHotArtistList(pageIndex, pageSizeType, result);
                }
            }
        });
    }

    /**
     * Shared by the hot, newest and lossless lists. The page size comes from
     * MusicHelper.getPageSize, and the offset counts from zero: if the size came out as 20, page 3
     * gives offset 40 and length 20, and page 1 always starts at 0.
     */
    private ArtistList getArtistListImp(Context context, String cateCode, int pageIndex, int pageSizeType, boolean lossless, boolean useCache) {
        ArtistList result = new ArtistList();
        if (pageIndex <= 0) {
            result.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return result;
        }
        int pageSize = MusicHelper.getPageSize(pageSizeType);
        Map<String, String> params = new HashMap<String, String>();
        int offset = (pageIndex - 1) * pageSize;
        params.put("categorycode", cateCode);
        params.put("offset", String.valueOf(offset));
        params.put("length", String.valueOf(pageSize));
        // Only the lossless variant sends liteversion; the others leave the key out rather than
        // sending N.
        if (lossless) {
            params.put("liteversion", "Y");
        }

        // A new acquirer is made per call. The empty list built above is passed in, and the
        // acquirer's return value replaces it, so callers must read the returned object.
        DataAcquirer<ArtistList> acquirer = new DataAcquirer<>();
        result = acquirer.acquire(context, ApiUrls.getInstance().categoryArtistUrl,
                params, result, DataAcquirer.getCacheTime(useCache));
        return result;
    }

    /**
     * 获取不同地区不同性别的歌手信息
     *
     * @param gender
     * @param region
     * @param listener
     */
    public void getArtistListInArea(final Context context, final String gender, final String[] region,
                                    final int pageSize, final ArtistListener.AreaArtistListener listener) {
        // Always fetches page 1 with lossless true and no prefix. A pageSize of zero or less falls
        // back to 1000, and the callback receives the same effective size, e.g. pageSize 0 sends
        // length 1000 and reports onGetArtistInArea(1, 1000, list).
        DataRequestThreadPool.submit(new Job() {

            ArtistList result;

            @Override
            protected void run() {
                result = getArtistListSync(context, 1, pageSize > 0 ? pageSize : 1000, true, null,
                        gender, region);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetArtistInArea(1, pageSize > 0 ? pageSize : 1000, result);
                }
            }
        });
    }

    /**
     * 获取不同地区不同性别的歌手信息
     *
     * @param context
     * @param pageIndex
     * @param pageSizeType
     * @param prefix
     * @param gender
     * @param region
     * @param listener
     */
    public void getArtistListInArea(final Context context, final int pageIndex, final int pageSizeType,
                                    final String prefix, final String gender, final String[] region,
                                    final ArtistListener.AreaArtistListener listener) {
        // Unlike the overload above, this one pages with the caller's index and sends liteversion
        // N. pageSizeType goes straight through, so it is taken as the literal page length, not as
        // a size type.
        DataRequestThreadPool.submit(new Job() {
            ArtistList result;

            @Override
            protected void run() {
                result = getArtistListSync(context, pageIndex, pageSizeType, false, prefix, gender, region);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetArtistInArea(pageIndex, pageSizeType, result);
                }
            }
        });
    }

    /**
     * 获取不同地区不同性别的歌手信息（同步）
     *
     * @param context
     * @param pageIndex
     * @param pageSizeType
     * @param prefix
     * @param gender
     * @param region
     * @return ArtistList
     */
    public ArtistList getArtistListInAreaSync(Context context, int pageIndex, int pageSizeType,
                                              String prefix, String gender, String[] region) {
        // Always non-lossless; delegates to the private varargs method with the region array as
        // given.
        return getArtistListSync(context, pageIndex, pageSizeType,
                false, prefix, gender, region);
    }

    /**
     * 获取不同地区不同性别的歌手信息（同步）
     *
     * @param context
     * @param pageIndex
     * @param pageSizeType
     * @param lossless
     * @param prefix
     * @param gender
     * @param region
     * @return ArtistList
     */
    private ArtistList getArtistListSync(Context context, int pageIndex, int pageSizeType,
                                         boolean lossless, String prefix, String gender, String... region) {
        // Core of the filtered lookups. pageSizeType is used as the literal page length here and
        // is not mapped through MusicHelper.getPageSize: pageIndex 2 with pageSizeType 30 sends
        // offset 30 and length 30.
        ArtistList result = new ArtistList();
        if (pageIndex <= 0) {
            result.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return result;
        }

        Map<String, String> params = new HashMap<>();
        params.put("offset", String.valueOf((pageIndex - 1) * pageSizeType));
        params.put("length", String.valueOf(pageSizeType));

        // prefix and gender are added only when non-empty, so an empty string behaves like null
        // and that filter is left off.
        if (!TextUtil.isEmpty(prefix)) {
            params.put("prefix", prefix);
        }
        if (!TextUtil.isEmpty(gender)) {
            // The caller's gender code is translated by RegionAndSexUtil.getSex before it is sent.
            params.put("gender", RegionAndSexUtil.getSex(gender));
        }
        // region is tested only for null; an empty array is still handed to
        // RegionAndSexUtil.getArea and its result sent.
        if (null != region) {
            params.put("region", RegionAndSexUtil.getArea(region));
        }
        // liteversion is always sent here, as Y or N, unlike getArtistListImp, which sends it only
        // for lossless lists.
        params.put("liteversion", lossless ? "Y" : "N");
        DataAcquirer<ArtistList> acquirer = new DataAcquirer<>();
        // No cache time is passed, unlike the category list requests.
        result = acquirer.acquire(context, ApiUrls.getInstance().artistInfoFilteredUrl,
                params, result);
        return result;
    }

    /**
     * 描述：按歌手ID分页获取专辑列表(同步）</br>
     *
     * @param context      上下文
     * @param artistId     歌手ID
     * @param pageIndex    要获取的页数
     * @param pageSizeType 分页大小类型
     * @return AlbumList
     * @see ArtistManager.ArtistListener#onGetArtistAlbumList(int, int, AlbumList)
     */
    public AlbumList getArtistAlbumListSync(Context context, int artistId,
                                            int pageIndex, int pageSizeType) {
        // A page index below 1 returns an error-coded list without a request; artistId is not
        // range-checked here.
        AlbumList result = new AlbumList();
        if (pageIndex <= 0) {
            result.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return result;
        }
        int pageSize = MusicHelper.getPageSize(pageSizeType);
        Map<String, String> params = new HashMap<String, String>();
        int offset = (pageIndex - 1) * pageSize;
        params.put("artistid", String.valueOf(artistId));
        // itemtype is fixed to FTD, so only the artist and the paging vary between calls.
        params.put("itemtype", "FTD");
        params.put("offset", String.valueOf(offset));
        params.put("length", String.valueOf(pageSize));

        DataAcquirer<AlbumList> acquirer = new DataAcquirer<AlbumList>();
        result = acquirer.acquire(context, ApiUrls.getInstance().artistAlbumUrl,
                params, result);
        return result;
    }

    /**
     * 描述：按歌手ID分页获取专辑列表(异步)</br>
     *
     * @param context      上下文
     * @param artistId     歌手ID
     * @param pageIndex    要获取的页数
     * @param pageSizeType 分页大小类型
     * @param listener     获取数据监听接口
     * @see ArtistManager.ArtistListener#onGetArtistAlbumList(int, int, AlbumList)
     */
    public void getArtistAlbumListAsync(final Context context, final int artistId,
                                        final int pageIndex, final int pageSizeType,
                                        final ArtistListener listener) {
        // The callback receives the caller's pageSizeType in its pageSize slot, not the resolved
        // size.
        DataRequestThreadPool.submit(new Job() {
            AlbumList result;

            @Override
            protected void run() {
                result = getArtistAlbumListSync(context, artistId, pageIndex, pageSizeType);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetArtistAlbumList(pageIndex, pageSizeType, result);
                }
            }
        });
    }

    /**
     * 描述：按歌手ID分页获取歌曲列表（最热歌曲，同步）</br>
     *
     * @param context      上下文
     * @param artistId     歌手ID
     * @param pageIndex    要获取的页数
     * @param pageSizeType 分页大小类型
     * @return MusicList
     */
    public MusicList getArtistMusicList(Context context, int artistId, int pageIndex, int pageSizeType) {
        // Non-lossless path, which requests the MP3-128K-FTD subitem type.
        return getArtistMusicListImp(context, artistId, pageIndex, pageSizeType, false);
    }

    /**
     * 描述：按歌手ID分页获取歌曲列表（最热歌曲，异步）</br>
     *
     * @param context      上下文
     * @param artistId     歌手ID
     * @param pageIndex    要获取的页数
     * @param pageSizeType 分页大小类型
     * @param listener     获取数据监听接口
     */
    public void getArtistMusicListAsync(final Context context, final int artistId, final int pageIndex,
                                        final int pageSizeType, final ArtistListener listener) {
        DataRequestThreadPool.submit(new Job() {
            MusicList result;

            @Override
            protected void run() {
                result = getArtistMusicList(context, artistId, pageIndex, pageSizeType);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetArtistMusicList(pageIndex, pageSizeType, result);
                }
            }
        });
    }

    /**
     * 描述：按歌手ID分页获取歌曲列表（无损歌曲，同步）</br>
     *
     * @param context      上下文
     * @param artistId     歌手ID
     * @param pageIndex    要获取的页数
     * @param pageSizeType 分页大小类型
     * @return MusicList
     */
    public MusicList getArtistLosslessMusicList(Context context, int artistId, int pageIndex,
                                                int pageSizeType) {
        return getArtistMusicListImp(context, artistId, pageIndex, pageSizeType, true);
    }

    /**
     * 描述：按歌手ID分页获取歌曲列表（无损歌曲，异步）</br>
     *
     * @param context      上下文
     * @param artistId     歌手ID
     * @param pageIndex    要获取的页数
     * @param pageSizeType 分页大小类型
     * @param listener     获取数据监听接口
     */
    public Job getArtistLosslessMusicListAsync(final Context context, final int artistId,
                                               final int pageIndex, final int pageSizeType, final ArtistListener listener) {
        // Builds the Job first so it can be both submitted and returned, giving the caller a
        // handle on the request; the album and plain song variants above return nothing.
        Job job = new Job() {
            private MusicList result;

            @Override
            protected void run() {
                result = getArtistLosslessMusicList(context, artistId, pageIndex, pageSizeType);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetArtistMusicList(pageIndex, pageSizeType, result);
                }
            }
        };
        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * Checks the page, converts the size type and computes the offset as (pageIndex - 1) *
     * pageSize. The lossless flag only switches subitemtype between MP3-320K-FTD and MP3-128K-FTD;
     * the endpoint and the other parameters stay the same.
     */
    private MusicList getArtistMusicListImp(Context context, int artistId,
                                            int pageIndex, int pageSizeType, boolean lossless) {
        MusicList result = new MusicList();
        if (pageIndex <= 0) {
            result.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return result;
        }
        String artistIdStr = String.valueOf(artistId);
        int pageSize = MusicHelper.getPageSize(pageSizeType);
        Map<String, String> params = new HashMap<String, String>();
        int offset = (pageIndex - 1) * pageSize;
        params.put("artistid", artistIdStr);
        params.put("offset", String.valueOf(offset));
        params.put("length", String.valueOf(pageSize));

        if (lossless) {
            params.put("subitemtype", "MP3-320K-FTD");
        } else {
            params.put("subitemtype", "MP3-128K-FTD");
        }
        DataAcquirer<MusicList> acquirer = new DataAcquirer<>();
        result = acquirer.acquire(context, ApiUrls.getInstance().artistItemBySubItemTypePagedUrl, params,
                result);

        return result;
    }

    private MusicList getMusicList(Context context, long albumId, int pageSizeType) {
        MusicList result = new MusicList();
        if (albumId < 0) {
            result.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return result;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("albumid", String.valueOf(albumId));
        params.put("subitemtype", "MP3-128K-FTD");
        params.put("offset", "0");
        params.put("length", String.valueOf(MusicHelper.getPageSize(pageSizeType)));
        DataAcquirer<MusicList> acquirer = new DataAcquirer<MusicList>();
        result = acquirer.acquire(context, ApiUrls.getInstance().albumItemBySubItemTypePagedUrl,
                params, result);
        return result;
    }

    /**
     * 描述：获取歌手信息，获取数据时有网络请求不能在UI线程中使用。</br>
     *
     * @param context  上下文
     * @param artistId 歌手ID
     * @return Artist
     * @see Artist
     */
    public Artist getArtistSync(Context context, int artistId) {
        // Only a negative id is rejected; zero passes through to the request. The returned object
        // is whatever the acquirer gives back for the prefilled Artist.
        Artist result = new Artist();
        if (artistId < 0) {
            result.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return result;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("artistid", String.valueOf(artistId));

        DataAcquirer<Artist> acquirer = new DataAcquirer<Artist>();
        result = acquirer.acquire(context, ApiUrls.getInstance()
                .artistInfoAltUrl, params, result);
        return result;
    }

    /**
     * Same shape as the other async wrappers, but it returns the submitted Job, and onPostRun
     * forwards the Artist to onGetArtist with no page information.
     */
    public Job getArtistAsync(final Context context, final int artistId,
                              final ArtistListener listener) {
        Job job = new Job() {
            Artist result;

            @Override
            protected void run() {
                result = getArtistSync(context, artistId);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetArtist(result);
                }
            }
        };

        DataRequestThreadPool.submit(job);
        return job;
    }

    /**
     * 按歌手ID获取歌手列表
     *
     * @param context
     * @param artistId
     * @return
     */
    public List<Artist> getArtistListSync(final Context context, final String artistId) {
        // A null id returns null rather than an empty list, so callers of this method and of
        // onGetArtistList must handle null.
        if (null == artistId) {
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("artistid", String.valueOf(artistId));

        DataAcquirer<ArtistList> acquirer = new DataAcquirer<ArtistList>();
        // Uses the same endpoint as getArtistSync but parses the reply into an ArtistList. Only
        // its items are returned; the list's error code is not passed on.
        ArtistList result = acquirer.acquire(context, ApiUrls.getInstance()
                .artistInfoAltUrl, params, new ArtistList());
        return result.getItems();
    }

    /**
     * The listener receives the bare item list, which is null when artistId was null.
     */
    public void getArtistListAsync(final Context context, final String artistId,
                                   final ArtistListener.OnGetArtistListListener listener) {
        DataRequestThreadPool.submit(new Job() {
            private List<Artist> result;

            @Override
            protected void run() {
                result = getArtistListSync(context, artistId);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetArtistList(result);
                }
            }
        });
    }

    /**
     * 描述：按分类ID分页获取歌手列表(同步）</br>
     *
     * @param context      上下文
     * @param categoryId   分类ID
     * @param pageIndex    要获取的页数
     * @param pageSizeType 分页大小类型
     * @return ArtistList
     * @see ArtistListener#onGetHotArtistList
     */
    private ArtistList getHotArtistListSync(Context context, String categoryId, int pageIndex,
                                            int pageSizeType, boolean cacheable) {
        // Differs from getArtistListImp by sending the category as categoryid rather than
        // categorycode, and by never sending liteversion; both use categoryArtistUrl and honour
        // the cache flag.
        ArtistList result = new ArtistList();
        if (pageIndex <= 0) {
            result.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return result;
        }
        int pageSize = MusicHelper.getPageSize(pageSizeType);
        Map<String, String> params = new HashMap<String, String>();
        int offset = (pageIndex - 1) * pageSize;
        params.put("categoryid", String.valueOf(categoryId));
        params.put("offset", String.valueOf(offset));
        params.put("length", String.valueOf(pageSize));

        DataAcquirer<ArtistList> acquirer = new DataAcquirer<ArtistList>();
        result = acquirer.acquire(context, ApiUrls.getInstance().categoryArtistUrl,
                params, result, DataAcquirer.getCacheTime(cacheable));
        return result;
    }

    /**
     * 描述：按分类ID分页获取歌手列表(异步）</br>
     *
     * @param context      上下文
     * @param categoryId   分类ID
     * @param pageIndex    要获取的页数
     * @param pageSizeType 分页大小类型
     * @see ArtistListener#onGetHotArtistList
     */
    public void getHotArtistListAsync(final Context context, final String categoryId,
                                      final int pageIndex, final int pageSizeType, final boolean cacheable,
                                      final ArtistListener listener) {
        // Overload of getHotArtistListAsync told apart by the String categoryId. It reports
        // through the same onGetHotArtistList callback.
        DataRequestThreadPool.submit(new Job() {

            ArtistList result;

            @Override
            protected void run() {
                result = getHotArtistListSync(context, categoryId, pageIndex, pageSizeType, cacheable);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetHotArtistList(pageIndex, pageSizeType, result);
                }
            }
        });
    }

    /**
     * 获取不同地区不同性别的歌手信息（异步）
     *
     * @param prefix   前缀
     * @param gender   性别
     * @param area     地区
     * @param listener
     */
    public void getArtistListInAreaAsync(final String prefix, final String gender, final String area,
                                         final ArtistListener.AreaArtistListener listener) {
        // Reports page 1 and size 1000 whatever the server returned, because this request carries
        // no paging parameters.
        DataRequestThreadPool.submit(new Job() {

            ArtistList result;

            @Override
            protected void run() {
                result = getArtistListInAreaSync(prefix, gender, area);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetArtistInArea(1, 1000, result);
                }
            }
        });
    }

    /**
     * 获取不同地区不同性别的歌手信息（同步）
     *
     * @param prefix   前缀
     * @param gender   性别
     * @param area     地区
     */
    public ArtistList getArtistListInAreaSync(final String prefix, final String gender, final String area) {
        // Ignores the caller-context path used elsewhere: it builds one URL from gender, area and
        // prefix, fetches it with NetRequest.executeZipRequest using the SDKEngine context, and
        // parses the JSON here.
        ArtistList result = new ArtistList();

        String mUrl = ApiUrls.getInstance().buildArtistImageUrl(gender, area, prefix);

        try {
            final String imageJson = NetRequest
                    .executeZipRequest(SDKEngine.getInstance().getContext(), mUrl);

            // parseJson runs before OK is set, so a JSONException thrown while parsing leaves the
            // list marked ERROR_JSON instead of OK.
            if (!TextUtil.isEmpty(imageJson)) {
                JSONObject jsonObj = new JSONObject(imageJson);
                result.parseJson(jsonObj);
                result.setErrorCode(BaseObject.OK);
            } else {
                result.setErrorCode(BaseObject.NO_DATA);
                result.setErrorDescription("没有数据");
            }
        } catch (IOException e) {
            result.setErrorCode(BaseObject.ERROR_HTTP_REQUEST_ERROR);
            result.setErrorDescription("网络访问错误");
        } catch (JSONException e) {
            result.setErrorCode(BaseObject.ERROR_JSON);
            result.setErrorDescription("JSON解析错误");
        }

        return result;
    }

    /**
     * Gender, area and genre codes as strings. The area numbering differs from the outer AREA_TYPE
     * constants, e.g. "4" is AREA_TYPE_ENGLISH here but AREA_TYPE_JAPANANDKOREA outside.
     * ArtistCode is declared as an inner class, but its static final strings are compile-time
     * constants, so they can be read as ArtistManager.ArtistCode.GENDER_TYPE_ALL without an
     * instance.
     */
    @Keep
    public class ArtistCode {
        /**
         * 性别
         * <p/>
         * "0"表示不限，"1"表示男，"2"表示女，"3"表示组合
         */
        public final static String GENDER_TYPE_ALL = "0";
        public final static String GENDER_TYPE_MAN = "1";
        public final static String GENDER_TYPE_WOMAN = "2";
        public final static String GENDER_TYPE_GROUP = "3";

        /**
         * 地区
         * <p/>
         * "0"表示全部，"1"表示华语，"2"韩国，"3"表示日本,"4"表示欧美，"5"表示其他， "6"表示港台，"7"表示日韩
         */
        public final static String AREA_TYPE_ALL = "0";
        public final static String AREA_TYPE_CHINESE = "1";
        public final static String AREA_TYPE_KOREAN = "2";
        public final static String AREA_TYPE_JAPANESE = "3";
        public final static String AREA_TYPE_ENGLISH = "4";
        public final static String AREA_TYPE_OTHER = "5";
        public final static String AREA_TYPE_HK_TW = "6";
        public final static String AREA_TYPE_JP_KR = "7";

        /**
         * 流派
         */
        public final static String GENRE_TYPE_ALL = "0";
        public final static String GENRE_TYPE_POPULAR = "1";
        public final static String GENRE_TYPE_HIP_HOP = "2";
        public final static String GENRE_TYPE_ROCK = "3";
        public final static String GENRE_TYPE_ELECTRONICS = "4";
        public final static String GENRE_TYPE_BALLAD = "5";
        public final static String GENRE_TYPE_RB = "6";
        public final static String GENRE_TYPE_FOLK_SONG = "7";
        public final static String GENRE_TYPE_LIGHT_MUSIC = "8";
        public final static String GENRE_TYPE_SIR = "9";
        public final static String GENRE_TYPE_CLASSICAL = "10";
        public final static String GENRE_TYPE_RURAL = "11";
        public final static String GENRE_TYPE_BLUES = "12";
    }

    /**
     * Callbacks for the asynchronous methods: onGetArtist for getArtistAsync, onGetArtistAlbumList
     * and onGetArtistMusicList for album and song pages, and onGetHotArtistList for the hot,
     * newest, lossless and category lists. The nested OnGetArtistListListener and
     * AreaArtistListener serve getArtistListAsync and the area lookups, which take those types
     * instead of ArtistListener.
     */
    @Keep
    public interface ArtistListener {
        /**
         * 描述：获取歌手信息</br>
         *
         * @param artist 歌手信息实例
         */
        void onGetArtist(Artist artist);

        /**
         * 描述：获取歌手对应的最热(the most popular)专辑列表</br>
         *
         * @param pageIndex  页数
         * @param pageSize   页大小
         * @param albumList  专辑列表
         */
        void onGetArtistAlbumList(int pageIndex, int pageSize, AlbumList albumList);

        /**
         * 描述：获取歌手对应的最热(the most popular)歌曲列表</br>
         *
         * @param pageIndex   页数
         * @param pageSize    页大小
         * @param musicList   歌曲列表
         */
        void onGetArtistMusicList(int pageIndex, int pageSize, MusicList musicList);

        /**
         * 描述：获取歌手对应的最热(Hottest)歌手列表</br>
         *
         * @param pageIndex  页数
         * @param pageSize   页大小
         * @param artistList 歌手列表
         */
        void onGetHotArtistList(int pageIndex, int pageSize, ArtistList artistList);

        /**
         * 描述：按ID获取歌手列表的回调</br>
         */
        @Keep
        public interface OnGetArtistListListener {

            /**
             * 通过Id获取对应的歌手列表
             *
             * @param artistList 艺人信息列表
             */
            void onGetArtistList(List<Artist> artistList);
        }

        /**
         * 描述：获取歌手对应不同地区不同性别的数据</br>
         */
        @Keep
        public interface AreaArtistListener {

            /**
             * @param pageIndex  页数
             * @param pageSize   页大小
             * @param artistList 歌手列表
             */
            void onGetArtistInArea(int pageIndex, int pageSize, ArtistList artistList);
        }


    }
}
