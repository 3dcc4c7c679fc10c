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

import com.ixderex.music.download.db.DBConfig;
import com.ixderex.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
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
    private static final String BITRATE = DownloadManager.DEFAULT_DOWNLOAD_BITRATE;

    private DownloadManager manager;
    private File dir;
    private final List<String> events = new ArrayList<>();
    /** Download threads wait here once they have stored the served length, until released. */
    private final CountDownLatch hold = new CountDownLatch(1);
    private final Semaphore held = new Semaphore(0);

    @Before
    public void setUpDownloads() {
        // the device's external storage and its free space, as a device reports them
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(app.getExternalFilesDir(null), "Music");
        ShadowStatFs.registerStats(dir, 100000, 90000, 90000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        network(ConnectivityManager.TYPE_WIFI);
        manager = DownloadManager.getInstance(app);
        manager.setCotinueDownload(false);
        manager.setSavePath(dir.getPath());
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void listen(long... ids) {
        for (long id : ids) {
            manager.addDownloadListener(id, new DownloadManager.DownloadProgressListener() {
                public void onDownloadStatusChanged(long musicId, String bitrate, int status) {
                    events.add(musicId + ":" + status);
                }

                public void onDownloadProgressChanged(long musicId, String bitrate, long current, long total) {
                    events.add(musicId + ":" + current + "/" + total);
                }

                public void onScanCompleted(long musicId, String bitrate) {
                }
            });
        }
    }

    private void holdThreads() {
        app.getContentResolver().registerContentObserver(DBConfig.DownloadItemColumns.getContentUri(), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        // only a download thread updates a row by its item uri
                        if (Looper.myLooper() == null && uri.getPathSegments().size() == 2) {
                            held.release();
                            try {
                                hold.await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                });
    }

    private void waitFor(String... wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (String event : wanted) {
            while (!events.contains(event) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue(event + " not in " + events, events.contains(event));
        }
    }

    private void waitForHeld(int threads) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!held.tryAcquire(threads) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private Cursor row(long id) {
        Cursor c = app.getContentResolver().query(DBConfig.DownloadItemColumns.getContentUri(), null,
                "song_id=?", new String[]{String.valueOf(id)}, null);
        return c.moveToFirst() ? c : null;
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    @Test
    public void eachOverloadDownloadsASongToTheSavePath() throws Exception {
        listen(3001, 3002, 3004);
        manager.setMaxDownloadingSize(3);
        manager.addDownload("Download", 3001, BITRATE, "first");
        manager.addDownload("Download", 3002, BITRATE, "second", "Tide", "Someone", "Shore");
        Cursor c = row(3002);
        // the seven-argument overload stores its tags and download type before the details arrive
        assertEquals("Tide|Someone|Shore|Download|191", text(c, "track_title") + "|" + text(c, "artist")
                + "|" + text(c, "album") + "|" + text(c, "url_md") + "|" + text(c, "status"));
        c.close();
        manager.addDownload(3004, BITRATE, "Download");
        waitFor("3001:190", "3001:192", "3001:200", "3002:200", "3004:200", "3001:" + SERVED + "/" + SERVED);

        File first = new File(dir, "first.wav");
        assertEquals(SERVED, first.length());
        assertEquals(SERVED, new File(dir, "second.wav").length());
        c = row(3004);
        assertEquals("200", text(c, "status"));
        File third = new File(text(c, "_data"));
        assertEquals(dir, third.getParentFile());
        assertEquals(SERVED, third.length());
        c.close();
        c = row(3001);
        assertEquals(first.getPath() + "|" + SERVED, text(c, "_data") + "|" + text(c, "total_bytes"));
        c.close();
        DownloadEntry entry = manager.getDownloadEntryInfo(3001, BITRATE);
        assertEquals(200, entry.getDownloadStatus());
        assertEquals(3, manager.getAllDownloadEntryInfoSync().size());
    }
}
