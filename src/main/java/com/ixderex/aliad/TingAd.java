/*
 * Drives one audio-ad slot on a screen. A show call records the activity and what to display,
 * fetches a CacheEntry through AdData on a new thread, and hands it back through mHandler, whose
 * SHOW_ADS message opens a picture popup, plays the ad audio, or both. With a large picture
 * (getDatu non-empty), a centered window is shown, and on any dismissal, including the audio-timed
 * CLOSE_BIG message, it is replaced by a small side window; without one, a small window backed by
 * an AdSensor listener is shown. Clicks and sensor events open the ad URL through an ACTION_VIEW
 * intent and report a click. Instances are tracked in a static list with one static marker for the
 * playing ad, and closeAds undoes each step.
 */
package com.ixderex.aliad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 获取音频广告
 */
@Keep
public class TingAd {
    private static final String TAG = TingAd.class.getSimpleName();

    /**
     * SHOW_ADS asks the handler to display the fetched entry; CLOSE_BIG carries in obj a
     * PopupWindow to dismiss.
     */
    private static final int SHOW_ADS = 1;
    private static final int CLOSE_BIG = 2;

    private Activity mActivity;

    private PopupWindow mBigWindow;
    private PopupWindow mSmallWindow;

    private boolean isShowPic = false;
    private boolean isPlayAudio = false;

    /**
     * Entry being shown: set on the handler's thread after a fetch and cleared by closeAds.
     * SHOW_ADS and showAdPic check it for null before showing anything.
     */
    private CacheEntry mMedias;

    private AdPlayer mPlayer;
    private AdSensor mSensor;

    /**
     * Static registry shared by all instances: createAd adds to it, and only removeAd and
     * clearAdList take instances out.
     */
    private static List<TingAd> mAdList = new ArrayList<TingAd>();
    /**
     * Set by the before-play and after-play show calls; the pause path leaves it unchanged.
     */
    private static TingAd mPlayAd = null;
    private static void setPlayAd(TingAd playAd) {
        mPlayAd = playAd;
    }

    /**
     * Must run on a thread with a Looper, because the handler field is built with the no-argument
     * Handler constructor during construction. That same thread later runs SHOW_ADS and CLOSE_BIG.
     */
    public static TingAd createAd() {
        TingAd ad = new TingAd();
        mAdList.add(ad);
        return ad;
    }

    /**
     * The playing marker is cleared first whenever it matches, even for a null ad; only a non-null
     * ad is closed and dropped from the list.
     */
    public static void removeAd(Activity activity, TingAd ad) {
        if (ad == mPlayAd) {
            setPlayAd(null);
        }
        if (null != ad) {
            ad.closeAds(activity);
            mAdList.remove(ad);
        }
    }

    public static TingAd getPlayAd() {
        return mPlayAd;
    }

    public static List<TingAd> getAdList() {
        return mAdList;
    }

    /**
     * The iterator's remove empties the list while walking it, without a
     * ConcurrentModificationException.
     */
    public static void clearAdList(Activity activity) {
        Iterator<TingAd> it = mAdList.iterator();
        while (it.hasNext()) {
            TingAd ad = it.next();
            ad.closeAds(activity);
            it.remove();
        }
        setPlayAd(null);
    }

    private TingAd() {
    }

    private String mMusic;
    private String mAlbum;
    private String[] mArtists;
    private String mCategoryType;
    private int mCategoryId;

    private AdPlayer.OnAdCompletionListener mCompletionListener;

