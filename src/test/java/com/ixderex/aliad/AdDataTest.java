/*
 * Robolectric tests of AdData's creative fetching: a fetched creative is kept as one database row
 * per slot with its picture and audio saved to disk, impressions are reported, and a slot without
 * a creative or a device without a network gives null. Report and fetch counts are read before an
 * action and compared after it, so calls left by earlier tests do not upset the checks.
 */
package com.ixderex.aliad;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;

import com.ixderex.aliad.db.AdDatabaseHelper;
import com.ixderex.aliad.db.AdTableNames;
import com.ixderex.stubs.AliAdApi;
import com.ixderex.testing.Await;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdDataTest extends SdkTestCase {

    /** How often the ad stand-in received the report, e.g. "imp 5101". */
    static int reports(String report) {
        return Collections.frequency(AliAdApi.reports(), report);
    }

    private int fetches() {
        // Counts the requests recorded by stub that went to fetch_creative, so a test can see
        // whether a fetch was attempted.
        int n = 0;
        for (String hit : stub.hits()) {
            n += hit.contains("/fetch_creative?") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void fetchStoresCreativeDownloadsMediaAndReportsImpression() throws Exception {
        final CacheEntry[] got = new CacheEntry[1];
        AdData data = AdData.getInstance(app);
        // The callback fills the one-element array, and the test polls until it is set.
        data.getAdsAsync(AdData.ADID_BEFORE, null, 0, 0, null, null, null, (slot, entry) -> got[0] = entry);
        Await.until(() -> got[0] != null);
        CacheEntry ad = got[0];
        assertEquals("http://www.music-app.example/albumid=1001", ad.getUrl());
        Bitmap pic = BitmapFactory.decodeFile(ad.getBigPic(app));
        assertEquals(300, pic.getWidth());
        assertEquals(250, pic.getHeight());
        assertTrue(new File(ad.getMp3(app)).length() > 44);
        // a second fetch replaces the slot's row instead of adding one
        assertNotNull(data.getAdsSync(AdData.ADID_BEFORE, null, 0, 0, null, null, null));
        // Reads the cache table directly to check that the slot still has exactly one row and that
        // it holds the same audio value as the first fetch.
        Cursor c = AdDatabaseHelper.getInstance(app, "TingAd.db", 2).query(AdTableNames.CacheTable.getTableName(),
                null, "aid=?", new String[]{String.valueOf(AdData.ADID_BEFORE)}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(ad.getYinpin(), new CacheEntry(c).getYinpin());
        c.close();

        // a title with quotes still makes a valid bid request
        assertNotNull(data.getAdsSync(AdData.ADID_BEFORE, "Say \"Hi\"", 0, 0, null, null, null));

        // The count is taken first because the impression report is sent asynchronously and
        // earlier calls may already have reported.
        int imps = reports("imp 5101");
        data.onImpressionAd(ad);
        Await.until(() -> reports("imp 5101") == imps + 1);
    }

    @Test
    public void slotWithoutCreativeOrNetworkGivesNull() throws Exception {
        AdData data = AdData.getInstance(app);
        // the stand-in lists no creative for the pause slot
        assertNull(data.getAdsSync(AdData.ADID_PAUSE, null, 0, 0, null, null, null));
        int fetches = fetches();
        // With no active network the slot that does have a creative also gives null, and the
        // unchanged fetch count shows that no request was sent.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(data.getAdsSync(AdData.ADID_BEFORE, null, 0, 0, null, null, null));
        assertEquals(fetches, fetches());
    }
}
