/*
 * Checks the local player on plain files, content URIs and cache files, with Robolectric's shadow
 * MediaPlayer standing in for the device. Listeners record prepared, completion, error and
 * buffering events in a thread-safe list, and await polls that list while idling the main looper.
 * Media info registered per source gives each source its duration. Looper time then drives
 * position and completion. The cache tests show that an encrypted file for a non-VIP user, or a
 * missing file, is reported with CacheStatus.WHAT and a reason code.
 */
package com.ixderex.music.player;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Looper;

import com.ixderex.music.cache.CacheManager;
import com.ixderex.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalPlayerTest extends SdkTestCase {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private LocalPlayer player;

    @Before
    public void setUpPlayer() {
        // Grants external storage write permission before the player is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player = new LocalPlayer(app);
        player.setOnPreparedListener(() -> events.add("prepared"));
        player.setOnCompletionListener(() -> events.add("completion"));
        player.setOnErrorListener((what, extra) -> events.add("error " + what + " " + extra));
        player.setOnBufferingUpdateListener(percent -> events.add("buffering " + percent));
    }

    /** Idles the main looper until an event arrives (the source is loaded on a pool thread). */
    static void await(List<String> events, int count) throws InterruptedException {
        // Gives up after ten seconds without failing, so a short event list is caught by the
        // assertion that follows.
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Writes a file of the given length, filled with zero bytes, into the app's files directory
     * and returns its path; only its existence and length matter here.
     */
    private String file(String name, int length) throws Exception {
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[length]);
        out.close();
        return file.getPath();
    }

    @Test
    public void playsPlainFileToCompletion() throws Exception {
        String path = file("local.mp3", 200000);
        // the device reports the file's length in time
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Loading happens off the test thread, so the prepared event arrives only once await has
        // idled the main looper.
        player.setDataSourceAsync(path);
        await(events, 1);
        assertEquals("[prepared]", events.toString());
        assertEquals(30000, player.duration());
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        player.pause();
        // Ten seconds of looper time before the pause put the position at 10000 ms.
        assertEquals(10000, player.position());
        player.resume();
        assertEquals(20000, player.seek(20000));
        // After the seek to 20000, eleven more seconds reach 31000, past the 30000 ms length, so
        // completion follows; stop then resets the position to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("[prepared, completion]", events.toString());
        player.stop();
        assertEquals(0, player.position());
        player.release();
    }

    @Test
    public void playsContentUriAndHandsOnBuffering() throws Exception {
        String uri = "content://media/external/audio/media/7";
        // A content URI source is registered together with the app context, matching the way the
        // player is expected to open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        player.setDataSourceAsync(uri);
        await(events, 1);
        player.start();
        // the device reports how much of the source is buffered
        MediaPlayer.OnBufferingUpdateListener device = ReflectionHelpers.getField(player.getMediaPlayer(),
                "mOnBufferingUpdateListener");
        // Calling the device's listener with 100 must reach the player's own listener as
        // "buffering 100"; six seconds then pass the 5000 ms length, giving completion.
        device.onBufferingUpdate(player.getMediaPlayer(), 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("[prepared, buffering 100, completion]", events.toString());
    }

    @Test
    public void encryptedFileIsRefusedToNonVipUser() throws Exception {
        String src = file("song.mp3", 300000);
        String dst = app.getFilesDir() + "/song.cache";
        // Writes the source into a cache file, adding "encoded" to the events when done, and the
        // player is then given that cache file.
        CacheManager.getInstance().getFile(9, src, dst, new CacheManager.CreateFileCallback() {
            public void onStart(String s, String d) { }
            public void onComplete(String s, String d) { events.add("encoded"); }
            public void onError(int code, String s, String d) { events.add("encode error " + code); }
        });
        player.setDataSourceAsync(dst);
        await(events, 2);
        // For this user the cache file is refused with the not-VIP reason, and the duration stays
        // at -1.
        assertEquals("[encoded, error " + CacheStatus.WHAT + " " + CacheStatus.NOT_VIP_USER + "]", events.toString());
        assertEquals(-1, player.duration());
    }

    @Test
    public void missingFileReportsNotFound() throws Exception {
        player.setDataSourceAsync(app.getFilesDir() + "/gone.mp3");
        await(events, 1);
        // A path that does not exist is reported with the not-found reason, and the position is
        // then negative.
        assertEquals("[error " + CacheStatus.WHAT + " " + CacheManager.GetFileCallback.DECODE_SRC_FILE_NOT_FOUND + "]",
                events.toString());
        assertTrue(player.position() < 0);
    }
}
