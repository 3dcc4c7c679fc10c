/*
 * Reports user actions (listening, caching, downloading, liking) on music, albums and stations to
 * the server and reads them back, through one shared instance. Public Async methods wrap the
 * private helpers in a Job submitted to MinPriorityThreadPool or DataRequestThreadPool.
 * createBehavior and createLike build a parameter map with the member id from SDKEngine and send
 * it through DataAcquirer, while fetchBehavior pages through recorded actions. Results that
 * callers need are kept in fields of each Job during run() and passed to the listener in
 * onPostRun().
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.MinPriorityThreadPool;
import com.ixderex.music.model.Behavior;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;
import com.ixderex.utils.TimeUtil;

import java.util.HashMap;

@Keep
public class BehaviorManager {
    private static BehaviorManager instance;

    /**
     * Creates the instance on the first call and returns it afterwards; the context argument is
     * not used.
     */
    protected static BehaviorManager getInstance(Context context) {
        if (null == instance) {
            instance = new BehaviorManager();
        }
        return instance;
    }

    /**
     * Values sent as the "type" parameter. TYPE_LISTEN is shared by the listen recorders and
     * playedMusicAsync, so all of them land in the same history that getPlayedMusicAsync reads.
     */
    private static final String TYPE_DOWNLOAD = "1";
    private static final String TYPE_LISTEN = "3";
    private static final String TYPE_CACHE = "4";
    private static final String TYPE_DOWNLOADED = "5";
    /**
     * LIB_DEFAULT is sent as "libid" on every request here; TIME_DEFAULT is the "time" value for
     * the played-music history query.
     */
    private static final String LIB_DEFAULT = "-1";
    private static final String TIME_DEFAULT = "0";

    /**
     * Sent as "objtype"; the playlist methods use OBJ_TYPE_RADIO.
     */
    private static final String OBJ_TYPE_RADIO = "station";
    private static final String OBJ_TYPE_ALBUM = "album";
    private static final String OBJ_TYPE_MUSIC = "music";


    /**
     * Passed as the "time" parameter only for the downloaded-count query, alongside its explicit
     * start and end times.
     */
    private static final String TIME_RANGE = "5";

    /**
     * Fire-and-forget record of one action: an empty objId sends nothing, and the Behavior
     * returned by DataAcquirer is discarded, so callers never learn whether it was stored.
     */
    private void createBehavior(Context context, String type, String objId, String objType) {
        if (TextUtil.isEmpty(objId)) {
            return;
        }
        HashMap<String, String> behaviorParams = new HashMap<>();
        behaviorParams.put("memberid", SDKEngine.getInstance().getMemberId());
        behaviorParams.put("type", type);
        behaviorParams.put("objid", objId);
        behaviorParams.put("libid", LIB_DEFAULT);
        behaviorParams.put("objtype", objType);
        new DataAcquirer<Behavior>().acquire(context, ApiUrls.getInstance().addBehaviorUrl, behaviorParams, new Behavior());
    }

    /**
     * Queries recorded actions of one type, turning the 1-based page into an offset. Page 3 with
     * pageSize 20 gives offset 40 and length 20, so page must be at least 1 to keep the offset
     * non-negative. The 0L passed to acquire sits where other calls pass
     * DataAcquirer.getCacheTime(useCache).
     */
    private Behavior fetchBehavior(Context context, String type, String objType,
                                   String time, long startTime, long endTime,
                                   int page, int pageSize) {
        HashMap<String, String> behaviorParams = new HashMap<>();
        behaviorParams.put("memberid", SDKEngine.getInstance().getMemberId());
        behaviorParams.put("type", type);
        behaviorParams.put("libid", LIB_DEFAULT);
        behaviorParams.put("objtype", objType);
        behaviorParams.put("time", time);
        behaviorParams.put("offset", String.valueOf((page - 1) * pageSize));
        behaviorParams.put("length", String.valueOf(pageSize));
        behaviorParams.put("starttime", String.valueOf(startTime));
        behaviorParams.put("endtime", String.valueOf(endTime));
        Behavior behavior = new Behavior();
        behavior = new DataAcquirer<Behavior>().acquire(context, ApiUrls.getInstance().getBehaviorUrl, behaviorParams, behavior, 0L);
        return behavior;
    }

    /**
     * Unlike createBehavior, this returns the server's Behavior so the like methods can report
     * isAvailable(). An empty objId returns a new Behavior without any request.
     */
    private Behavior createLike(Context context, String objId, String objType) {
        Behavior behavior = new Behavior();
        if (TextUtil.isEmpty(objId)) {
            return behavior;
        }
        HashMap<String, String> behaviorParams = new HashMap<>();
        behaviorParams.put("memberid", SDKEngine.getInstance().getMemberId());
        behaviorParams.put("objid", objId);
        behaviorParams.put("libid", LIB_DEFAULT);
        behaviorParams.put("objtype", objType);
        behavior = new DataAcquirer<Behavior>().acquire(context, ApiUrls.getInstance().addLikeUrl, behaviorParams, behavior);
        return behavior;
    }

    /**
     * The listen, cache and download recorders each queue createBehavior on MinPriorityThreadPool
     * and return at once; they differ only in the type and object type they send.
     */
    public void listenPlaylistAsync(final Context context, final String objId) {
        MinPriorityThreadPool.submit(new Job() {
            @Override
            protected void run() {
                createBehavior(context, TYPE_LISTEN, objId, OBJ_TYPE_RADIO);
            }
        });
    }

    public void listenAlbumAsync(final Context context, final String objId) {
        MinPriorityThreadPool.submit(new Job() {
            @Override
            protected void run() {
                createBehavior(context, TYPE_LISTEN, objId, OBJ_TYPE_ALBUM);
            }
        });
    }

    public void listenMusicAsync(final Context context, final String objId) {
        MinPriorityThreadPool.submit(new Job() {
            @Override
            protected void run() {
                createBehavior(context, TYPE_LISTEN, objId, OBJ_TYPE_MUSIC);
            }
        });
    }

    public void cacheMusicAsync(final Context context, final String objId) {
        MinPriorityThreadPool.submit(new Job() {
            @Override
            protected void run() {
                createBehavior(context, TYPE_CACHE, objId, OBJ_TYPE_MUSIC);
            }
        });
    }

    public void downloadMusicAsync(final Context context, final String objId) {
        MinPriorityThreadPool.submit(new Job() {
            @Override
            protected void run() {
                createBehavior(context, TYPE_DOWNLOAD, objId, OBJ_TYPE_MUSIC);
            }
        });
    }

    /**
     * Delegates with music.mId, so music must not be null.
     */
    public void downloadedMusicAsync(final Context context, final Music music, final String quality) {
        downloadedMusicAsync(context, music.mId, quality);
    }

    /**
     * Queues downloadedMusicSync on DataRequestThreadPool rather than the low-priority pool used
     * by the other recorders.
     */
    public void downloadedMusicAsync(final Context context, final String musicId, final String quality) {

        DataRequestThreadPool.submit(new Job() {
            @Override
            protected void run() {
                downloadedMusicSync(context, musicId, quality);
            }
        });
    }

    /**
     * Runs on the calling thread. It fetches the track through the MusicManager to read its
     * mExclusivity, then records a downloaded action unless that value is 10 or 1000. musicId must
     * parse as a long, or Long.parseLong throws before anything is sent.
     */
    public void downloadedMusicSync(final Context context, final String musicId, final String quality) {
        Music music = OnlineManagerEngine.getInstance(context).getMusicManager(context).
                getMusicSync(Long.parseLong(musicId), quality);
        if (10 != music.mExclusivity &&
                1000 != music.mExclusivity) {
            createBehavior(context, TYPE_DOWNLOADED, musicId, OBJ_TYPE_MUSIC);
        }
    }

    public void getDownloadedMusicCountAsync(final String time, final OnGetDownloadedMusicCountListener listener) {

        DataRequestThreadPool.submit(new Job() {
            // Starts at 0 and is replaced in run(); onPostRun() hands whatever value it holds to
            // the listener.
            int count = 0;

            @Override
            protected void run() {
                count = getDownloadedMusicCountSync(time);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onResult(count);
                }
            }
        });
    }

    /**
     * Counts downloads in the current 31-day window of the membership period that ends at time. A
     * zero from TimeUtil.parse, or a membership that has already ended, yields 0 without a
     * request.
     */
    public int getDownloadedMusicCountSync(final String time) {
        Context context = SDKEngine.getInstance().getContext();
        LogUtil.i("Test", "开始获取下载歌曲总数");
        long memberTime = TimeUtil.parse(time, "yyyy-MM-dd HH:mm:ss");
        if (0 == memberTime) {
            return 0;
        }
        long now = TimeUtil.currentTimeMillis();
        //免费用户
        if (now > memberTime) {
            return 0;
        } else {
            long startTime = getVipStartTime(memberTime, now);
            // Asks for a single item (page 1, size 1) because only getTotalResult() is used.
            Behavior behavior = fetchBehavior(context, TYPE_DOWNLOADED,
                    OBJ_TYPE_MUSIC, TIME_RANGE, startTime, now, 1, 1);
            return behavior.getTotalResult();
        }
    }

    /**
     * Steps back from the end time in 31-day blocks until the start is at or before now. Example:
     * with endTime 40 days after now, the first step lands 9 days after now, which is still later,
     * so a second step gives 22 days before now.
     */
    private long getVipStartTime(long endTime, long now) {
        long vipStartTime = endTime - 2678400000L;
        // 31 * 24 * 60 * 60 * 1000
        while (vipStartTime > now) {
            vipStartTime = vipStartTime - 2678400000L;
        }
        return vipStartTime;
    }

    /**
     * Sends the same listen record as listenMusicAsync, but through DataRequestThreadPool.
     */
    public void playedMusicAsync(final Context context, final String objId) {

        DataRequestThreadPool.submit(new Job() {
            @Override
            protected void run() {
                createBehavior(context, TYPE_LISTEN, objId, OBJ_TYPE_MUSIC);
            }
        });
    }

    /**
     * Loads one page of listened tracks, then resolves their ids into a MusicList with a second
     * request. The listener receives the Behavior first and then the MusicList. The MusicList
     * stays null when the first result is unavailable or has no items.
     */
    public void getPlayedMusicAsync(final Context context, final int page,
                                    final int pageSize, final OnGetPlayedMusicListener listener) {
        DataRequestThreadPool.submit(new Job() {
            Behavior behavior = null;
            MusicList musicList = null;

            @Override
            protected void run() {
                behavior = fetchBehavior(context, TYPE_LISTEN, OBJ_TYPE_MUSIC,
                        TIME_DEFAULT, 0L, 0L, page, pageSize);
                if (behavior.isAvailable() && behavior.getItems().size() > 0) {
                    StringBuilder musicIds = new StringBuilder();
                    String delim = ",";

                    // Each id is prefixed with a comma, giving ",a,b,c". deleteCharAt(0) below
                    // strips the leading comma, which works because the size check guarantees at
                    // least one id.
                    for (String id : behavior.getItems()) {
                        musicIds.append(delim).append(id);
                    }
                    musicList = OnlineManagerEngine.getInstance().getMusicManager(context).
                            getItemInfo(context, musicIds.deleteCharAt(0).toString());
                }
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onResult(page, pageSize, behavior);
                    listener.onResult(page, pageSize, musicList);
                }
            }
        });

    }

    /**
     * All three like methods follow this pattern: createLike runs in the Job, and onPostRun
     * reports behavior.isAvailable() through the matching listener callback.
     */
    public void likeMusicAsync(final Context context, final String objId, final OnLikeListener listener) {

        MinPriorityThreadPool.submit(new Job() {
            Behavior behavior;

            @Override
            protected void run() {
                behavior = createLike(context, objId, OBJ_TYPE_MUSIC);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onLikeMusic(behavior.isAvailable());
                }
            }
        });
    }

    public void likeAlbumAsync(final Context context, final String objId, final OnLikeListener listener) {

        MinPriorityThreadPool.submit(new Job() {
            Behavior behavior;

            @Override
            protected void run() {
                behavior = createLike(context, objId, OBJ_TYPE_ALBUM);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onLikeAlbum(behavior.isAvailable());
                }
            }
        });
    }

    public void likePlaylistAsync(final Context context, final String objId, final OnLikeListener listener) {

        MinPriorityThreadPool.submit(new Job() {
            Behavior behavior;

            @Override
            protected void run() {
                behavior = createLike(context, objId, OBJ_TYPE_RADIO);
            }

            @Override
            public void onPostRun() {
                if (null != listener) {
                    listener.onLikePlaylist(behavior.isAvailable());
                }
            }
        });
    }

    /**
     * One interface serves all three like methods; each method calls only its own callback.
     */
    @Keep
    public interface OnLikeListener {
        void onLikeMusic(boolean success);

        void onLikeAlbum(boolean success);

        void onLikePlaylist(boolean success);
    }

    /**
     * Both overloads are called for every request, Behavior first; the MusicList may be null.
     */
    @Keep
    public interface OnGetPlayedMusicListener {
        void onResult(int page, int pageSize, Behavior card);

        void onResult(int page, int pageSize, MusicList musicList);
    }

    @Keep
    public interface OnGetDownloadedMusicCountListener {
        void onResult(int count);
    }

}
