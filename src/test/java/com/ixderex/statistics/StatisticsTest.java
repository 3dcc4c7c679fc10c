/*
 * Tests the statistics records from end to end. Records built by SDK classes are either sent at
 * once or written to a log file and sent later by StatisticsManager's timer, and the tests check
 * what the stub ReportApi received. The helpers poll by idling the main looper and sleeping 20 ms,
 * for 15 s at most, so background sends have time to finish. received only counts records after
 * the index taken in setup. tenMinutes advances the looper clock so the periodic send fires, and
 * awaitLog checks the log file's text, including when it has been emptied after an upload.
 */
package com.ixderex.statistics;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.model.Music;
import com.ixderex.music.onlinedata.MusicManager;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.statistics.storage.StorageHelper;
import com.ixderex.stubs.ReportApi;
import com.ixderex.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatisticsTest extends SdkTestCase {

    /**
     * Index in ReportApi.records() where this test's records begin. Earlier entries are ignored by
     * received.
     */
    private int seen;

    @Before
    public void deviceWithStorage() {
        // a device with its storage mounted: immediate records go out at once
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        seen = ReportApi.records().size();
    }

    @Test
    public void activityStartSendsActivationAndDauTaskTheDaily() throws Exception {
        // mDauSendTask is a static field read by reflection. Running it directly sends the daily
        // record (cmd 2000010) without waiting for its timer.
        Field task = SDKEngine.class.getDeclaredField("mDauSendTask");
        task.setAccessible(true);
        ((TimerTask) task.get(null)).run();
        assertEquals(1, await("cmd", "2000010", 1).size());
        // Starting an activity sends the activation record, cmd 2000011.
        Robolectric.buildActivity(Activity.class).setup();
        Map<String, String> activation = await("cmd", "2000011", 1).get(0);
        assertEquals("2010154", activation.get("v"));
        assertEquals("AD2E586A7DCE1B92", activation.get("uid"));
        // a second start within the same day sends no second activation
        Robolectric.buildActivity(Activity.class).setup();
        // a later record goes out after anything the second start could have sent
        new StatisticsReport(77001);
        await("cmd", "77001", 1);
        // This count is taken only after the 77001 record has arrived, so a second activation, had
        // it been sent, would already be in the list.
        assertEquals(1, received("cmd", "2000011").size());
    }

    @Test
    public void appRecordsReachTheServerWithTheirFields() {
        // These records are sent from their constructors, so the objects are never kept. 2500
        // arrives as time, 4 as from, and the artist id as singerid.
        new PlayInfoStatics(music("play-1", "55"), 2500, 4, "http://x/a.mp3", 0, 0);
        // fromtag comes from the URL's query (fromtag=61), and size from the 1024 argument.
        new DownloadInfoStatics(music("down-1", "56"), "http://x/b.mp3?fromtag=61&k=1", 1024, 0, 0);
        Map<String, String> play = await("songid", "play-1", 1).get(0);
        assertEquals("1", play.get("cmd"));
        assertEquals("4", play.get("from"));
        assertEquals("2500", play.get("time"));
        assertEquals("55", play.get("singerid"));
        assertEquals("687474703a2f2f782f612e6d7033", play.get("streamurl"));
        Map<String, String> download = await("songid", "down-1", 1).get(0);
        assertEquals("61", download.get("fromtag"));
        assertEquals("1024", download.get("size"));
        // a click record is queued, not sent at once
        new ClickStatistics(ClickStatistics.CLICK_RADIO);
        // The click is only written to the log, so the server sees it only after the timer fires.
        tenMinutes();
        Map<String, String> click = await("clicktype", "1007", 1).get(0);
        assertEquals("3", click.get("reportType"));
    }

    @Test
    public void musicManagerRecordsListenDownloadAndShare() {
        // The sync fetches record the song id in int1 and the bitrate in int4: 128 for
        // BITRATE_128K with TYPE_LISTEN (cmd 2000012), and 700 for BITRATE_FLAC with TYPE_DOWNLOAD
        // (cmd 2000013).
        MusicManager manager = OnlineManagerEngine.getInstance(app).getMusicManager(app);
        Music song = music("3001", null);
        manager.getMusicFileSync(song, MusicManager.TYPE_LISTEN, MusicManager.BITRATE_128K);
        Map<String, String> listen = await("cmd", "2000012", 1).get(0);
        assertEquals("3001", listen.get("int1"));
        assertEquals("101", listen.get("int2"));
        assertEquals("128", listen.get("int4"));
        manager.getMusicFileSync(song, MusicManager.TYPE_DOWNLOAD, MusicManager.BITRATE_FLAC);
        assertEquals("700", await("cmd", "2000013", 1).get(0).get("int4"));
        // the share is recorded whatever the share request returns
        manager.shareMusicSync(3001, null);
        assertEquals("3001", await("cmd", "2000014", 1).get(0).get("int1"));
    }

    @Test
    public void genericRecordCarriesItsStringEncoded() {
        // string2 holds non-ASCII letters, an ampersand and quotes. Whatever encoding the record
        // uses, the value read back must equal the original.
        new GenericStatics(2000023, 3, "ad-9", 2, "Spring \u00e9t\u00e9 & \"rain\"");
        Map<String, String> record = await("string1", "ad-9", 1).get(0);
        assertEquals("2000023", record.get("cmd"));
        assertEquals("Spring \u00e9t\u00e9 & \"rain\"", record.get("string2"));
    }

    @Test
    public void queuedRecordsAreUploadedOnceAndTrimmedFromTheLog() throws Exception {
        // Two clicks are queued and sent once, and the log is then empty. A third click and a
        // further send check that the first two were trimmed and not sent again.
        new ClickStatistics(9101);
        new ClickStatistics(9102);
        tenMinutes();
        assertEquals(1, await("clicktype", "9101", 1).size());
        assertEquals(1, await("clicktype", "9102", 1).size());
        awaitLog("");
        new ClickStatistics(9103);
        tenMinutes();
        await("clicktype", "9103", 1);
        assertEquals(1, received("clicktype", "9101").size());
        assertEquals(1, received("clicktype", "9102").size());
    }

    @Test
    public void storedRecordsAreGroupedByTheirVersionPrefix() {
        // cacheLog takes \r\n-separated lines, each with a version prefix before '<'. Each record
        // arrives with v set to its line's prefix, so g1 and g3 share 5 while g2 has 6.
        StatisticsManager.getInstance().cacheLog(new StringBuffer(
                "5<item cmd=\"9\" n=\"g1\"/>\r\n6<item cmd=\"9\" n=\"g2\"/>\r\n5<item cmd=\"9\" n=\"g3\"/>\r\n"
                        + "<item cmd=\"9\" n=\"g4\"/>\r\nx<item cmd=\"9\" n=\"g5\"/>\r\n"));
        tenMinutes();
        assertEquals("5", await("n", "g1", 1).get(0).get("v"));
        assertEquals("6", await("n", "g2", 1).get(0).get("v"));
        assertEquals("5", await("n", "g3", 1).get(0).get("v"));
        // no number before '<' gives type 0
        assertEquals("0", await("n", "g4", 1).get(0).get("v"));
        assertEquals("0", await("n", "g5", 1).get(0).get("v"));
    }

    @Test
    public void textReachesTheLogFileOnlyFrom100Characters() throws Exception {
        // One 55-character line stays in memory and the file stays empty. A second line brings the
        // buffered text to 110 characters, at least 100, so both lines are written together.
        String line = "1<item cmd=\"9\" n=\"0123456789012345678901234567890\"/>\r\n"; // 55 characters
        StatisticsManager.getInstance().cacheLog(new StringBuffer(line));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The extra sleep gives a background write time to happen, so the empty check is not
        // reached too early.
        Thread.sleep(300);
        assertEquals("", read());
        StatisticsManager.getInstance().cacheLog(new StringBuffer(line));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        awaitLog(line + line);
    }

    @Test
    public void offlineKeepsRecordsQueuedUntilOnline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The current network is saved so it can be restored. With none active, the timer writes
        // the record to the log but sends nothing. Once the network is back, the next timer sends
        // it once and clears the log.
        shadowOf(cm).setActiveNetworkInfo(null);
        new PlayInfoStatics(music("off-1", "55"), 10, 1, "", 0, 0);
        tenMinutes();
        awaitLog("songid=\"off-1\"");
        assertTrue(received("songid", "off-1").isEmpty());
        shadowOf(cm).setActiveNetworkInfo(online);
        tenMinutes();
        assertEquals(1, await("songid", "off-1", 1).size());
        awaitLog("");
    }

    @Test
    public void queuedChineseRecordsAreSentOnceAndTrimmedByTheirBytes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Each title is several bytes in UTF-8 but fewer characters in Java, so byte and character
        // counts differ. The checks are that the log ends empty and that a further send repeats
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        String[] titles = {"\u6708\u5149", "\u6e2f\u53e3\u706f\u706b", "\u96e8\u7a97"};
        for (String title : titles) {
            new GenericStatics(2000023, 3001, title, 1, "");
        }
        tenMinutes();
        // The last title in the log means all three records have been written.
        awaitLog(titles[2]);
        shadowOf(cm).setActiveNetworkInfo(online);
        tenMinutes();
        for (String title : titles) {
            assertEquals(1, await("string1", title, 1).size());
        }
        awaitLog("");
        tenMinutes();
        for (String title : titles) {
            assertEquals(1, received("string1", title).size());
        }
    }

    private static Music music(String id, String artistId) {
        Music music = new Music();
        music.mId = id;
        music.mArtistId = artistId;
        return music;
    }

    private static File logFile() {
        // The file the tests read back to see what is queued.
        return new File(StorageHelper.getStoragePath() + "playLog");
    }

    /** Fires StatisticsManager's ten-minute send timer (and the 300 ms write before it). */
    private static void tenMinutes() {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES);
    }

    private List<Map<String, String>> received(String key, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        List<Map<String, String>> all = ReportApi.records();
        // Only records received since setup are scanned.
        for (Map<String, String> record : all.subList(seen, all.size())) {
            if (value.equals(record.get(key))) {
                out.add(record);
            }
        }
        return out;
    }

    /**
     * Polls until at least count matches have arrived or 15 s have passed, then requires exactly
     * count, so an extra, duplicated record also fails.
     */
    private List<Map<String, String>> await(String key, String value, int count) {
        long end = System.currentTimeMillis() + 15000;
        List<Map<String, String>> found = received(key, value);
        while (found.size() < count && System.currentTimeMillis() < end) {
            idleBriefly();
            found = received(key, value);
        }
        assertEquals(key + "=" + value, count, found.size());
        return found;
    }

    /** Waits until the log file holds text containing part ("" waits for an empty file). */
    private static void awaitLog(String part) throws IOException {
        // Same 15-second polling as await, but on the log file's text.
        long end = System.currentTimeMillis() + 15000;
        while (!matches(part) && System.currentTimeMillis() < end) {
            idleBriefly();
        }
        assertTrue("log: " + read(), matches(part));
    }

    private static boolean matches(String part) throws IOException {
        String text = read();
        // contains("") would always be true, so an empty part instead means the file is empty.
        return part.isEmpty() ? text.isEmpty() : text.contains(part);
    }

    private static String read() throws IOException {
        File log = logFile();
        // A log file that does not exist reads as empty text.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    /**
     * Runs the pending main-looper tasks, then sleeps 20 ms so background threads can move on. An
     * interruption is rethrown unchecked, so callers need not declare it.
     */
    private static void idleBriefly() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
