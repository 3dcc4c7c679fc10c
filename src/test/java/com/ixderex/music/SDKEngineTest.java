/*
 * Checks the state the shared SDK engine holds once initialised (context, a main-looper handler,
 * both keys and an empty token store) and that init rejects an empty appkey and a null callback
 * with different exceptions and messages.
 */
package com.ixderex.music;

import android.os.Looper;

import com.ixderex.music.oauth.OAuthHelper;
import com.ixderex.music.oauth.OAuthManager;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SDKEngineTest extends SdkTestCase {

    @Test
    public void initStartsHandlerKeysAndTokenStore() {
        // This test calls no init itself, so it reads whatever state the shared setup left in the
        // singleton.
        SDKEngine engine = SDKEngine.getInstance();
        assertSame(app, engine.getContext());
        assertSame(Looper.getMainLooper(), engine.getHandler().getLooper());
        // the appkey keeps the text before the first "_"
        assertEquals("testapp", engine.getAppkey());
        assertEquals(SECRET_KEY, engine.getSecretKey());
        // the token store is open and empty: no token yet
        assertEquals(-1, OAuthManager.getInstance(app).validate());
        assertEquals(null, OAuthHelper.getToken().getAccessToken());
    }

    @Test
    public void initRefusesEmptyKeyOrNoCallback() {
        try {
            SDKEngine.getInstance().init(app, "", SECRET_KEY, DEVICE_ID, null);
            fail("empty appkey accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("appkey"));
        }
        try {
            SDKEngine.getInstance().init(app, APP_KEY, SECRET_KEY, DEVICE_ID, null);
            fail("null callback accepted");
        } catch (NullPointerException expected) {
            assertEquals("sdk interface is null", expected.getMessage());
        }
    }
}
