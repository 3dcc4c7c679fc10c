/*
 * Tests WebviewDialog inside a Robolectric activity. The dialog loads the sign-in page, and when
 * its WebView is asked to load a URL under the redirect prefix, it passes the URL to the
 * RedirectListener and closes. Pressing back calls onCancel and closes. The WebView's callbacks
 * are driven by hand through its shadow's WebViewClient, and the redirect link is read from the
 * page the stub server returns.
 */
package com.ixderex.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixderex.testing.SdkTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebviewDialogTest extends SdkTestCase {

    private static final String PAGE = "http://api.st.musicservice.example:8001/stub/signin?account=web-user"
            + "&redirect=http://host.example/done";

    /**
     * Listener calls in order, compared as one string, so an extra or repeated call fails.
     */
    private final List<String> calls = new ArrayList<>();

    private WebviewDialog show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebviewDialog dialog = new WebviewDialog(activity, PAGE, "http://host.example/done",
                new WebviewDialog.RedirectListener() {
                    @Override
                    public void onLoad(String url) {
                        calls.add("load " + url);
                    }

                    @Override
                    public void onCancel() {
                        calls.add("cancel");
                    }
                });
        dialog.show();
        return dialog;
    }

    private static WebView webView(WebviewDialog dialog) {
        // Relies on the dialog's WebView being the first child of its content view.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsThePageAndReportsTheRedirect() throws Exception {
        WebviewDialog dialog = show();
        WebView web = webView(dialog);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // the WebView's part: load the page, then follow its link
        client.onPageStarted(web, PAGE, null);
        client.onPageFinished(web, PAGE);
        assertEquals(View.VISIBLE, web.getVisibility());
        String link;
        // The shadow WebView does not render, so the page is fetched over HTTP here. The "\A"
        // delimiter reads the whole body as one token, and its first href is the link the page
        // would follow.
        try (InputStream in = new URL(PAGE).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(s.next());
            assertTrue(m.find());
            link = m.group(1);
        }
        // Any other URL returns false, so the WebView loads it itself and the listener is not
        // called. The redirect URL returns true, calls onLoad once with the full link, and
        // dismisses the dialog.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://api.st.musicservice.example:8001/other"));
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        assertTrue(link.startsWith("http://host.example/done?lpsust="));
        assertEquals("[load " + link + "]", calls.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backCancels() {
        WebviewDialog dialog = show();
        dialog.onBackPressed();
        assertEquals("[cancel]", calls.toString());
        assertFalse(dialog.isShowing());
    }
}
