/*
 * Fetches song details, playable or downloadable file links and share data from online endpoints,
 * and validates downloads. Each synchronous method builds a request parameter map and hands it to
 * DataAcquirer with an empty or pre-filled result model. Bad input is answered with an error code
 * set on that model, with no network call. Each asynchronous method wraps the matching synchronous
 * call in a Job on DataRequestThreadPool and hands the result to an optional listener.
 * getMusicFileSync runs its steps in a fixed order: refresh the song, validate, optionally check
 * payment, report the behavior, confirm the link, then record statistics.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicFile;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.PayOrder;
import com.ixderex.music.model.ShareMusic;
import com.ixderex.music.model.User;
import com.ixderex.statistics.OperationStatics;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

/**
 * MusicManager,处理和歌曲相关的逻辑，目前包括：
 *  1、单个歌曲信息；
 *  2、歌曲文件信息（收听、缓存、下载）；
 *  3、歌曲分享；
 *
 *  分同步和异步两类接口；下载/收听接口涉及到歌曲可下载性。
 */
@Keep
public class MusicManager {

    /**
     * Context passed to every DataAcquirer call and behavior report. It is fixed by whichever
     * caller first creates the singleton.
     */
    private Context mContext;
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built instance.
     */
    private static volatile MusicManager instance;

    public static final String TYPE_LISTEN = "Streaming";
    public static final String TYPE_DOWNLOAD = "Download";
    /**
     * Private: callers never pass this type. getMusicFileSync switches to it from TYPE_DOWNLOAD
     * when a song's exclusivity is 11.
     */
    private static final String TYPE_CACHE = "Cache";

    /**
     * Passed as the last argument to DataAcquirer.acquire in getMusicSync.
     */
    public static final int TYPE_GET_BITRATE = 3;

    /**
     * Bitrate codes are sent as "bit" when fetching a song and as "subitemtype" when confirming a
     * file link.
     */
    public static final String BITRATE_128K = "MP3-128K-FTD";
    public static final String BITRATE_192K = "MP3-192K-FTD";
    public static final String BITRATE_256K = "MP3-256K-FTD";
    public static final String BITRATE_320K = "MP3-320K-FTD";
    public static final String BITRATE_FLAC = "FLAC-1000K-FTD";

    // 可否下载
    public static final int DOWNLOAD_DEFAULT = 3000;
    /**
     * Nonzero validation results other than DOWNLOAD_DEFAULT and DOWNLOAD_ALAKA are copied
     * straight into the returned MusicFile's error code.
     */
    public static final int DOWNLOAD_NOT_VIP = 3001;
    public static final int DOWNLOAD_VIP_EXPIRED = 3002;
    public static final int DOWNLOAD_MAX_COUNT = 3003;
    public static final int DOWNLOAD_UNKNOWN_TYPE = 3004;
    /**
     * Set by this class itself when confirm parameters are empty or the song refresh fails.
     */
    public static final int DOWNLOAD_REQUEST_DOWNLOAD_ERROR = 3005;
    public static final int DOWNLOAD_STREAMING = 3006;
    /**
     * When validation returns this value and a user is logged in, getMusicFileSync asks PayManager
     * for an order before allowing the file.
     */
    public static final int DOWNLOAD_ALAKA = 3007;

    private MusicManager() {
    }

    /**
     * Double-checked locking. Once an instance exists, later calls return it and ignore their
     * context argument.
     */
    public static MusicManager getInstance(Context context) {
        if (null != instance) {
            return instance;
        }
        synchronized (MusicManager.class) {
            if (null == instance) {
                instance = new MusicManager(context);
            }
        }
        LogUtil.d("MusicManager", "getInstance");
        return instance;
    }

    private MusicManager(Context context) {
        this.mContext = context;
    }

    @Keep
    public interface MusicListener {
        /**
         * Receives the song from getMusicAsync or getMusicInfo. The result may carry an error code
         * instead of data.
         */
        void onGetMusic(Music music);

        /**
         * Receives the MusicFile from getMusicFileAsync. On any failed step it holds an error code
         * and description.
         */
        void onGetMusicFile(MusicFile musicFile);
    }

