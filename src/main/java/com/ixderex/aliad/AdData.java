/*
 * Fetches targeted ads for an ad slot, caches them, downloads their media files and reports
 * impression, click, play and download events. getAdsAsync first answers from cached entries whose
 * stored targeting hashes match the caller's context. It then always submits a network refresh
 * through getAdsSync, whose result reaches the listener only when no cached entry matched.
 * getAdsSync replaces a slot's cached entries with the first parsed creative and hands it to
 * addCacheEntry, which stores it and downloads its files while keeping the cache folder bounded.
 * The goto methods turn click URLs with known prefixes into activity launches carrying the id that
 * follows the prefix.
 */
package com.ixderex.aliad;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.Keep;

import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.MinPriorityThreadPool;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.TextUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

@Keep
public class AdData {

    private static final String TAG = AdData.class.getSimpleName();
    /**
     * 阿里妈妈个性化投放的平台id
     */
    @SuppressWarnings({"unused"})
    public static int ADID_BEFORE = 66270492;
    @SuppressWarnings({"unused"})
    public static int ADID_AFTER = 69384994;
    @SuppressWarnings({"unused"})
    public static int ADID_PAUSE = 69770247;

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    private static volatile AdData mInstance;

    /**
     * Kept from the first getInstance call and used for building URLs, downloads, cache paths and
     * report requests.
     */
    private Context mContext;

    /**
     * Ad entry store that is queried by slot id and a time in seconds, cleared per slot and added
     * to on each refresh.
     */
    private AdCacheDao mController;

    /**
     * Builds bid URLs, fetches and parses responses and downloads files; shared by the refresh
     * jobs and every report thread.
     */
    private AdRequestClient mHttpHelper = new AdRequestClient();

    //100m缓存空间
    private static final long MAX_CACHE_SIZE = 100 * 1024 * 1024;

    //跳转页面的类型
    private static final String GOTO_ALBUM = "http://www.music-app.example/albumid=";
    private static final String GOTO_RANK = "http://www.music-app.example/rankid=";
    private static final String GOTO_PLAYLIST = "http://www.music-app.example/playlistid=";
    private static final String GOTO_FM = "http://www.music-app.example/fmid=";
    /**
     * All four extra names share the value "album_id", so the launched activity reads every kind
     * of id from the same key.
     */
    public static final String EXTRA_ALBUM_ID = "album_id";
    public static final String EXTRA_RANK_ID = EXTRA_ALBUM_ID;
    public static final String EXTRA_PLAYLIST_ID = EXTRA_ALBUM_ID;
    public static final String EXTRA_FM_ID = EXTRA_ALBUM_ID;


    /**
     * 获取单例
     */
    public static AdData getInstance(Context context) {
        // Fast path without locking once the instance exists; the context argument of later calls
        // is ignored.
        if (null != mInstance) {
            return mInstance;
        }
        // The second check inside the lock stops two racing first callers from each creating an
        // instance.
        synchronized (AdData.class) {
            if (null == mInstance) {
                mInstance = new AdData(context);
            }
        }
        return mInstance;
    }

    private AdData(Context context) {
        mContext = context;
        mController = AdCacheDao.getInstance(context);
    }

