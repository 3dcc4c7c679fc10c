/*
 * Drives DownloadManager end to end with Robolectric shadows: before each test, setup mounts
 * external storage, registers free space for the Music directory, grants the storage permission
 * and reports a Wi-Fi network. Listeners turn status and progress callbacks into "id:status" and
 * "id:current/total" strings in one shared list, which waitFor polls while idling the main looper.
 * holdThreads parks download threads inside the provider's change notification until the hold
 * latch opens, which lets tests pause a download or switch networks while a transfer is under way.
 * Outcomes are checked through these events, the files in the save directory and the rows in the
 * download content provider.
 */
package com.ixderex.music.download;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.ixderex.music.cache.CacheManager;
import com.ixderex.music.download.db.DBConfig;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.utils.MD5Util;
import com.ixderex.testing.Await;
import com.ixderex.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadManagerTest extends SdkTestCase {

    /** The stand-in's generated audio of every catalogue song: 3 s of 16-bit mono 22,050 Hz WAV. */
    private static final long SERVED = 44 + 22050 * 3 * 2;
    /**
     * Every download uses this bitrate, except the second one queued for song 3002.
     */
    private static final String BITRATE = DownloadManager.DEFAULT_DOWNLOAD_BITRATE;

    private DownloadManager manager;
    private File dir;
    /**
     * Download threads append to this list and the test thread polls it with contains.
     */
    private final List<String> events = new ArrayList<>();
    /** Download threads wait here once they have stored the served length, until released. */
    private volatile CountDownLatch hold = new CountDownLatch(1);
    /**
     * One permit is released for each parked thread, so waitForHeld(n) ends once n threads are
     * parked.
     */
    private final Semaphore held = new Semaphore(0);

    @Before
    public void setUpDownloads() {
        // the device's external storage and its free space, as a device reports them
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(app.getExternalFilesDir(null), "Music");
        // Registers block counts for the Music directory so free-space queries on that path get an
        // answer.
        ShadowStatFs.registerStats(dir, 100000, 90000, 90000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        network(ConnectivityManager.TYPE_WIFI);
        manager = DownloadManager.getInstance(app);
        // Set off here so every test starts from it, and only the Wi-Fi test turns it on; while it
        // is off, leaving Wi-Fi pauses running downloads.
        manager.setCotinueDownload(false);
        manager.setSavePath(dir.getPath());
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a connected, available network of the given type and makes it the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void listen(long... ids) {
        for (long id : ids) {
            manager.addDownloadListener(id, new DownloadManager.DownloadProgressListener() {
                // Events have the form "musicId:status", for example "3001:200".
                public void onDownloadStatusChanged(long musicId, String bitrate, int status) {
                    events.add(musicId + ":" + status);
                }

                public void onDownloadProgressChanged(long musicId, String bitrate, long current, long total) {
                    events.add(musicId + ":" + current + "/" + total);
                }

                // Scan completion is not recorded because no test checks it.
                public void onScanCompleted(long musicId, String bitrate) {
                }
            });
        }
    }

    private void holdThreads() {
        // Observes the item table and its descendants; with a null Handler, onChange runs on the
        // thread that delivers the change, which is how a download thread can be blocked here.
        app.getContentResolver().registerContentObserver(DBConfig.DownloadItemColumns.getContentUri(), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        // only a download thread updates a row by its item uri
                        if (Looper.myLooper() == null && uri.getPathSegments().size() == 2) {
                            held.release();
                            try {
                                // The 10-second timeout ends the park even if a test never opens
                                // the latch.
                                hold.await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag so the download thread can still see
                                // the interruption.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                });
    }

    private void waitFor(String... wanted) throws InterruptedException {
        // One 10-second deadline covers all the wanted events together, not each of them.
        long end = System.currentTimeMillis() + 10000;
        for (String event : wanted) {
            while (!events.contains(event) && System.currentTimeMillis() < end) {
                // Idling the main looper lets anything posted there run, so callbacks delivered
                // through it reach the list.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // The failure message lists every event seen so far.
            assertTrue(event + " not in " + events, events.contains(event));
        }
    }

    private void waitForHeld(int threads) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // tryAcquire(n) takes all n permits or none, so the loop waits for n parked threads; at
        // the deadline it simply returns, and later assertions catch the shortfall.
        while (!held.tryAcquire(threads) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private void waitUntilStopped(long id) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The loop polls isRunning without idling the looper, so a paused thread has really
        // stopped before its temp file is measured.
        while (manager.getDownloadEntryInfo(id, BITRATE).isRunning && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** The given columns of the song's row in the provider, joined by "|"; null without a row. */
    private String row(long id, String... columns) {
        // The query matches song_id only, so when a song has two bitrates, the first row returned
        // is the one read.
        Cursor c = app.getContentResolver().query(DBConfig.DownloadItemColumns.getContentUri(), null,
                "song_id=?", new String[]{String.valueOf(id)}, null);
        StringBuilder values = new StringBuilder();
        // With moveToFirst in the loop condition, values stays empty when there is no row, and
        // found then chooses null over "".
        for (int i = 0; c.moveToFirst() && i < columns.length; i++) {
            values.append(i == 0 ? "" : "|").append(c.getString(c.getColumnIndexOrThrow(columns[i])));
        }
        boolean found = c.getCount() > 0;
        c.close();
        return found ? values.toString() : null;
    }

    @Test
    public void eachOverloadDownloadsASongToTheSavePath() throws Exception {
        listen(3001, 3002, 3004);
        // Set to the number of songs added, three.
        manager.setMaxDownloadingSize(3);
        manager.addDownload("Download", 3001, BITRATE, "first");
        manager.addDownload("Download", 3002, BITRATE, "second", "Tide", "Someone", "Shore");
        // the seven-argument overload stores its tags and download type before the details arrive
        assertEquals("Tide|Someone|Shore|Download|191",
                row(3002, "track_title", "artist", "album", "url_md", "status"));
        manager.addDownload(3004, BITRATE, "Download");
        // Waits for 3001's statuses 190, 192 and 200, for the other two songs to finish, and for a
        // last progress event where current equals total, 132,344 of 132,344.
        waitFor("3001:190", "3001:192", "3001:200", "3002:200", "3004:200", "3001:" + SERVED + "/" + SERVED);

        // The stored file is the given name plus the .wav extension of the served audio.
        File first = new File(dir, "first.wav");
        assertEquals(SERVED, first.length());
        assertEquals(SERVED, new File(dir, "second.wav").length());
        assertEquals("200", row(3004, "status"));
        // The overload without a name lets the manager pick the path, so the test reads it from
        // _data and checks only its directory and size.
        File third = new File(row(3004, "_data"));
        assertEquals(dir, third.getParentFile());
        assertEquals(SERVED, third.length());
        assertEquals(first.getPath() + "|" + SERVED, row(3001, "_data", "total_bytes"));
        // setSavePath is also saved as the download directory in preferences.
        assertEquals(dir.getPath(), PreferencesHelper.getPreferences(app).getDownloadDirectory());
        DownloadEntry entry = manager.getDownloadEntryInfo(3001, BITRATE);
        assertEquals(200, entry.getDownloadStatus());
        // There is one entry per song added.
        assertEquals(3, manager.getAllDownloadEntryInfoSync().size());
    }

    @Test
    public void pausedDownloadResumesWithARangeAndADeletedOneIsGone() throws Exception {
        listen(3005, 3006);
        holdThreads();
        // Two slots let both downloads start and both park in the observer.
        manager.setMaxDownloadingSize(2);
        manager.addDownload("Download", 3005, BITRATE, "paused");
        manager.addDownload("Download", 3006, BITRATE, "deleted");
        // Both threads are parked right after a row update, so both pauses hit transfers in
        // progress.
        waitForHeld(2);
        manager.pauseDownload(3005, BITRATE);
        manager.pauseDownload(3006, BITRATE);
        // The latch opens only after both pause calls, so each thread continues with its pause
        // already requested.
        hold.countDown();
        waitFor("3005:193", "3006:193");
        waitUntilStopped(3005);
        // Partial data is kept under the MD5 of the given name plus ".temp".
        File temp = new File(dir, MD5Util.encode("paused") + ".temp");
        // Being shorter than SERVED shows that the transfer stopped part way.
        assertTrue(temp.exists() && temp.length() < SERVED);
        assertEquals(193, manager.getDownloadEntryInfo(3005, BITRATE).getDownloadStatus());

        // the temp file left makes the thread ask for the rest with a Range header and accept only 206
        manager.resumeDownload(3005, BITRATE);
        // Once complete, the finished .wav replaces the temp file.
        waitFor("3005:200");
        assertEquals(SERVED, new File(dir, "paused.wav").length());
        assertFalse(temp.exists());

        waitUntilStopped(3006);
        File deleted = new File(dir, MD5Util.encode("deleted") + ".temp");
        assertTrue(deleted.exists());
        // Deleting the paused song reports 490 and removes its provider row and its entry, and the
        // temp file goes later.
        manager.deleteDownload(3006, BITRATE);
        waitFor("3006:490");
        assertNull(row(3006));
        assertNull(manager.getDownloadEntryInfo(3006, BITRATE));
        // The temp file may still exist after the event arrives, so the test polls for up to 5
        // seconds.
        long end = System.currentTimeMillis() + 5000;
        while (deleted.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertFalse(deleted.exists());
        // Only 3005 is left.
        assertEquals(1, manager.getAllDownloadEntryInfo().size());
    }

    @Test
    public void aSecondBitrateOfAWaitingSongIsQueuedToo() throws Exception {
        listen(3001, 3002);
        holdThreads();
        // With one slot, 3001 runs and parks, so both 3002 entries have to wait.
        manager.setMaxDownloadingSize(1);
        manager.addDownload("Download", 3001, BITRATE, "running");
        waitForHeld(1);
        // both bitrates of 3002 wait behind the running download
        manager.addDownload("Download", 3002, BITRATE, "low");
        manager.addDownload("Download", 3002, "MP3-192K-FTD", "high");
        // 190 must be reported twice, once for each bitrate, which shows each bitrate is queued on
        // its own.
        Await.until(() -> Collections.frequency(events, "3002:190") >= 2);
        hold.countDown();
        // "3002:200" appears as soon as either bitrate finishes, so each file is polled for
        // separately below.
        waitFor("3001:200", "3002:200");
        // the two bitrates may finish in either order
        Await.until(() -> new File(dir, "low.wav").exists() && new File(dir, "high.wav").exists());
        assertEquals(SERVED, new File(dir, "low.wav").length());
        assertEquals(SERVED, new File(dir, "high.wav").length());
    }

    @Test
    public void offWifiTheReceiverPausesDownloadsUnlessToldToContinue() throws Exception {
        listen(3007, 3009, 3010);
        holdThreads();
        // Only this test registers the connectivity receiver.
        manager.registerReceiver();
        manager.setMaxDownloadingSize(2);
        manager.addDownload("Download", 3007, BITRATE, "a");
        manager.addDownload("Download", 3009, BITRATE, "b");
        waitForHeld(2);
        // The active network becomes mobile before the broadcast, so the receiver sees a network
        // that is not Wi-Fi.
        network(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast on the main looper before the parked threads are released.
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        waitFor("3007:193", "3009:193");
        waitUntilStopped(3007);
        waitUntilStopped(3009);

        // A fresh latch, because the first one has counted down and would no longer park anything.
        hold = new CountDownLatch(1);
        // With continue on, resumeAllDownload restarts both paused songs, and the later broadcast
        // must leave 3010 running.
        manager.setCotinueDownload(true);
        manager.resumeAllDownload();
        manager.addDownload("Download", 3010, BITRATE, "c");
        waitForHeld(1);
        // The network is still mobile, so this second broadcast is the one the setting must make
        // the manager ignore.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        waitFor("3007:200", "3009:200", "3010:200");
        // The absence of a 193 status for 3010 shows it was never paused.
        assertFalse(events.contains("3010:193"));
        assertEquals(SERVED, new File(dir, "c.wav").length());
    }

    @Test
    public void errorsEndInTheCodesOwnStatus() throws Exception {
        listen(3999, 3001);
        // a song the catalogue lacks: its details never arrive
        manager.addDownload("Download", 3999, BITRATE, "none");
        // A song without details ends in 500 and leaves no provider row.
        waitFor("3999:500");
        assertNull(row(3999));
        // no external storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        manager.addDownload("Download", 3001, BITRATE, "first");
        // Missing storage ends in 499, and unlike 500 the row stays with that status.
        waitFor("3001:499");
        assertEquals("499", row(3001, "status"));
    }

    @Test
    public void exclusiveTrackIsStoredEncryptedThroughCacheManager() throws Exception {
        listen(3901);
        manager.addDownload("Download", 3901, BITRATE, "vault");
        waitFor("3901:200");
        File cache = new File(dir, "vault.cache");
        // The row records file type 11, the "cache" postfix and the .cache path in place of a
        // .wav.
        assertEquals("11|cache|" + cache.getPath(), row(3901, "file_type", "postfix", "_data"));
        // Only the encrypted file is left in the directory, with no .wav and no .temp.
        assertEquals("[vault.cache]", Arrays.toString(dir.list()));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(cache)) {
            assertEquals(2, in.read(head));
        }
        // The file begins with the bytes "AT" rather than the plain audio's header.
        assertEquals("AT", new String(head, "US-ASCII"));
        final long[] decoded = {0};
        // Decodes through CacheManager; an error stores the negated code, so it shows up in the
        // assertion as a negative length.
        CacheManager.getInstance().getFile(cache.getPath(), new CacheManager.GetFileCallback() {
            public void onStart(FileInputStream fis, long length) {
            }

            public void onComplete(FileInputStream fis, long length) {
                decoded[0] = length;
            }

            public void notEncode(String src) {
            }

            public void onError(int errorCode, String src) {
                decoded[0] = -errorCode;
            }
        });
        // The decoded length equals the served audio, 132,344 bytes.
        assertEquals(SERVED, decoded[0]);
    }
}