    /**
     * 同步接口：建议在子线程中执行
     */
    public Music getMusicSync(final long itemId, String bitrate) {
        // The model is passed into acquire as the target, and the returned object replaces it. An
        // itemId of 0 or less returns at once with ERROR_INVALID_PARAMETER.
        Music music = new Music();
        if (itemId <= 0) {
            music.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return music;
        }
        music.mId = String.valueOf(itemId);
        String url = ApiUrls.getInstance().itemInfoUrl;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("itemid", String.valueOf(itemId));
        params.put("liteversion", "N"); // 是否获取精简版
        // An empty bitrate leaves "bit" out, so the server picks the spec. A given bitrate is also
        // stored on the model.
        if (!TextUtil.isEmpty(bitrate)) {
            music.bitrate = bitrate;
            params.put("bit", bitrate);
        }
        DataAcquirer<Music> dataAcquirer = new DataAcquirer<Music>();
        music = dataAcquirer.acquire(mContext, url, params, music,
                DataAcquirer.getCacheTime(true), TYPE_GET_BITRATE);

        return music;
    }

    /**
     * 异步接口
     */
    public void getMusicInfo(final long itemId, final MusicListener listener) {
        // Always asks for the 128K spec.
        getMusicAsync(itemId, BITRATE_128K, listener);
    }