    public void setOnAdCompletionListener(AdPlayer.OnAdCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void setArtist(String[] artist) {
        mArtists = artist;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public void setMusic(String music) {
        mMusic = music;
    }

    private TingAd setShowPic(boolean show) {
        isShowPic = show;
        return this;
    }

    private TingAd setPlayAudio(boolean play) {
        isPlayAudio = play;
        return this;
    }

    /**
     * Updates only on a change. Example with current ("news", 3): ("news", 3) and (null, 3) keep
     * it, ("music", 3) changes the type, and (null, 5) sets the type to null and the id to 5.
     */
    public void setCategoryType(String type, int id) {
        if ((null != type && !type.equals(mCategoryType)) || id != mCategoryId) {
            mCategoryType = type;
            mCategoryId = id;
        }
    }

    /**
     * Shared across all instances and passed to each fetch; it cycles 1, 2, 3, 4, 5, 1 as
     * increasing is called.
     */
    private static int INTERVAL = 1;
    private static final int MAX_INTERVAL = 5;

    /**
     * Pre-increment: at 5 it becomes 6, exceeds MAX_INTERVAL and wraps to 1.
     */
    public void increasing() {
        if (++INTERVAL > MAX_INTERVAL) {
            INTERVAL = 1;
        }
    }

    private AdFetchTask mRunnable;

    /**
     * The task is flagged before pending SHOW_ADS messages are dropped, so a fetch that finishes
     * later posts nothing; then the sensor, player and windows are released. Each step checks for
     * null, so repeated calls do nothing extra.
     */
    public void closeAds(Activity activity) {
        mMedias = null;
        if (null != mRunnable) {
            mRunnable.cancelled = true;
        }
        if (null != mHandler) {
            mHandler.removeMessages(SHOW_ADS);
        }
        if (null != mSensor) {
            unregisterListener(activity);
            mSensor = null;
            mSensorListener = null;
        }
        if (null != mPlayer) {
            mPlayer.release();
            mPlayer = null;
        }
        closeAdPic();
    }

    /**
     * Clearing the dismiss listener before dismiss keeps the big window from opening the small one
     * as it closes; animation style 0 removes the windows without animating.
     */
    public void closeAdPic() {
        if (null != mBigWindow) {
            mBigWindow.setAnimationStyle(0);
            mBigWindow.setOnDismissListener(null);
            mBigWindow.dismiss();
            mBigWindow = null;
        }
        if (null != mSmallWindow) {
            mSmallWindow.setAnimationStyle(0);
            mSmallWindow.setOnDismissListener(null);
            mSmallWindow.dismiss();
            mSmallWindow = null;
        }
    }

    private class AdFetchTask implements Runnable {

        /**
         * volatile because closeAds sets it on the handler's thread while run reads it on the
         * worker thread.
         */
        volatile boolean cancelled = false;
        int adId;
        int interval;

        public AdFetchTask(int pos, int interval) {
            this.adId = pos;
            this.interval = interval;
        }

        @Override
        public void run() {
            LogUtil.d(TAG, "showAds");
            AdData data = AdData.getInstance(mActivity);
            // Blocking fetch on the worker thread; the ad fields are read at this moment, so
            // setters called afterwards do not affect this request.
            final CacheEntry medias = data.getAdsSync(adId, mMusic, mCategoryId, interval, mAlbum, mCategoryType, mArtists);
            if (cancelled) {
                LogUtil.d(TAG, "show ads cancel");
                return;
            }
            // Checked again on the handler thread, because closeAds may run between the post and
            // this runnable. Only then is mMedias replaced and SHOW_ADS queued, and closeAds can
            // still drop that message.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        LogUtil.d(TAG, "show ads cancel");
                        return;
                    }
                    mMedias = medias;
                    Message msg = mHandler.obtainMessage(SHOW_ADS);
                    mHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * 播放开始广告
     *
     * @param activity
     * @param showPic
     * @param isPlayAudio
     */
    public void showAdBeforePlayAudio(Activity activity, boolean showPic, boolean isPlayAudio) {
        mActivity = activity;
        TingAd.this.setShowPic(showPic).setPlayAudio(isPlayAudio);

        // The task captures the current INTERVAL before increasing advances it, so this call uses
        // the old value; no other entry point advances the counter. mRunnable keeps only the
        // newest task, which is the one closeAds cancels.
        new Thread(mRunnable = new AdFetchTask(AdData.ADID_BEFORE, INTERVAL)).start();
        setPlayAd(this);

        increasing();
    }

    /**
     * 播放 结束广告
     *
     * @param activity
     * @param showPic
     * @param isPlayAudio
     */
    public void showAdAfterPlayAudio(Activity activity, boolean showPic, boolean isPlayAudio) {
        mActivity = activity;
        TingAd.this.setShowPic(showPic).setPlayAudio(isPlayAudio);

        // Unlike the before-play path, INTERVAL is not advanced here.
        new Thread(mRunnable = new AdFetchTask(AdData.ADID_AFTER, INTERVAL)).start();
        setPlayAd(this);
    }

    /**
     * 播放中按 暂停 键广告
     *
     * @param activity
     */
    public void showAdPauseAudio(Activity activity) {
        mActivity = activity;
        // Always a picture without audio.
        TingAd.this.setShowPic(true).setPlayAudio(false);

        new Thread(mRunnable = new AdFetchTask(AdData.ADID_PAUSE, INTERVAL)).start();
    }

    /**
     * Relies on mMedias being non-null, which SHOW_ADS checks before calling. Once the audio is
     * prepared, CLOSE_BIG is scheduled for its duration with the big window as it is at that
     * moment; for a 15000 ms clip the big window closes 15 s later and the small one takes its
     * place, and a null window makes the message do nothing.
     */
    private void playAd(Activity activity) {
        mPlayer = AdPlayer.getInstance(mCompletionListener);
        mPlayer.setOnAdPreparedListener(new AdPlayer.OnAdPreparedListener() {
            @Override
            public void onPrepared() {
                Message msg = mHandler.obtainMessage(CLOSE_BIG, mBigWindow);
                mHandler.sendMessageDelayed(msg, mPlayer.getDuration());
            }
        });
        mPlayer.preparePlay(mMedias.getMp3(activity));

        AdData adData = AdData.getInstance(activity);
        adData.onPlayStartAd(mMedias);
    }

    @SuppressLint("NewApi")
    private void showSensor(final Activity activity, AdClickListener listener, AdSensorListener sensorListener) {
        // A finishing activity gets no window, no impression report and no sensor.
        if (activity.isFinishing()) {
            return;
        }
        AdView mAdView = new AdView(activity);
        mAdView.setOnClickListener(listener);
        mSmallWindow = new PopupWindow(mAdView, AdUtil.getSmallWidth(), AdUtil.getSmallHeight());
        mSmallWindow.setTouchable(true);
        mSmallWindow.setOutsideTouchable(false);
        mSmallWindow.setBackgroundDrawable(null);
        mSmallWindow.showAtLocation(mAdView, Gravity.LEFT, AdUtil.getSmallLeft(), AdUtil.getSmallTop());

        AdData adData = AdData.getInstance(mActivity);
        adData.onImpressionAd(mMedias);
        mAdView.setSmallPicPath(mMedias.getSmallPic(activity), AdUtil.getSmallWidth(), AdUtil.getSmallHeight());
        mSensor = new AdSensor();
        mSensorListener = sensorListener;
        registerListener(activity);
    }

    /**
     * Does nothing until showSensor has set both sensor and listener, or after closeAds has
     * cleared them.
     */
    public void registerListener(Activity activity) {
        if (null != mSensor && null != mSensorListener) {
            mSensor.registerListener(activity, mSensorListener);
        }
    }

    public void unregisterListener(Activity activity) {
        if (null != mSensor) {
            mSensor.unregisterListener(activity);
        }
    }

    @SuppressLint("NewApi")
    private void showSmall(final Activity activity, AdClickListener listener) {
        if (activity.isFinishing()) {
            return;
        }
        AdView mAdView = new AdView(activity);
        mAdView.setOnClickListener(listener);
        mSmallWindow = new PopupWindow(mAdView, AdUtil.getSmallWidth(), AdUtil.getSmallHeight());
        mSmallWindow.setTouchable(true);
        mSmallWindow.setOutsideTouchable(false);
        mSmallWindow.setBackgroundDrawable(null);
        mSmallWindow.showAtLocation(mAdView, Gravity.LEFT, AdUtil.getSmallLeft(), AdUtil.getSmallTop());

        AdData adData = AdData.getInstance(activity);
        adData.onImpressionAd(mMedias);
        mAdView.setSmallPicPath(mMedias.getSmallPic(activity), AdUtil.getSmallWidth(), AdUtil.getSmallHeight());
    }

    @SuppressLint("NewApi")
    private void showBig(final Activity activity, final AdClickListener listener) {
        if (activity.isFinishing()) {
            return;
        }
        AdView mAdView = new AdView(activity);
        mAdView.setOnClickListener(listener);
        mBigWindow = new PopupWindow(mAdView, AdUtil.getBigWidth(), AdUtil.getBigHeight());
        mBigWindow.setTouchable(true);
        mBigWindow.setOutsideTouchable(false);
        mBigWindow.setBackgroundDrawable(null);
        // Any dismissal, whether by CLOSE_BIG or by the popup itself, swaps in the small window
        // unless closeAdPic cleared this listener first.
        mBigWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                showSmall(activity, listener);
            }
        });
        mBigWindow.showAtLocation(mAdView, Gravity.CENTER, AdUtil.getBigLeft(), AdUtil.getBigTop());

        AdData adData = AdData.getInstance(activity);
        adData.onImpressionAd(mMedias);
        mAdView.setBigPicPath(mMedias.getBigPic(activity), AdUtil.getBigWidth(), AdUtil.getBigHeight());
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
     * that constructed the TingAd.
     */
    @SuppressLint("HandlerLeak")
    private class AdMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage");
            PopupWindow mWindow = null;
            Activity activity = null;
            switch (msg.what) {
                case SHOW_ADS:
                    // No entry means no ad: the completion listener is told at once, and no window
                    // is opened and no audio played.
                    if (null == mMedias) {
                        if (null != mCompletionListener) {
                            mCompletionListener.onCompletion();
                        }
                        return;
                    }
                    if (isShowPic) {
                        activity = mActivity;
                        // An empty large picture selects the sensor-backed small window; otherwise
                        // the big window is shown and later gives way to the small one.
                        if (TextUtil.isEmpty(mMedias.getDatu())) {
                            showSensor(activity, new AdClickListener(mMedias.getUrl()), new AdSensorListener(mMedias.getUrl()));
                        } else {
                            showBig(activity, new AdClickListener(mMedias.getUrl()));
                        }
                    }
                    if (isPlayAudio) {
                        playAd(mActivity);
                    }
                    break;
                case CLOSE_BIG:
                    // obj is the window captured when the message was sent; it may since have been
                    // replaced or dismissed.
                    if (null != msg.obj) {
                        mWindow = (PopupWindow) msg.obj;
                        if (null != mWindow) {
                            mWindow.dismiss();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Waits 500 ms before showing. For a big picture, the close delay is the audio time left:
     * duration 15000 ms at position 4000 ms gives 11000 ms. With no player, or no time left, it
     * falls back to 5000 ms.
     */
    public void showAdPic(final Activity activity) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != mMedias) {
                    if (TextUtil.isEmpty(mMedias.getDatu())) {
                        showSensor(activity, new AdClickListener(mMedias.getUrl()), new AdSensorListener(mMedias.getUrl()));
                    } else {
                        showBig(activity, new AdClickListener(mMedias.getUrl()));
                        int mills = null != mPlayer ? mPlayer.getDuration() - mPlayer.position() : 0;
                        Message msg = mHandler.obtainMessage(CLOSE_BIG, mBigWindow);
                        mHandler.sendMessageDelayed(msg, mills > 0 ? mills : 5 * 1000);
                    }
                }
            }
        }, 500);
    }

    /**
     * Built during construction, which fixes the thread and Looper for every message and post in
     * this class.
     */
    private AdMessageHandler mHandler = new AdMessageHandler();

    private AdSensorListener mSensorListener;

    private class AdSensorListener implements AdSensor.OnSensorEventListener {
        String url;

        public AdSensorListener(String url) {
            this.url = url;
        }

        @Override
        public void onSensorChanged() {
            gotoUrlView(url);
        }
    }

    private class AdClickListener implements View.OnClickListener {
        String url;

        public AdClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            gotoUrlView(url);
        }
    }

    private void gotoUrlView(String url) {
        // Only http and https URLs open; anything else, including an empty URL, starts no activity
        // and reports no click.
        if (TextUtil.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        Intent it = new Intent();
        it.setAction(Intent.ACTION_VIEW);
        it.setData(Uri.parse(url));
        // Uses the activity stored by the last show call, not necessarily the one the window was
        // shown on.
        mActivity.startActivity(it);
        AdData adData = AdData.getInstance(mActivity);
        // The click is reported after the view intent has been started.
        adData.onClickAd(mMedias);
    }
}
