/*
 * Base class for the SDK tests. Before each test it starts the stub server, takes Robolectric's
 * Application, clears each listed singleton's static instance by reflection, and then calls
 * SDKEngine's init with fixed keys and a callback that ignores invalid tokens. JUnit runs a
 * superclass's @Before methods before a subclass's, so a subclass's own setup sees a fresh stub
 * and an initialised SDK.
 */
package com.ixderex.testing;

import android.app.Application;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.SDKInterface;
import com.ixderex.stubs.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Starts the stand-in server and initialises the SDK from the test's Application, as a host app
 * does. The SDK's singletons keep the first context they are given, and Robolectric gives each
 * test a new Application, so each test starts with them dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    public static final String APP_KEY = "testapp_001";
    public static final String SECRET_KEY = "testsecret";
    public static final String DEVICE_ID = "device-0001";

    /**
     * Both are set in startSdk before each test, and subclasses use them directly.
     */
    protected Application app;
    protected StubServer stub;

    /** Singletons that hold a context; their static instance field is dropped before each test. */
    private static final String[] SINGLETONS = {
            "com.ixderex.music.SDKEngine",
            "com.ixderex.cache.DataCache",
            "com.ixderex.cache.db.CacheDbHelper",
            "com.ixderex.music.oauth.OAuthManager",
            "com.ixderex.music.oauth.database.TokenDatabaseHelper",
            "com.ixderex.music.onlinedata.ApiUrls",
            "com.ixderex.music.onlinedata.OnlineManagerEngine",
            "com.ixderex.music.cache.CacheManager",
            "com.ixderex.tmead.ThirdPartyReporter",
            "com.ixderex.aliad.AdData",
            "com.ixderex.aliad.AdCacheDao",
            "com.ixderex.aliad.db.AdDatabaseHelper",
            "com.ixderex.aliad.AdPlayer",
            "com.ixderex.music.manager.ImageManager",
            "com.ixderex.statistics.StatisticsManager",
            "com.ixderex.music.onlinedata.MusicManager",
            "com.ixderex.music.onlinedata.SearchManager",
            "com.ixderex.music.onlinedata.LyricManager",
            "com.ixderex.music.onlinedata.RadioManager",
            "com.ixderex.music.player.Configuration",
            "com.ixderex.music.helper.PreferencesHelper",
            "com.ixderex.music.download.DownloadManager",
            "com.ixderex.music.download.DownloadController",
            "com.ixderex.music.download.db.DBHelper",
            "com.ixderex.music.login.LoginManager",
            "com.ixderex.music.login.db.DBHelper",
            "com.ixderex.music.onlinedata.RecommendManager",
            "com.ixderex.music.onlinedata.RecommendManager2",
    };

    @Before
    public void startSdk() throws Exception {
        stub = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The instances must be dropped before init, or init would reach singletons still holding
        // the previous test's Application. Class.forName throws if a listed class is missing,
        // which fails setup.
        for (String name : SINGLETONS) {
            dropInstance(Class.forName(name));
        }
        // The callbacks are left empty, so a test is not interrupted when a token becomes invalid.
        SDKEngine.getInstance().init(app, APP_KEY, SECRET_KEY, DEVICE_ID, new SDKInterface() {
            @Override
            public void onOrdinaryInvalid() {
            }

            @Override
            public void onAccountTokenInvalid() {
            }
        });
    }

    /**
     * Nulls every static, non-final field whose declared type is exactly the class itself. A field
     * typed as a supertype or interface, or declared final, is left as it is.
     */
    private static void dropInstance(Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && field.getType() == type) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}
