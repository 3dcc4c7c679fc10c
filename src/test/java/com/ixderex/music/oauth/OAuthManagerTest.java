/*
 * Tests token handling in OAuthManager and OAuthHelper. A first validation fetches and stores a
 * token, and a repeat within its lifetime sends no request. A stored token whose age falls inside
 * the renewal margin is replaced, and an explicit refresh swaps the token through the refresh
 * endpoint. store writes a token row straight through TokenDatabaseHelper, so tests here and in
 * CatalogueRulesTest can set a token's age or content.
 */
package com.ixderex.music.oauth;

import android.content.ContentValues;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.oauth.database.TokenDatabaseHelper;
import com.ixderex.music.oauth.database.table.TokenUris;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class OAuthManagerTest extends SdkTestCase {

    /** Replaces the stored token by one saved at the given time (seconds). */
    public static void store(String access, String refresh, String secret, long addedTime) {
        OAuthHelper.clearToken();
        ContentValues values = new ContentValues();
        values.put("access_token", access);
        values.put("refresh_token", refresh);
        values.put("token_secret", secret);
        values.put("expires_in", 7200L);
        values.put("added_time", addedTime);
        TokenDatabaseHelper.getInstance(SDKEngine.getInstance().getContext()).insert(TokenUris.getContentUri(), values);
    }

    @Test
    public void tokenIsFetchedStoredAndRenewedNearExpiry() {
        OAuthManager oauth = OAuthManager.getInstance(app);
        assertTrue(oauth.validateOAuth(app));
        OAuthToken first = OAuthHelper.getToken();
        assertTrue(first.getAccessToken(), first.getAccessToken().startsWith("at-"));
        assertEquals(7200, first.getExpiresTime());
        // Just after fetching, more than 5990 s are left: 7200 less the 1,200 s margin gives 6000,
        // minus the seconds the test has taken.
        assertTrue(oauth.validate() > 5990);
        // within the token's time nothing is asked
        int hits = stub.hits().size();
        assertTrue(oauth.validateOAuth(app));
        // An unchanged hit count proves the second validateOAuth was answered from the stored
        // token.
        assertEquals(hits, stub.hits().size());
        // saved 6,100 s ago: inside the 1,200 s margin, so a new token is fetched
        store(first.getAccessToken(), first.getRefreshToken(), first.getTokenSecret(), System.currentTimeMillis() / 1000 - 6100);
        // 7200 - 6100 leaves 1100 s, which is below the 1,200 s margin, so validate reports zero
        // or less.
        assertTrue(oauth.validate() <= 0);
        assertTrue(oauth.validateOAuth(app));
        assertNotEquals(first.getAccessToken(), OAuthHelper.getToken().getAccessToken());
        // The newest logged request must be the signed token fetch.
        assertTrue(stub.hits().get(stub.hits().size() - 1).contains("/getAccessTokenSig?"));
    }

    @Test
    public void refreshTokenReplacesTheToken() throws Exception {
        assertEquals(OAuthException.SUCCESS, OAuthManager.getInstance(app).authorizeSync());
        OAuthToken first = OAuthHelper.getToken();
        // Saved 100 s ago, the token is still well within its time, so any change after this comes
        // only from the explicit refresh call.
        store(first.getAccessToken(), first.getRefreshToken(), first.getTokenSecret(), System.currentTimeMillis() / 1000 - 100);
        OAuthHelper.requestClientRefreshToken(app, SDKEngine.getInstance().getAppkey(), SECRET_KEY);
        assertNotEquals(first.getAccessToken(), OAuthHelper.getToken().getAccessToken());
        assertTrue(stub.hits().get(stub.hits().size() - 1).contains("/refreshAccessTokenSig"));
    }
}