    /**
     * 异步获取广告
     *
     * @param adplatformid 广告位id
     * @param dingxiang    投放关键字
     * @param image_width  广告尺寸
     * @param image_height 广告尺寸
     */
    public void getAdsAsync(final int adplatformid,
                            final String dingxiang,
                            final int image_width, final int image_height,
                            final String song_id, final String song_name, final String[] artist_name,
                            final OnAdDataListener listener) {
        // Stays true unless a cached entry matches; it decides whether the refresh result is
        // delivered later.
        boolean needRefresh = true;
        // The time is passed in whole seconds, milliseconds divided by 1000, so 5,500 ms becomes
        // 5.
        List<CacheEntry> list = mController.queryEntries(adplatformid, System.currentTimeMillis() / 1000);
        if (null != list) {
            for (CacheEntry cacheEntry : list) {
                //查询到的结果符合投放关键字, 直接返回结果
                if (compareDingXiang(cacheEntry.getDingXiang(), cacheEntry.getDingXiangMD(), dingxiang, image_width, image_height, song_id, song_name, artist_name)) {
                    // A match answers the caller at once on the calling thread and suppresses the
                    // later callback; only the first matching entry is delivered.
                    needRefresh = false;
                    if (null != listener) {
                        listener.getAds(adplatformid, cacheEntry);
                    }
                    break;
                }
            }
        }
        // Copied into a final local so the anonymous Job can read it.
        final boolean needFetchSnapshot = needRefresh;
        // The refresh job is submitted whether or not the cache answered, so the slot's cache is
        // renewed for the next request.
        Job job = new Job() {
            CacheEntry result;

            @Override
            protected void run() {
                // Runs on a DataRequestThreadPool worker; a failed fetch yields null, which is
                // still handed to the listener when a refresh was needed.
                result = getAdsSync(adplatformid, dingxiang,
                        image_width, image_height, song_id, song_name, artist_name);
            }

            @Override
            public void onPostRun() {
                // Together with the cached path above, the listener gets at most one call per
                // getAdsAsync.
                if (needFetchSnapshot && null != listener) {
                    listener.getAds(adplatformid, result);
                }
            }
        };
        DataRequestThreadPool.submit(job);
    }

    /**
     * 同步获取广告
     *
     * @param adplatformid 广告位id
     * @param dingxiang    投放关键字
     * @param image_width  广告尺寸
     * @param image_height 广告尺寸
     */
    public CacheEntry getAdsSync(int adplatformid,
                                  String dingxiang,
                                  int image_width, int image_height,
                                  String song_id, String song_name, String[] artist_name) {
        try {
            // An UnsupportedEncodingException from building, fetching or parsing is caught below,
            // logged, and yields null.
            String requrl = mHttpHelper.buildBidUrl(mContext, adplatformid, dingxiang,
                    image_width, image_height, song_id, song_name, artist_name);
            String content = mHttpHelper.fetchContent(mContext, requrl);
            LogUtil.d(TAG, "getAds " + content);
            List<CacheEntry> entries = mHttpHelper.parseCreatives(adplatformid, content);
            // A null parse result returns early and leaves the slot's existing cache untouched.
            if (null == entries) {
                return null;
            }
            // Old entries for the slot are dropped before the new one is added, so an empty but
            // non-null list clears the slot and returns null.
            mController.clearEntry(adplatformid);
            // The loop returns on its first pass, so only the first creative is cached, downloaded
            // and returned.
            for (CacheEntry item : entries) {
                addCacheEntry(item);
                return item;
            }
        } catch (UnsupportedEncodingException e) {
            LogUtil.d(TAG, "getAds " + e.getMessage());
        }
        return null;
    }

    private void downloadOtherAdAsync(final List<CacheEntry> entries,
                                      final String dingxiang,
                                      final int image_width, final int image_height,
                                      final String song_id, final String song_name, final String[] artist_name) {
        Job job = new Job() {
            @Override
            protected void run() {
                mController.deleteExpired(mContext, System.currentTimeMillis());
                for (CacheEntry item : entries) {
                    item.setDingXiangMD(createDingXiangMD(item.getDingXiang(), dingxiang,
                            image_width, image_height, song_id, song_name, artist_name));
                    addCacheEntry(item);
                }
            }
        };
        MinPriorityThreadPool.submit(job);
    }

