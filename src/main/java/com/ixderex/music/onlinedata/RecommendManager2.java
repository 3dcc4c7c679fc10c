/*
 * Wraps the recommendation web service for the current member: creating a personal radio,
 * reporting user actions on songs, and fetching daily picks and radio song lists. Each Sync method
 * builds a string parameter map and calls DataAcquirer.acquire with a URL from ApiUrls and
 * getCacheTime(false). Each Async method runs its Sync twin inside a Job on a thread pool and
 * hands the result to the listener in onPostRun. Radio creation stores the returned playlist id in
 * preferences under the member id plus a fixed suffix. The report and radio methods read that id
 * back, so the radio methods return a parameter error until creation has stored a positive id.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.MinPriorityThreadPool;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.RecommendCreateRadio;
import com.ixderex.music.model.RecommendMusic;
import com.ixderex.music.model.RecommendReportEvent;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

@Keep
public class RecommendManager2 {
    private static final String TAG = RecommendManager2.class.getSimpleName();
    /**
     * Suffix appended to the member id to form the preferences key for that member's radio
     * playlist id; a stored value above 0 is treated as proof that the radio exists.
     */
    private static final String USER_RADIO = "tir_user_radio";

    /**
     * Volatile so the unsynchronized first read in getInstance sees a fully constructed object.
     */
    private static volatile RecommendManager2 instance;

    public static final int ACTION_BROWSE = 1;

    public static final int ACTION_PLAY = 2;
    public static final int ACTION_DOWNLOAD = 3;
    public static final int ACTION_RED_HEART = 4;//喜欢
    /**
     * Shares the value 4 with ACTION_RED_HEART, so a report cannot distinguish the two; the cancel
     * and dustbin aliases below likewise reuse 7 and 6.
     */
    public static final int ACTION_COLLECT = ACTION_RED_HEART;//收藏
    public static final int ACTION_CANCEL_RED_HEART = 7;//取消喜欢
    public static final int ACTION_CANCEL_COLLECT = ACTION_CANCEL_RED_HEART;//取消收藏
    public static final int ACTION_NEXT = 5;
    public static final int ACTION_DELETE = 6;//不喜欢
    public static final int ACTION_DUSTBIN = ACTION_DELETE;//扔垃圾桶


    private Context mContext;

    /**
     * Double-checked locking: only the context from the first call is kept, and contexts passed on
     * later calls are ignored.
     */
    protected static RecommendManager2 getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (RecommendManager2.class) {
            if(instance == null) {
                instance = new RecommendManager2(context);
            }
        }
        return instance;
    }

    private RecommendManager2(Context context) {
        this.mContext = context;
    }

    /**
     * Each async method below delivers its result through exactly one of these callbacks.
     */
    @Keep
    public interface RecommendManagerListener {
        void onCreateRadio(boolean success);

        void onReportEvent(RecommendReportEvent reportEvent);

        void onDailyRcmd(RecommendMusic recommendMusic);

        void onPrivateRadio(RecommendMusic recommendMusic);
    }

    public void tirCreateRadioAsync(final RecommendManagerListener listener) {
        // The result lives in the Job's field: run fills it, and onPostRun reads it afterwards.
        DataRequestThreadPool.submit(new Job() {
            boolean success;

            @Override
            protected void run() {
                success = tirCreateRadioSync();
            }

            @Override
            public void onPostRun() {
                if (listener != null) {
                    listener.onCreateRadio(success);
                }
            }
        });
    }

    /**
     * 创建私人订制电台。
     */
    public boolean tirCreateRadioSync() {
        PreferencesHelper preferencesHelper = PreferencesHelper.getPreferences(mContext);
        String memberid = SDKEngine.getInstance().getMemberId();
        //判断用户是否登录
        if (!SDKEngine.getInstance().isLogin()) {
            return false;
        }

        // A positive stored playlist id short-circuits the request, so repeated calls after
        // success cost no network traffic.
        if (preferencesHelper.getInt(memberid + USER_RADIO) > 0) {
            return true;
        }

        Map params = new HashMap();
        params.put("memberid", memberid);
        DataAcquirer<RecommendCreateRadio> dataAcquirer = new DataAcquirer<RecommendCreateRadio>();
        RecommendCreateRadio searchResultWrapper = dataAcquirer.acquire(mContext, ApiUrls.getInstance().tirCreateRadioUrl, params,

                new RecommendCreateRadio(),
                DataAcquirer.getCacheTime(false));
        // Whatever id comes back is stored; if it is 0 or less, the check above fails next time,
        // and the request is made again.
        preferencesHelper.setInt(memberid + USER_RADIO, searchResultWrapper.playlistId);
        // Success is judged by the response's availability, not by the stored id.
        return searchResultWrapper.isAvailable();
    }




    /***
     *
     * @param sceneId 一个sceneid确定一个业务场景，每个sceneid对应一套推荐策略，由服务端录入后返回sceneid。
     * @param itemIds 就是一组songid哈
     * @param actionType 1为浏览、2为播放、3为下载、4为喜欢、5为跳过、6为删除、7为取消喜欢
     * @param traceId 推荐接口返回的traceid。
     */
    public void tirReportEventAsync(final String sceneId, final String[] itemIds, final int actionType, final String traceId, final RecommendManagerListener listener) {
        // Reports use MinPriorityThreadPool, unlike the fetch methods, which use
        // DataRequestThreadPool.
        MinPriorityThreadPool.submit(new Job() {
            RecommendReportEvent reportEvent;

            @Override
            protected void run() {
                reportEvent = tirReportEventSync(sceneId, itemIds, actionType, traceId);
            }

            @Override
            public void onPostRun() {
                if (listener != null) {
                    listener.onReportEvent(reportEvent);
                }
            }
        });
    }
    public RecommendReportEvent tirReportEventSync(String sceneId, String[] itemIds, int actionType, String traceId) {
        RecommendReportEvent recommendReportEvent = new RecommendReportEvent();

        Map<String, String> params = new HashMap<String, String>();
        // An empty scene id returns ERROR_PARAM at once, with no request.
        if (TextUtil.isEmpty(sceneId)) {
            recommendReportEvent.setErrorCode(BaseObject.ERROR_PARAM);
            recommendReportEvent.setErrorDescription("sceneid is not exists");
            return recommendReportEvent;
        } else {
            params.put("sceneid", String.valueOf(sceneId));
        }

        PreferencesHelper preferencesHelper = PreferencesHelper.getPreferences(mContext);
        params.put("memberid", SDKEngine.getInstance().getMemberId());

        // The playlist id is sent only once radio creation has stored a positive value; otherwise
        // the parameter is left out.
        int playlistId = preferencesHelper.getInt(SDKEngine.getInstance().getMemberId() + USER_RADIO);
        if (playlistId > 0) {
            params.put("playlistid", String.valueOf(playlistId));
        }

        // A null or empty array ends here with ERROR_PARAM, and the params gathered so far are
        // dropped.
        if (null == itemIds || itemIds.length == 0) {
            recommendReportEvent.setErrorCode(BaseObject.ERROR_PARAM);
            recommendReportEvent.setErrorDescription("ItemIds is null");
            return recommendReportEvent;
        } else {
            // Each id is prefixed with ';' and the first one is then removed; for example
            // {"12","34"} builds ";12;34" and becomes "12;34". The non-empty check above
            // guarantees there is a leading ';' to delete.
            StringBuilder itemID = new StringBuilder();
            for (String id : itemIds) {
                itemID.append(";").append(id);
            }
            itemID.deleteCharAt(0);

            params.put("itemids", itemID.toString());
        }

        params.put("actiontype", String.valueOf(actionType));
        // A null traceId is sent as the four-character text "null", because String.valueOf(Object)
        // maps null to that string.
        params.put("traceid", String.valueOf(traceId));


        DataAcquirer<RecommendReportEvent> dataAcquirer = new DataAcquirer<RecommendReportEvent>();
        // The pre-built object is passed in as the target, and the returned object replaces the
        // local reference.
        recommendReportEvent = dataAcquirer.acquire(mContext, ApiUrls.getInstance().tirReportEventUrl, params,
                recommendReportEvent,
                DataAcquirer.getCacheTime(false));

        return recommendReportEvent;
    }

    /**
     * Daily picks need only the member id and the requested count; no playlist id is checked or
     * sent.
     */
    public RecommendMusic tirDailyRcmdSync(int length) {
        RecommendMusic recommendMusic = new RecommendMusic();
        Map<String, String> params = new HashMap<String, String>();
        params.put("memberid", SDKEngine.getInstance().getMemberId());
        params.put("length", String.valueOf(length));
        DataAcquirer<RecommendMusic> dataAcquirer = new DataAcquirer<RecommendMusic>();
        recommendMusic = dataAcquirer.acquire(mContext, ApiUrls.getInstance().tirDailyRcmdSongListUrl, params,
                recommendMusic
                ,DataAcquirer.getCacheTime(false));

        return recommendMusic;
    }

    public void tirDailyRcmdAsync(final int length, final RecommendManagerListener listener) {
        DataRequestThreadPool.submit(new Job() {
            RecommendMusic recommendMusic;

            @Override
            protected void run() {
                recommendMusic = tirDailyRcmdSync(length);
            }

            @Override
            public void onPostRun() {
                if (listener != null) {
                    listener.onDailyRcmd(recommendMusic);
                }
            }
        });
    }

    /**
     * Without a stored positive playlist id, this returns ERROR_PARAM and makes no request.
     */
    public RecommendMusic tirAlikeRadioSync(final int cid, final int length) {
        RecommendMusic recommendMusic = new RecommendMusic();

        PreferencesHelper preferencesHelper = PreferencesHelper.getPreferences(mContext);
        int playlistId = preferencesHelper.getInt(SDKEngine.getInstance().getMemberId() + USER_RADIO);
        if (playlistId <= 0) {
            recommendMusic.setErrorCode(BaseObject.ERROR_PARAM);
            recommendMusic.setErrorDescription("PlaylistId is not exists");
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("memberid", SDKEngine.getInstance().getMemberId());
            // A cid of 0 or less leaves the category out, so the server receives only the member,
            // playlist and length.
            if (cid > 0) {
                params.put("cid", String.valueOf(cid));
            }
            params.put("playlistid", String.valueOf(playlistId));
            params.put("length", String.valueOf(length));
            DataAcquirer<RecommendMusic> dataAcquirer = new DataAcquirer<RecommendMusic>();
            recommendMusic = dataAcquirer.acquire(mContext, ApiUrls.getInstance().tirGuessYouRadioUrl, params,
                    recommendMusic,
                    DataAcquirer.getCacheTime(false));
        }

        return recommendMusic;
    }

    public RecommendMusic tirPrivateRadioSync(int length) {
        // Passing -1 for cid keeps the cid parameter out, so the private radio is the same request
        // as the alike radio without a category.
        return tirAlikeRadioSync(-1, length);
    }

    public void tirPrivateRadioAsync(final int length, final RecommendManagerListener listener) {
        DataRequestThreadPool.submit(new Job() {
            RecommendMusic recommendMusic;

            @Override
            protected void run() {
                recommendMusic = tirPrivateRadioSync(length);
            }

            @Override
            public void onPostRun() {
                if (listener != null) {
                    listener.onPrivateRadio(recommendMusic);
                }
            }
        });
    }

    /**
     * Same flow as tirPrivateRadioAsync, with a category id passed through to tirAlikeRadioSync.
     */
    public void tirAlikeRadioAsync(final int cid, final int length, final RecommendManagerListener listener) {
        DataRequestThreadPool.submit(new Job() {
            RecommendMusic recommendMusic;

            @Override
            protected void run() {
                recommendMusic = tirAlikeRadioSync(cid, length);
            }

            @Override
            public void onPostRun() {
                if (listener != null) {
                    // This result is delivered through onPrivateRadio, the same callback used by
                    // tirPrivateRadioAsync.
                    listener.onPrivateRadio(recommendMusic);
                }
            }
        });
    }
}
