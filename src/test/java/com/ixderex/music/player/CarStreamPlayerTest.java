/*
 * Plays catalogue songs by id through the streaming player, whose MediaPlayer is a Robolectric
 * shadow that reports 3000 ms for every source. The player's listeners append to an event list,
 * which the await helper shared from the local player test polls while idling the main looper. The
 * tests cover preparing and playing to completion and refusing the current song or an overlapping
 * prepare. They also cover a second prepare that must not pause a stopped player, and the errors
 * for a bad id and for no network.
 */
package com.ixderex.music.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ixderex.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.ixderex.music.player.LocalPlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CarStreamPlayerTest extends SdkTestCase {
    /**
     * A copy-on-write list, because events can be added off the test thread while the test reads
     * the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private CarStreamPlayer player;

    @Before
    public void setUpPlayer() {
        // the catalogue's songs are 3 s of audio, as a device reports them for the link
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        player = new CarStreamPlayer(app);
        player.setOnPreparedListener(() -> events.add("prepared"));
        player.setOnCompletionListener(() -> events.add("completion"));
        player.setOnErrorListener(code -> events.add("error " + code));
    }

    @Test
    public void playsTheFileLinkDirectly() throws Exception {
        player.prepare(3003);
        await(events, 1);
        assertEquals("[prepared]", events.toString());
        ShadowMediaPlayer shadow = shadowOf(player.getMediaPlayer());
        // The shadow's data source keeps the URL in a private field, so it is read by reflection
        // and must be a link to a file for song 3003.
        String link = ReflectionHelpers.getField(shadow.getDataSource(), "dataSource");
        assertTrue(link, link.matches("http://.*/file/3003-.*\\.wav"));
        assertEquals(3000, player.duration());
        // the same song again is refused while it is current
        player.prepare(3003);
        assertEquals("error " + CarStreamPlayer.ERROR_SAME_MUSICID, events.get(1));
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of looper time after start moves the position to 1000 ms.
        assertEquals(1000, player.position());
        player.pause();
        player.start();
        // After pause and start, three more seconds pass the 3000 ms length, so completion becomes
        // the third event, after "prepared" and the same-id error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("completion", events.get(2));
        player.release();
    }

    @Test
    public void aPlayerThatIsNotPlayingIsNotPausedByPrepare() throws Exception {
        // the shadow answers a call in the wrong state as a device does, with error -38
        shadowOf(player.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.prepare(3003);
        await(events, 1);
        // The first song is prepared but never started, so a pause during the second prepare would
        // show as an error event; the list must hold two "prepared" events and nothing else.
        player.prepare(3001);
        await(events, 2);
        assertEquals("[prepared, prepared]", events.toString());
    }

    @Test
    public void badIdAndNoNetworkReportErrors() throws Exception {
        // The bad id is sent first and 3001 right after it, so the refusal of the overlapping
        // prepare arrives first and the bad id's error 101 arrives second.
        player.prepare(999999);
        // a second prepare while one is in flight is refused
        player.prepare(3001);
        await(events, 2);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the next prepare report -900.
        shadowOf(cm).setActiveNetworkInfo(null);
        player.prepare(3002);
        await(events, 3);
        assertEquals("[error " + CarStreamPlayer.ERROR_PREPARED + ", error 101, error -900]", events.toString());
    }
}
