/*
 * Checks sign-in through LoginManager by partner uid and by one-time ticket, each in a blocking
 * form and a listener form, and that the signed-in user is stored and mirrored by SDKEngine.
 * ticketFor fetches a sign-in page over HTTP and takes the ticket from the lpsust= value in its
 * text. listener maps the three LoginInterface outcomes onto one AtomicReference (a User, or
 * "failed" or "cancel"), which tests poll with Await.until. Logout is checked both for clearing
 * the user and for sending no request when nobody is signed in.
 */
package com.ixderex.music.login;

import android.os.Looper;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.model.User;
import com.ixderex.testing.Await;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginManagerTest extends SdkTestCase {

    /** A one-time ticket from the stand-in's sign-in page, read as a browser would. */
    static String ticketFor(String account) throws Exception {
        URL page = new URL("http://api.st.musicservice.example:8001/stub/signin?account=" + account
                + "&redirect=http://host.example/done");
        // The \A delimiter makes next() return the whole body as one token.
        try (InputStream in = page.openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // \w+ takes the ticket up to the first character that is not a word character, such as
            // & or a quote.
            Matcher m = Pattern.compile("lpsust=(\\w+)").matcher(s.next());
            assertTrue(m.find());
            return m.group(1);
        }
    }

    @Test
    public void partnerLoginStoresAFreeUserAndLogoutClearsIt() throws Exception {
        User user = LoginManager.getInstance().loginByPartnerUID(app, "partner-login");
        assertTrue(user.toString(), user.isAvailable());
        SDKEngine engine = SDKEngine.getInstance();
        assertTrue(engine.isLogin());
        assertEquals(user.getMemberId(), engine.getMemberId());
        User stored = LoginManager.getInstance().getUser();
        assertEquals("partner-login", stored.getUid());
        assertEquals(user.getLibraryID(), stored.getLibraryID());
        // The partner user is expected on plan id 1 and without VIP.
        assertEquals(1, stored.getSubscriptionplanId());
        assertFalse(stored.isVip());

        Await.logout(this);
        assertNull(LoginManager.getInstance().getUser());
        assertFalse(engine.isLogin());
        // After logout, the engine reports a fixed member id instead of the user's.
        assertEquals("AD2E586A7DCE1B92", engine.getMemberId());
    }

    @Test
    public void asyncPartnerLoginReportsSuccess() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        LoginManager.getInstance().loginByPartnerUID(app, "partner-async", listener(result));
        Await.until(() -> result.get() != null);
        // The user from the listener carries the member id the engine now reports.
        assertEquals(SDKEngine.getInstance().getMemberId(), ((User) result.get()).getMemberId());
    }

    @Test
    public void ticketLoginStoresTheUserAndATicketWorksOnce() throws Exception {
        String ticket = ticketFor("ticket-user");
        User user = LoginManager.getInstance().userLoginByLXTicket(app, ticket);
        assertTrue(user.toString(), user.isAvailable());
        User stored = SDKEngine.getInstance().getUser();
        assertEquals(user.getMemberId(), stored.getMemberId());

        final AtomicReference<Object> result = new AtomicReference<>();
        // Logging in again with the same ticket must fail.
        LoginManager.getInstance().userLoginByLXTicket(app, ticket, listener(result));
        Await.until(() -> result.get() != null);
        assertEquals("failed", result.get());
        // the failed login leaves the stored user in place
        assertEquals(user.getMemberId(), LoginManager.getInstance().getUser().getMemberId());
    }

    @Test
    public void logoutWithoutUserSendsNothing() throws Exception {
        // Counts the requests seen before the call.
        final int before = Await.requests(this);
        LoginManager.getInstance().logoutAsync(app);
        // logoutAsync gives no callback, so the test waits 300 ms and idles the looper before
        // checking that the count has not risen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, Await.requests(this));
    }

    private static LoginManager.LoginInterface listener(final AtomicReference<Object> result) {
        return new LoginManager.LoginInterface() {
            @Override
            public void onLoginSuccess(User user) {
                result.set(user);
            }

            @Override
            public void onLoginFailed() {
                result.set("failed");
            }

            @Override
            public void onCancel() {
                result.set("cancel");
            }
        };
    }
}
