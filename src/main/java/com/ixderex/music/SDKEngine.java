/*
 * Process-wide singleton that sets up the SDK: it stores the app key, secret key and callback,
 * builds a Handler that delivers Job completion and timeout messages, and prepares the
 * CacheManager. The Application-based init also counts started activities through lifecycle
 * callbacks and starts a Timer. A report is sent on the first activity start, and the timer sends
 * its own report and then re-arms the start report. destory closes the thread pools and undoes the
 * timer and callbacks. The logged-in user is fetched from LoginManager when first needed and
 * cached.
 */
package com.ixderex.music;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;

import com.ixderex.android.common.logging.Log;
import com.ixderex.android.common.util.DeviceId;
import com.ixderex.music.cache.CacheManager;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.login.LoginManager;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.DatabaseThreadPool;
import com.ixderex.music.manager.ImageThreadPool;
import com.ixderex.music.manager.InstantThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.LyricThreadPool;
import com.ixderex.music.manager.MinPriorityThreadPool;
import com.ixderex.music.model.User;
import com.ixderex.music.oauth.OAuthHelper;
import com.ixderex.music.onlinedata.ApiUrls;
import com.ixderex.statistics.StatisticsReport;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.util.Timer;
import java.util.TimerTask;

@Keep
public class SDKEngine {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile SDKEngine engine;

    private String appkey, secretKey, clientId;

    private boolean isTest = true;

    private Context mContext;

    private SDKInterface sdkInterface;

    /**
     * 12 * 3600 * 1000 = 43,200,000 ms, twelve hours; used both as the first delay and as the
     * period.
     */
    public static final long DAU_REPORT_TIME_INTERVAL = (long) (12 * 3600 * 1000);
    private static Timer mDauTimer = null;
    private static TimerTask mDauSendTask = null;
    /**
     * Activities started but not yet stopped; changed only by the lifecycle callbacks and reset by
     * destory.
     */
    private static int activityNum = 0;
    /**
     * Set once a start report is sent so later activity starts don't repeat it; DauReportTask
     * clears it.
     */
    private static boolean hasReported = false;

    public static final int MSG_FINISHED = 1;

    public static final int MSG_TIMEOUT = 2;
    private static final String TAG = SDKEngine.class.getSimpleName();
    private static Handler mHandler;
    private static final String ONLYWIFICONNECT = "ONLY_WIFI_CONNECT";
    private Application mApplication;
    private User mUser;
    private boolean isKor = false;

    /**
     * Fast path reads without a lock; the second null check inside the lock stops two racing
     * threads from each creating an engine.
     */
    public static SDKEngine getInstance() {
        if (null != engine) {
            return engine;
        }
        synchronized (SDKEngine.class) {
            if (null == engine) {
                engine = new SDKEngine();
            }
        }
        return engine;
    }

    /**
     * Context, handler and cache are set up before the keys and callback are checked, so they stay
     * in place even when this throws. Only this overload registers lifecycle callbacks and starts
     * the report timer.
     */
    public void init(Application application, String appkeyValue, String secretkeyValue, String deviceid,
                     SDKInterface callback) {
        Log.i(TAG, "init application");
        mApplication = application;
        init(application.getApplicationContext());
        if (TextUtil.isEmpty(appkeyValue) || TextUtil.isEmpty(secretkeyValue)) {
            throw new IllegalArgumentException("the appkey or secretkey is invalid");
        }
        if (null == callback) {
            throw new NullPointerException("sdk interface is null");
        }
        Log.i(TAG, "init appkey,secretkey,deviceid");
        DeviceId.setDeviceId(deviceid);
        // Keeps only the text before the first underscore: "abc_xyz" gives "abc". A key made only
        // of underscores splits to an empty array, and appkey keeps its previous value.
        String[] str = appkeyValue.split("_");
        if (str.length > 0) {
            appkey = str[0];
        }
        secretKey = secretkeyValue;
        sdkInterface = callback;
        OAuthHelper.init();
        // 启动上报时间
        Log.i(TAG, "start report");
        application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        mDauTimer = new Timer();
        mDauSendTask = new DauReportTask();
        // Runs first after twelve hours and then every twelve hours, on the Timer's background
        // thread.
        mDauTimer.schedule(mDauSendTask, DAU_REPORT_TIME_INTERVAL, DAU_REPORT_TIME_INTERVAL);
    }

    /**
     * Same checks and key handling as the Application overload, but it registers no callbacks and
     * starts no timer, so no reports are scheduled.
     */
    public void init(Context context, String appkeyValue, String secretkeyValue, String deviceid,
                     SDKInterface callback) {
        init(context);
        if (TextUtil.isEmpty(appkeyValue) || TextUtil.isEmpty(secretkeyValue)) {
            throw new IllegalArgumentException("the appkey or secretkey is invalid");
        }
        if (null == callback) {
            throw new NullPointerException("sdk interface is null");
        }
        DeviceId.setDeviceId(deviceid);
        String[] str = appkeyValue.split("_");
        if (str.length > 0) {
            appkey = str[0];
        }
        secretKey = secretkeyValue;
        sdkInterface = callback;
        OAuthHelper.init();
    }

