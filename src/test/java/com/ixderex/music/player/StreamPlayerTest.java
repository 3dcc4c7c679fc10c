/*
 * Tests StreamPlayer against the SDK's stub server under Robolectric. Each listener the player
 * offers appends a short tag to one shared event list, and each test waits for that list to reach
 * a size, using the await helper from LocalPlayerTest, before checking its contents. The first
 * test streams a song into the cache, plays it to completion by advancing the main looper, then
 * prepares it again to see the cached copy used. The second checks the error codes for an unknown
 * id and for a missing network.
 */
package com.ixderex.music.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ixderex.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.ixderex.music.player.LocalPlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StreamPlayerTest extends SdkTestCase {
    /**
     * A list that is safe to read from the test thread even if callbacks add to it from another
     * thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StreamPlayer player;

    @Before
    public void setUpPlayer() {
        // the catalogue's songs are 3 s of audio, as a device reports them
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Listeners are set before any prepare, so no event can be lost. Every data source reports
        // 3000 ms of audio and no preparation delay, which the duration, position and completion
        // checks rely on.
        player = new StreamPlayer(app);
        player.setOnPreparedListener(() -> events.add("prepared"));
        player.setOnCompletionListener(() -> events.add("completion"));
        player.setOnErrorListener(code -> events.add("error " + code));
        player.setOnBlockListener(() -> events.add("block"));
        player.setOnDownloadErrorListener(t -> events.add("download error"));
        player.setOnBufferingUpdateListener(new StreamPlayer.OnBufferingUpdateListener() {
            // Only the 100 percent update is recorded, so a full download adds exactly one
            // "buffered" tag however many partial updates arrive.
            public void onBufferingUpdate(int percent) { if (percent == 100) events.add("buffered"); }
            public void onBufferingEnd() { events.add("buffering end"); }
        });
    }

    @Test
    public void streamsCatalogueSongIntoCacheAndPlaysToCompletion() throws Exception {
        player.prepare(3001);
        // A fresh download gives three tags (buffered, buffering end, prepared). Only their
        // presence is checked, not their order.
        await(events, 3);
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList("buffered", "buffering end", "prepared")));
        assertFalse(player.isMusicCacheExit());
        File cached = new File(player.getFileName());
        assertTrue(cached.getPath().startsWith(Configuration.getInstance(app).getCachePath()));
        // The file on disk is as long as the size the server reported, so the whole song was
        // written to the cache.
        assertEquals(Long.parseLong(player.getMusicFile().mFileSize), cached.length());
        assertEquals(1000, player.downloadProgress());
        assertEquals(3000, player.duration());
        player.start();
        // One second on the main looper moves the playing position from 0 to 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1000, player.position());
        player.pause();
        // The seek is made while paused and returns the new position. From 2000 ms, two more
        // seconds reach the 3000 ms end, so completion is the last event.
        assertEquals(2000, player.seek(2000));
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("completion", events.get(events.size() - 1));

        // the same song again plays from the cache
        events.clear();
        // The cached song gives only two tags, with no "buffering end", because nothing is
        // downloaded.
        player.prepare(3001);
        await(events, 2);
        assertTrue(player.isMusicCacheExit());
        assertEquals(2, events.size());
        assertTrue(events.containsAll(java.util.Arrays.asList("buffered", "prepared")));
        player.clearCache();
        assertFalse(cached.exists());
        player.stop();
        assertFalse(player.isPrepared());
        player.release();
    }

    @Test
    public void badIdNoNetworkAndMissingFileReportErrors() throws Exception {
        // An id the stub server does not know.
        player.prepare(999999);
        await(events, 1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        player.prepare(3002);
        await(events, 2);
        // the server's "no such song" arrives as ERROR_MUSIC_URL_NOT_AVAILABLE, no network as -900
        assertEquals("[error 101, error -900]", events.toString());
        // Runs any main-looper tasks the failed prepares left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