    /**
     * 添加缓存, 下载广告文件
     *
     * @param item
     */
    private void addCacheEntry(CacheEntry item) {
        // The entry is stored before its files exist; the downloads happen within this call, on
        // the calling thread.
        mController.addEntry(item);
        // The folder is checked before these downloads, so the new files can push it past the
        // limit until the next check.
        checkCacheFolder(mContext);
        // The big image, small image and audio are downloaded in turn, and each one that succeeds
        // sends a download report, so one entry can report up to three times.
        if (mHttpHelper.downloadFile(item.getDatu(), item.getBigPic(mContext))) {
            onDownloadAd(item);
        }
        if (mHttpHelper.downloadFile(item.getXiaotu(), item.getSmallPic(mContext))) {
            onDownloadAd(item);
        }
        if (mHttpHelper.downloadFile(item.getYinpin(), item.getMp3(mContext))) {
            onDownloadAd(item);
        }
    }

    /**
     * 检查缓存大小,如果超过指定值则删除旧文件
     */
    private void checkCacheFolder(Context context) {
        // The size of the whole ad cache directory is compared against 100 MB, that is 104,857,600
        // bytes.
        long length = FileUtil.getDirLength(AdUtil.getCacheDir(context));
        if (MAX_CACHE_SIZE < length) {
            LogUtil.i(TAG, Thread.currentThread().getName() + ", checkCacheFolder");
            // Half the limit, 52,428,800 bytes, is passed to FileUtil.removeOldFiles as its size
            // target.
            FileUtil.removeOldFiles(AdUtil.getCacheDir(context), MAX_CACHE_SIZE / 2, null);
        }
    }

    /**
     * 清理缓存
     */
    public void clearCacheFolder(Context context) {
        LogUtil.i(TAG, Thread.currentThread().getName() + ", clearCacheFolder");
        // Only the files are deleted; entries held by AdCacheDao are left as they are.
        FileUtil.delDirectory(AdUtil.getCacheDir(context));
    }


    /**
     * 判断定向MD5是否包含指定结果
     *
     * @param dingxiang
     * @param dingxiangMD
     * @return
     */
    private boolean compareDingXiang(String dingxiang, String dingxiangMD, final String environment, final int width, final int height,
                                     final String song_id, final String song_name, final String[] artist_name) {
        // Rebuilds the hash keys for the current request from the entry's targeting names and
        // checks each one against the stored hash list.
        List<StringBuilder> sbList = createMD5List(dingxiang, environment, width, height, song_id, song_name, artist_name);
        for (StringBuilder sb : sbList) {
            // A substring search: the entry matches when any one key's MD5 appears in dingxiangMD,
            // so a stored "h1,h2," matches a key that hashes to h2; an empty key list never
            // matches.
            if (dingxiangMD.indexOf(MD5Util.encode(sb.toString())) >= 0) {
                return true;
            }
        }
        return false;
    }

    private String createDingXiangMD(String dingxiang, final String environment, final int width, final int height,
                                     final String song_id, final String song_name, final String[] artist_name) {
        // Each key is hashed and followed by a comma, so two keys give "h1,h2,", the format
        // compareDingXiang searches.
        StringBuilder md5 = new StringBuilder();
        List<StringBuilder> sbList = createMD5List(dingxiang, environment, width, height, song_id, song_name, artist_name);
        for (StringBuilder sb : sbList) {
            md5.append(MD5Util.encode(sb.toString())).append(",");
        }
        return md5.toString();
    }