    /**
     * A null context is only logged; it is still stored and passed to CacheManager.
     */
    private void init(Context context) {
        Log.i(TAG, "init context");
        if (null == context) {
            Log.i(TAG, "context is null");
        }
        mContext = context;

        Log.i(TAG, "init Handler");
        // Handler(Callback) binds to the Looper of the calling thread, so init must run on a
        // thread that has one, and each Job's onPostRun and onTimeOut run on that thread.
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FINISHED:
                        Job job = (Job) msg.obj;
                        if (null != job) {
                            job.onPostRun();
                        }
                        break;
                    case MSG_TIMEOUT:
                        job = (Job) msg.obj;
                        if (null != job) {
                            // onTimeOut fires only for jobs not yet finished, but cancel runs
                            // either way.
                            if (!job.isFinish()) {
                                LogUtil.d("ThreadPool", job.getName() + " time out!");
                                job.onTimeOut();
                            }
                            job.cancel();
                        }
                        break;
                }
                return true;
            }
        });
        Log.i(TAG, "init CacheManager");
        CacheManager.getInstance().init(mContext, null);
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Context getContext() {
        return mContext;
    }

    public SDKInterface getInterface() {
        return sdkInterface;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public int getSDKVersion() {
        return 2010154;
    }

    /**
     * A null context returns false without reading preferences.
     */
    public boolean isOnlyWifiConnect(Context context) {
        if (null != context) {
            return PreferencesHelper.getPreferences(context).getBoolean(ONLYWIFICONNECT);
        }
        return false;
    }

    /**
     * Uses the context stored by init, so this depends on init having run first.
     */
    public void setOnlyWifiConnect(boolean isOnlyWifiConnect) {
        PreferencesHelper.getPreferences(mContext).setBoolean(ONLYWIFICONNECT, isOnlyWifiConnect);
    }

    /**
     * Also resets the activity count and cancels the timer and task; callbacks are unregistered
     * only when the Application overload of init stored mApplication.
     */
    public void destory() {
        // 关闭线程池
        DatabaseThreadPool.close();
        DataRequestThreadPool.close();
        ImageThreadPool.close();
        InstantThreadPool.close();
        MinPriorityThreadPool.close();
        LyricThreadPool.close();

        activityNum = 0;
        if (null != mDauTimer) {
            mDauTimer.cancel();
            mDauTimer.purge();
            mDauTimer = null;
        }
        if (null != mDauSendTask) {
            mDauSendTask.cancel();
            mDauSendTask = null;
        }
        if (null != mApplication) {
            mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
    }

    public boolean isTest() {
        return isTest;
    }

    public void setTest(boolean isTest) {
        // ApiUrls.clearInstance runs only when the flag actually changes; setting the same value
        // does nothing.
        if (this.isTest != isTest) {
            this.isTest = isTest;
            ApiUrls.clearInstance();
        }

    }

    public void setKor(boolean isKor) {
        this.isKor = isKor;
    }

    public boolean isKor() {
        return isKor;
    }

    /**
     * Called on every activity start; the report goes out only while hasReported is false.
     */
    private static void startReport() {
        if (!hasReported) {
            hasReported = true;
            // 日激活上报
            new StatisticsReport(2000011);
        }
    }

    private static class DauReportTask extends TimerTask {

        @Override
        public void run() {
            // 日激活上报
            new StatisticsReport(2000010);
            // Clearing the flag after this report lets the next activity start send a fresh start
            // report.
            hasReported = false;
        }

    }

    /**
     * Built once during static initialization, so the same object is registered in init and
     * unregistered in destory.
     */
    private static Application.ActivityLifecycleCallbacks
    mActivityLifecycleCallbacks = getActivityLifecycleCallbacks();


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return  new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
                activityNum--;
                // Clamped at zero so stops without matching starts, such as activities started
                // before registration, never leave a negative count.
                if (activityNum <= 0) {
                    activityNum = 0;
                }

            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityNum++;
                LogUtil.d(TAG, "[onActivityStarted] " + activityNum + " " + activity.toString());
                startReport();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LogUtil.flush();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }
        };
    }

    /**
     * Cached until clearUser or logoutUser sets it back to null.
     */
    public User getUser() {
        if (null == mUser) {
            mUser = LoginManager.getInstance().getUser();
        }
        return mUser;
    }

    public void clearUser() {
        mUser = null;
    }

    public String getMemberId() {
        // Returns a fixed string when there is no user; isLogin compares against that same string,
        // so a user whose id equals it counts as logged out.
        return (null == getUser()) ? "AD2E586A7DCE1B92" : getUser().getMemberId();
    }

    public boolean isLogin() {
        return !"AD2E586A7DCE1B92".equals(getMemberId());
    }

    public void logoutUser() {
        // logoutAsync is only started; the cached user is dropped at once without waiting for it.
        LoginManager.getInstance().logoutAsync(mContext);
        mUser = null;
    }

}
