/*
 * Entry point that hands out the online data managers. It keeps its own static instance, and each
 * accessor delegates to that manager's getInstance, so it holds no manager objects itself. Most
 * accessors forward a caller context. getPayManager and getMusicPackManager take none, and the
 * no-argument getInstance and getBehaviorManager use SDKEngine's context.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.SDKEngine;

/**
 * 对外的接口封装。实现在线数据处理器的获取。
 */
@Keep
public class OnlineManagerEngine {

    /**
     * Not volatile. It is read outside the lock in both getInstance methods.
     */
    private static OnlineManagerEngine instance;

    /**
     * 构造方法。初始化related变量。
     */
    private OnlineManagerEngine(Context context) {
        init(context);

    }
    /**
     * 初始化related变量。
     */
    private void init(Context context) {
    }

    public void releaseEngine() {

    }

    /**
     * 完成初始化工作
     */
    static public OnlineManagerEngine getInstance(Context context) {
        // Returns the existing engine if one was seen. Otherwise it creates a new one inside the
        // lock without re-checking, and the context is only passed to the empty init.
        if (null != instance) {
            return instance;
        }
        synchronized (OnlineManagerEngine.class) {
            instance = new OnlineManagerEngine(context);
        }
        return instance;
    }

    /**
     * 使用SDK的Context完成初始化
     */
    public static OnlineManagerEngine getInstance() {
        // Same as getInstance(Context), but uses the context held by SDKEngine.
        if (null != instance) {
            return instance;
        }
        synchronized (OnlineManagerEngine.class) {
            instance = new OnlineManagerEngine(SDKEngine.getInstance().getContext());
        }
        return instance;
    }

    public SearchManager getSearchManager(Context context) {
        return SearchManager.getInstance(context);
    }

    public RadioManager getRadioManager(Context context) {
        return RadioManager.getInstance(context);
    }

    public MusicManager getMusicManager(Context context) {
        // The context only matters on the first call, because MusicManager keeps the context it
        // was first created with.
        return MusicManager.getInstance(context);
    }

    public TopListManager getTopListManager(Context context) {
        return TopListManager.getInstance(context);
    }

    public ArtistManager getArtistManager(Context context) {
        return ArtistManager.getInstance(context);
    }

    public TopicManager getTopicManager(Context context) {
        return TopicManager.getInstance(context);
    }

    public AlbumManager getAlbumManager(Context context) {
        return AlbumManager.getInstance(context);
    }

    public LyricManager getLyricManager(Context context) {
        return LyricManager.getInstance(context);
    }

    /**
     * Returns instance of HDMusicManager.
     * @param context the context
     * @return HDMusicManager
     */
    public HDMusicManager getHDMusicManager(Context context) {
        return HDMusicManager.getInstance(context);
    }

    public TagManager getTagManager(Context context) {
        return TagManager.getInstance(context);
    }

    public FocusManager getFocusManager(Context context) {
        return FocusManager.getInstance(context);
    }

    public FreshMusicManager getFreshMusicManager(Context context) {
        return FreshMusicManager.getInstance(context);
    }

    public CloundManager getCloundManager(Context context) {
        return CloundManager.getInstance(context);
    }

    public PlaylistManager getPlayListManager(Context context) {
        return PlaylistManager.getInstance(context);
    }

    public LosslessManager getLosslessManager(Context context) {
        return LosslessManager.getInstance(context);
    }

    public RecommendManager getRecommendManager(Context context) {
        return RecommendManager.getInstance(context);
    }

    public RecommendManager2 getRecommendManager2(Context context) {
        return RecommendManager2.getInstance(context);
    }

    public BehaviorManager getBehaviorManager(Context context) {
        // Example of the delegation pattern: MusicManager.getMusicFileSync reports listen,
        // download and cache events through this accessor.
        return BehaviorManager.getInstance(context);
    }

    public BehaviorManager getBehaviorManager() {
        // Same as the context form, but it takes the context from SDKEngine.
        return BehaviorManager.getInstance(SDKEngine.getInstance().getContext());
    }

    public PayManager getPayManager() {
        // Used by MusicManager for the pay-order check. No context is passed.
        return PayManager.getInstance();
    }

    public MusicPackManager getMusicPackManager() {
        // The only public route to MusicPackManager, whose getInstance is protected.
        return MusicPackManager.getInstance();
    }

}
