/*
 * Tests the ad request and report code against the stub server. ADData asks for ads of a type,
 * either synchronously or through a listener. ADReport sends the exposure, click, empty and close
 * URLs taken from an ad's JSON. Every request writes its code, message and ad list into one shared
 * result array, so a check reads the latest call's values. Report checks poll TmeAdApi's list of
 * received URLs, and the retry test reads the reporter's SharedPreferences and advances the main
 * looper to its flush.
 */
package com.ixderex.tmead;

import android.os.Looper;

import com.ixderex.stubs.StubServer;
import com.ixderex.stubs.TmeAdApi;
import com.ixderex.testing.Await;
import com.ixderex.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TmeAdTest extends SdkTestCase {

    /**
     * Slot 0 holds the return code, slot 1 the message and slot 2 the ad list. Each call
     * overwrites all three.
     */
    private final Object[] result = new Object[3];

    private final ADData.CgiRequestListener listener = new ADData.CgiRequestListener() {
        @Override
        public void onResult(int retCode, String msg, List<ADInfo> adInfoSet) {
            result[0] = retCode;
            result[1] = msg;
            result[2] = adInfoSet;
        }
    };

    /** The request body names the app by its label; a test app has none until given one. */
    @Before
    public void labelApp() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.labelRes = android.R.string.untitled;
    }

    @SuppressWarnings("unchecked")
    private List<ADInfo> ads(String adType) {
        // The sync request calls the listener before it returns, so result already holds this
        // call's values. Any non-zero code fails here.
        ADData.requestAdDataSync(app, adType, listener);
        assertEquals(0, result[0]);
        return (List<ADInfo>) result[2];
    }

    /** Waits until each URL has reached the stand-in, then checks each came once. */
    private static void assertReportedOnce(String... fields) throws Exception {
        // An argument may itself hold several URLs joined by '|', so all are joined and split
        // again. For example "a|b" and "c" give [a, b, c].
        final List<String> urls = Arrays.asList(String.join("|", fields).split("[|]"));
        Await.until(() -> TmeAdApi.reports().containsAll(urls));
        for (String url : urls) {
            // Exactly one hit per URL means none was sent twice.
            assertEquals(url, 1, Collections.frequency(TmeAdApi.reports(), url));
        }
    }

    @Test
    public void syncRequestReturnsAdsOfTheType() {
        List<ADInfo> list = ads("1");
        assertEquals(2, list.size());
        ADInfo ad = list.get(0);
        assertEquals("1001", ad.getId());
        assertEquals(1, ad.getAdType());
        assertEquals("Stand-in banner one", ad.getTitle());
        assertEquals("http://land.ad-standin.test/1001", ad.getAdUrl());
        assertEquals(4.5, ad.getAppScore(), 0);
        assertEquals(3, ad.getCarouselNum());
        assertEquals(2, list.get(1).getPosition());
        assertFalse(ad.isEmpty());
        assertEquals("2001", ads("2").get(0).getId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void asyncRequestCallsListener() throws Exception {
        ADData.requestAdDataAsync(app, "2", listener);
        Await.until(() -> result[0] != null);
        assertEquals(0, result[0]);
        assertEquals("Stand-in splash", ((List<ADInfo>) result[2]).get(0).getTitle());
    }

    @Test
    public void setTestSwitchesTheHost() {
        // The server records each hit as host, a space, then the path, so the path starts with a
        // space. The counts are taken first, so hits from earlier requests don't matter.
        String path = " /vipmusic/fcgi-bin/fcg_ad_outer_sdk.fcg";
        int test = Collections.frequency(stub.hits(), "ct.y.qq.com" + path);
        int live = Collections.frequency(stub.hits(), "c.y.qq.com" + path);
        ADData.setTest(true);
        // setTest is static, and finally switches it back even if the request fails.
        try {
            ads("1");
        } finally {
            ADData.setTest(false);
        }
        ads("1");
        assertEquals(test + 1, Collections.frequency(stub.hits(), "ct.y.qq.com" + path));
        assertEquals(live + 1, Collections.frequency(stub.hits(), "c.y.qq.com" + path));
    }

    @Test
    public void emptyReplyGivesCode4AndServerCodesPassThrough() {
        // For type 99 the server has nothing, which gives code 4 and no list. For type 4 the
        // server's own code 2 and message are passed through unchanged.
        ADData.requestAdDataSync(app, "99", listener);
        assertEquals(4, result[0]);
        assertNull(result[2]);
        ADData.requestAdDataSync(app, "4", listener);
        assertEquals(2, result[0]);
        assertEquals("ad type 4 is closed", result[1]);
    }

    @Test
    public void adInfoMarksEmptyAdsAndDefaultsMissingFields() {
        ADInfo empty = ads("3").get(0);
        assertTrue(empty.isEmpty());
        // JSON with only an id is not empty. "{}" is empty, and its missing fields default to ""
        // for the title and -1 for the product type.
        assertFalse(new ADInfo("{\"id\":\"7\"}").isEmpty());
        ADInfo none = new ADInfo("{}");
        assertTrue(none.isEmpty());
        assertEquals("", none.getTitle());
        assertEquals(-1, none.getProductType());
    }

    @Test
    public void exposureAndClickReachEachUrlOnce() throws Exception {
        ADInfo ad = ads("1").get(1);
        ADReport.reportExposure(ad.getJsonData());
        ADReport.reportClick(ad.getJsonData());
        // The exposure and the click each send to two URLs, and all four must arrive once each.
        assertReportedOnce(ad.getEUrl(), ad.getThirdEUrl(), ad.getCUrl(), ad.getThirdCUrl());
    }

    @Test
    public void emptyAndCloseReachTheirUrls() throws Exception {
        ADInfo empty = ads("3").get(0);
        ADReport.reportEmpty(empty.getJsonData());
        ADInfo ad = ads("2").get(0);
        ADReport.reportClose(ad.getJsonData());
        assertReportedOnce(empty.getNullUrl(), ad.getCloseReportUrl());
    }

    @Test
    public void failedUrlIsKeptAndRetried() throws Exception {
        // The same request twice: once as the full URL ADReport is given, and once in the server's
        // host-space-path form.
        final String url = "http://rpt.ad-standin.test/tmead/report?ev=e&id=gone";
        final String hit = "rpt.ad-standin.test /tmead/report?ev=e&id=gone";
        final StubServer server = stub;
        final int before = Collections.frequency(server.hits(), hit);
        ADReport.reportExposure("{\"e_url\":\"" + url + "\"}");
        // The reporter keeps a per-URL count in ThirdPartyReporterSP. A value of 1 means the first
        // attempt was made and the URL was kept for a retry.
        Await.until(() -> app.getSharedPreferences("ThirdPartyReporterSP", 0).getInt(url, 0) == 1);
        assertEquals(before + 1, Collections.frequency(server.hits(), hit));
        // the first flush runs 20 seconds after the reporter starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The flush sends the kept URL again, so the server sees it a second time.
        Await.until(() -> Collections.frequency(server.hits(), hit) == before + 2);
    }
}