    private List<StringBuilder> createMD5List(String dingxiang, final String environment, final int width, final int height,
                                              final String song_id, final String song_name, final String[] artist_name) {
        // Each targeting name listed in the comma-separated dingxiang that has a non-empty value
        // from the caller either starts the key list or is appended to every key already in it, in
        // the fixed order below.
        List<StringBuilder> list = new ArrayList<StringBuilder>();
        // An empty dingxiang splits into one empty name that matches nothing, so the list stays
        // empty.
        String[] dx = dingxiang.split(",");
        if (!TextUtil.isEmpty(environment)) {
            for (String item : dx) {
                if (item.equals("environment")) {
                    list.add(new StringBuilder(environment));
                    break;
                }
            }
        }
        if (width > 0) {
            for (String item : dx) {
                if (item.equals("environment")) {
                    list.add(new StringBuilder(String.valueOf(width)));
                    break;
                }
            }
        }
        if (height > 0) {
            for (String item : dx) {
                if (item.equals("interval")) {
                    if (list.isEmpty()) {
                        list.add(new StringBuilder(String.valueOf(height)));
                    } else {
                        for (StringBuilder sb : list) {
                            sb.append(height);
                        }
                    }
                    break;
                }
            }
        }
        // For dingxiang "environment,music", environment "car", song_id "42", and width and height
        // 0, the list becomes ["car"] and then ["car42"].
        if (!TextUtil.isEmpty(song_id)) {
            for (String item : dx) {
                if (item.equals("music")) {
                    if (list.isEmpty()) {
                        list.add(new StringBuilder(song_id));
                    } else {
                        for (StringBuilder sb : list) {
                            sb.append(song_id);
                        }
                    }
                    break;
                }
            }
        }
        if (!TextUtil.isEmpty(song_name)) {
            for (String item : dx) {
                if (item.equals("album")) {
                    if (list.isEmpty()) {
                        list.add(new StringBuilder(song_name));
                    } else {
                        for (StringBuilder sb : list) {
                            sb.append(song_name);
                        }
                    }
                    break;
                }
            }
        }
        // When "artist" is listed, every non-empty artist is appended in turn, so ["car42"] with
        // artists "A" and "B" becomes ["car42AB"].
        if (!CollectionUtil.isEmpty(artist_name)) {
            for (String str : artist_name) {
                if (!TextUtil.isEmpty(str)) {
                    for (String item : dx) {
                        if (item.equals("artist")) {
                            if (list.isEmpty()) {
                                list.add(new StringBuilder(str));
                            } else {
                                for (StringBuilder sb : list) {
                                    sb.append(str);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 判断跳转类型. 监听广告点击事件的时候使用
     *
     * @param clickUrl
     * @return
     */
    public boolean gotoAlbum(Context context, Class<?> clazz, String clickUrl) {
        if (!TextUtil.isEmpty(clickUrl)) {
            // The id is whatever follows the prefix, so the album prefix followed by "123"
            // launches clazz with album_id "123"; a URL without the prefix returns false, which
            // lets the caller try the next goto method.
            if (clickUrl.startsWith(GOTO_ALBUM)) {
                gotoActivity(context, clazz, EXTRA_ALBUM_ID,
                        clickUrl.substring(GOTO_ALBUM.length(), clickUrl.length()));
                return true;
            }
        }
        return false;
    }

    /**
     * 判断跳转类型. 监听广告点击事件的时候使用
     *
     * @param clickUrl
     * @return
     */
    public boolean gotoRank(Context context, Class<?> clazz, String clickUrl) {
        if (!TextUtil.isEmpty(clickUrl)) {
            // Ranks use their own prefix but the same extra key as albums.
            if (clickUrl.startsWith(GOTO_RANK)) {
                gotoActivity(context, clazz, EXTRA_RANK_ID,
                        clickUrl.substring(GOTO_RANK.length(), clickUrl.length()));
                return true;
            }
        }
        return false;
    }

    /**
     * 判断跳转类型. 监听广告点击事件的时候使用
     *
     * @param clickUrl
     * @return
     */
    public boolean gotoPlaylist(Context context, Class<?> clazz, String clickUrl) {
        if (!TextUtil.isEmpty(clickUrl)) {
            // Playlists use their own prefix but the same extra key as albums.
            if (clickUrl.startsWith(GOTO_PLAYLIST)) {
                gotoActivity(context, clazz, EXTRA_PLAYLIST_ID,
                        clickUrl.substring(GOTO_PLAYLIST.length(), clickUrl.length()));
                return true;
            }
        }
        return false;
    }

    /**
     * 判断跳转类型. 监听广告点击事件的时候使用
     *
     * @param clickUrl
     * @return
     */
    public boolean gotoFm(Context context, Class<?> clazz, String clickUrl) {
        if (!TextUtil.isEmpty(clickUrl)) {
            // FM ids use their own prefix but the same extra key as albums.
            if (clickUrl.startsWith(GOTO_FM)) {
                gotoActivity(context, clazz, EXTRA_FM_ID,
                        clickUrl.substring(GOTO_FM.length(), clickUrl.length()));
                return true;
            }
        }
        return false;
    }

    private void gotoActivity(Context context, Class<?> clazz, String extraName, String extraData) {
        // A null context skips the launch silently, while the goto method that called this still
        // returns true.
        if (null == context) {
            return;
        }
        Intent intent = new Intent(context, clazz);
        intent.putExtra(extraName, extraData);
        context.startActivity(intent);
    }

    /**
     * 点击广告
     */
    public void onClickAd(CacheEntry entry) {
        if (null != entry) {
            // The main click URL is reported first, then each third-party click URL; since every
            // report runs on its own thread, they may reach the network in any order.
            submitAdUrl(entry.getClick());
            if (null != entry.getThirdClk()) {
                for (String item : entry.getThirdClk()) {
                    submitAdUrl(item);
                }
            }
        }
    }

    /**
     * 展示广告
     */
    public void onImpressionAd(CacheEntry entry) {
        if (null != entry) {
            // The main impression URL is reported first, then each third-party impression URL,
            // each on its own thread.
            submitAdUrl(entry.getImpression());
            if (null != entry.getThirdImp()) {
                for (String item : entry.getThirdImp()) {
                    submitAdUrl(item);
                }
            }
        }
    }

    /**
     * 音频开始播放后调用
     */
    public void onPlayStartAd(CacheEntry entry) {
        if (null != entry) {
            // Reports the play-start URL, then the entry's third-party impression URLs.
            submitAdUrl(entry.getPlaystart());
            if (null != entry.getThirdImp()) {
                for (String item : entry.getThirdImp()) {
                    submitAdUrl(item);
                }
            }
        }
    }

    /**
     * 广告文件下载成功时调用
     */
    protected void onDownloadAd(CacheEntry entry) {
        if (null != entry) {
            // Called from addCacheEntry once for each file that downloaded successfully.
            submitAdUrl(entry.getDownload());
        }
    }


    /**
     * 提交上报链接
     */
    private void submitAdUrl(final String url) {
        // The URL is logged before the empty check, so empty URLs still appear in the log.
        LogUtil.i(TAG, "report url:" + url);
        if (TextUtil.isEmpty(url)) {
            return;
        }
        // Each report starts a new thread and the fetched response is discarded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHttpHelper.fetchContent(mContext, url);
            }
        }).start();
    }

    private String int2ip(int ip) {
        StringBuilder sb = new StringBuilder();
        sb.append(ip & 0xff).append(".");
        sb.append((ip >> 8) & 0xff).append(".");
        sb.append((ip >> 16) & 0xff).append(".");
        sb.append((ip >> 24) & 0xff);
        return sb.toString();
    }

    private static final String TYPE_MOBILE = "mobile";
    private static final String TYPE_WIFI = "wifi";

    /**
     * 获取当前ip地址
     */
    private String getLocalIpAddress(Context context, String netType) {
        try {

            if (TYPE_MOBILE.equals(netType)) {

                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            return inetAddress.getHostAddress().toString();
                        }
                    }
                }
            } else if (TYPE_WIFI.equals(netType)) {
                WifiManager wifiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                return int2ip(ipAddress);
            }
        } catch (Exception ex) {
        }
        return "127.0.0.1";
    }

    @Keep
    public interface OnAdDataListener {
        /**
         * Receives the slot id and the chosen entry; entity is null when a needed refresh produced
         * nothing.
         */
        void getAds(int platformId, CacheEntry entity);
    }
}