    /**
     * 异步接口
     * 通过指定bitrate参数，可以判断此歌曲有无此规格；或者强制指定规格下发。
     */
    public void getMusicAsync(final long itemId, final String bitrate,
                                   final MusicListener listener) {
        // run performs the blocking fetch on the pool and keeps the result in the job. onPostRun
        // then passes it to the listener, which may be null.
        Job job = new Job() {
            Music music;

            @Override
            protected void run() {
                music = getMusicSync(itemId, bitrate);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetMusic(music);
                }
            }
        };
        DataRequestThreadPool.submit(job);
    }

    /**
     * 同步接口
     */
    private MusicFile confirmDownloadMusic(String songId, String dlType, String bitrate) {
         // Returns DOWNLOAD_REQUEST_DOWNLOAD_ERROR without a request if the song id, bitrate or
         // type is empty. Otherwise it asks the confirm endpoint for the file link of the current
         // member, with getCacheTime(false).
         MusicFile musicFile = new MusicFile();
        if (TextUtil.isEmpty(songId) || TextUtil.isEmpty(bitrate) || TextUtil.isEmpty(dlType)) {
            musicFile.setErrorCode(DOWNLOAD_REQUEST_DOWNLOAD_ERROR);
            return musicFile;
        }
        musicFile.mId = songId;
        musicFile.mFileBitrate = bitrate;
        String url = ApiUrls.getInstance().confirmDownloadUrl;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("itemid", songId);
        params.put("memberid", SDKEngine.getInstance().getMemberId());
        params.put("dltype", dlType);
        params.put("subitemtype", bitrate);
        params.put("ssl", "N");
        DataAcquirer<MusicFile> dataAcquirer = new DataAcquirer<MusicFile>();
        return dataAcquirer.acquire(mContext, url, params, musicFile, DataAcquirer.getCacheTime(false));
    }

    /**
     * 自定义 isDownloadValidate 请重写本接口，默认不做任何限制
     *
     * DOWNLOAD_DEFAULT = 3000；
     * DOWNLOAD_NOT_VIP = 3001;DOWNLOAD_VIP_EXPIRED = 3002;DOWNLOAD_MAX_COUNT = 3003;
     * DOWNLOAD_UNKNOWN_TYPE = 3004;
     */
    public int isDownloadValidate(Context context, int type, String urlType, String bitrate) {
        // As shown, it returns DOWNLOAD_DEFAULT for every input. In getMusicFileSync the
        // validation therefore passes, and the pay-order branch is not reached.
        return DOWNLOAD_DEFAULT;
    }


    /**
     * 异步接口
     * 下载可行性验证接口
     */
    public void isDownloadValidate(final Context context, final int type, final String urlType, final String bitrate,
                                        final ValidateListener listener) {
        // Runs the four-argument validation on the pool and reports the int result through
        // ValidateListener.
        Job job = new Job() {
            int validateResult;

            @Override
            protected void run() {
                validateResult = isDownloadValidate(context, type, urlType, bitrate);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onResult(validateResult);
                }
            }
        };
        DataRequestThreadPool.submit(job);
    }


    /**
     * 同步接口，调用方建议在子线程中执行
     */
    public MusicFile getMusicFileSync(Music music, String urlType, String bitrate) {
        // music must be non-null with a numeric mId, because it is parsed with Long.parseLong.
        // Early errors return a MusicFile holding the caller's music, not the refreshed one.
        MusicFile musicFile = new MusicFile();
        musicFile.setMusic(music);

        // 获取码率
        music = getMusicSync(Long.parseLong(music.mId), bitrate);
        if (!music.isAvailable()) {
            musicFile.setErrorCode(DOWNLOAD_REQUEST_DOWNLOAD_ERROR);
            musicFile.setErrorDescription("Music info error");
            return musicFile;
        }

        // 请求，规则验证
        LogUtil.w("Job", "getMusicFile " + music.mTitle + ", exclusivity:" + music.mExclusivity + ", urlType:" + urlType + ", bitrate:" + bitrate);
        int validateResult = isDownloadValidate(mContext, music.mExclusivity, urlType, bitrate);
        LogUtil.d("Job", "getMusicFileSync isDownloadValidate: " + validateResult);
        User user = SDKEngine.getInstance().getUser();
        // Example: with result 3007 and no logged-in user, the else-if applies, because 3007 is
        // not 3000. The file then fails with error code 3007.
        if (null != user && DOWNLOAD_ALAKA == validateResult) {
            LogUtil.d("Job", "isPayMusic puid=" + user.getUid() + ", songId=" + music.mId);
            PayOrder payOrder = OnlineManagerEngine.getInstance().getPayManager().isPayMusicSync(user.getUid(), Integer.parseInt(music.mId));
            // Only an available order whose code is 1 lets the flow continue. Otherwise the
            // order's own code becomes the file's error code.
            if (payOrder.isAvailable() && 1 == payOrder.getCode()) {
                // 可以下载/收听/缓存
            } else {
                musicFile.setErrorCode(payOrder.getCode());
                musicFile.setErrorDescription("Music order error");
                return musicFile;
            }
        } else if (DOWNLOAD_DEFAULT != validateResult) { // 不可下载
            musicFile.setErrorCode(validateResult);
            musicFile.setErrorDescription("Download validate error");
            return musicFile;
        }

        String realUrlType = urlType;
        // For exclusivity 11 a download is reported and confirmed as a cache. Listen and cache
        // requests are unchanged.
        if (11 == music.mExclusivity) {
            if (TYPE_DOWNLOAD.equals(urlType)) {
                realUrlType = TYPE_CACHE;
            }
        }

        // 下载/收听/缓存行为上报
        BehaviorManager behaviorManager = OnlineManagerEngine.getInstance(mContext).getBehaviorManager(mContext);
        // 异步，非阻塞
        if (TYPE_DOWNLOAD.equals(realUrlType)) {
            // An urlType that matches none of the three types sends no report. It still reaches
            // confirmDownloadMusic.
            behaviorManager.downloadMusicAsync(mContext, music.mId);
        } else if (TYPE_LISTEN.equals(realUrlType)) {
            behaviorManager.listenMusicAsync(mContext, music.mId);
        } else if (TYPE_CACHE.equals(realUrlType)) {
            behaviorManager.cacheMusicAsync(mContext, music.mId);
        }

        // 获取
        musicFile = confirmDownloadMusic(String.valueOf(music.mId), realUrlType, bitrate);
        musicFile.setMusic(music);
        // KOR 修改ks链接
        if (SDKEngine.getInstance().isKor() && null != musicFile.mFileLink) {
            // The rewrite only runs when a link exists.
            musicFile.mFileLink = replaceFilelink(musicFile.mFileLink);
        }

        // 埋点
        if (TYPE_DOWNLOAD.equals(realUrlType) || TYPE_CACHE.equals(realUrlType)) { // 下载/缓存
            // Statistics are recorded with the requested bitrate whether or not the confirm call
            // succeeded. The download and cache types share one event code, and listening uses
            // another.
            new OperationStatics(2000013, music, OperationStatics.parseBitrate(bitrate));
        } else if (TYPE_LISTEN.equals(realUrlType)) { // 收听
            new OperationStatics(2000012, music, OperationStatics.parseBitrate(bitrate));
        }

        return musicFile;
    }

    private String replaceFilelink(String musicFilelink)  {
        String url = musicFilelink;
        int beg;
        String prefix = "http://";
        String prefix2 = "https://";
        if (url.startsWith(prefix)) {
            beg = url.indexOf(prefix) + prefix.length();
        } else if (url.startsWith(prefix2)){
            beg = url.indexOf(prefix2) + prefix2.length();
        } else {
            beg = -1;
        }
        if (beg > 0) {
            beg = url.indexOf("/", beg);
            return "http://ks.cdn.example" + url.substring(beg);
        } else {
            return musicFilelink;
        }
    }

    /**
     * 异步接口
     */
    public void getMusicFileAsync(final Music music, final String urlType, final String bitrate,
                                   final MusicListener listener) {

        // Same Job pattern: the full getMusicFileSync chain runs on the pool, then the MusicFile
        // goes to onGetMusicFile.
        Job job = new Job() {
            MusicFile musicFile;

            @Override
            protected void run() {
                musicFile = getMusicFileSync(music, urlType, bitrate);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onGetMusicFile(musicFile);
                }
            }
        };
        DataRequestThreadPool.submit(job);
    }


    /**
     * 同步接口
     * @param msg 说说，自定义的备注说明。
     */
    public ShareMusic shareMusicSync(long itemId, String msg) {
        // mItemId is set before validation, so even an invalid result carries the id. An itemId of
        // 0 or less returns before any request or statistics.
        ShareMusic shareMusic = new ShareMusic();
        shareMusic.mItemId = String.valueOf(itemId);
        if (itemId <= 0) {
             shareMusic.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            return shareMusic;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("memberid", SDKEngine.getInstance().getMemberId());
        params.put("itemid", String.valueOf(itemId));
        // The optional message is only sent when non-empty.
        if (!TextUtil.isEmpty(msg)) {
            params.put("message", msg);
        }
        shareMusic = new DataAcquirer<ShareMusic>().acquire(mContext, ApiUrls.getInstance().shareSongUrl, params,
                shareMusic, DataAcquirer.getCacheTime(true));

        // Only a successful share triggers a second, synchronous request for the lyric URL.
        if (shareMusic.isAvailable()) {
            // 填充歌词Url
            shareMusic.mLrcUrl = OnlineManagerEngine.getInstance(mContext).getLyricManager(mContext).getLyricUrlSync(itemId);
        }

        // Recorded for every share request that passes the id check, successful or not.
        new OperationStatics(2000014, itemId);  // 埋点

        return shareMusic;
    }


    /**
     * 异步接口
     */
    public void shareMusicAsync(final long itemId, final String msg, final ShareListener listener) {
        // Delivers shareMusicSync's result to ShareListener once the pool has run it.
        Job job = new Job() {
            ShareMusic shareMusic;

            @Override
            protected void run() {
                shareMusic = shareMusicSync(itemId, msg);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onShareMusic(shareMusic);
                }
            }
        };
        DataRequestThreadPool.submit(job);
    }

    // 歌曲分享回调
    @Keep
    public interface ShareListener {
        void onShareMusic(ShareMusic shareMusic);
    }

    @Keep
    public interface ValidateListener {
        void onResult(int validateResult);
    }

    /**
     * 同步接口
     */
    public MusicList getItemInfo(Context context, String itemId) {
        // Uses the same item-info endpoint as getMusicSync, but it parses into a MusicList, sends
        // only itemid and uses a literal cache time of 3. An empty id gives NO_DATA.
        MusicList result = new MusicList();
        if (TextUtils.isEmpty(itemId)) {
            result.setErrorCode(BaseObject.NO_DATA);
            result.setErrorDescription("no data");
            return result;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("itemid", itemId);
        result = new DataAcquirer<MusicList>()
                .acquire(context, ApiUrls.getInstance().itemInfoUrl,
                        params, result, 3L);
        return result;
    }

    /**
     * 同步接口
     */
    public MusicList getItemInfoEx(Context context, String itemId) {
        // Identical to getItemInfo except for the itemInfoExUrl endpoint.
        MusicList result = new MusicList();
        if (TextUtils.isEmpty(itemId)) {
            result.setErrorCode(BaseObject.NO_DATA);
            result.setErrorDescription("no data");
            return result;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("itemid", itemId);
        result = new DataAcquirer<MusicList>()
                .acquire(context, ApiUrls.getInstance().itemInfoExUrl,
                        params, result, 3L);
        return result;
    }

    /**
     * 异步接口
     */
    public void isDownloadValidate(final Context context,final Music music, final String urlType, final String bitrate,
                                   final ValidateListener listener) {
        // Takes exclusivity from the given music rather than an int, then runs the same validation
        // on the pool.
        Job job = new Job() {
            int validateResult;

            @Override
            protected void run() {
                validateResult = isDownloadValidate(context, music.mExclusivity, urlType, bitrate);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onResult(validateResult);
                }
            }
        };
        DataRequestThreadPool.submit(job);
    }
}
