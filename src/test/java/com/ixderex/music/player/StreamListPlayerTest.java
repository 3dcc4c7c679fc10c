package com.ixderex.music.player;

import android.os.Looper;

import com.ixderex.music.model.Music;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.ixderex.music.player.LocalPlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class StreamListPlayerTest extends SdkTestCase {
    private final List<String> events = new CopyOnWriteArrayList<>();

    private static List<Music> songs(String... ids) {
        List<Music> list = new ArrayList<>();
        for (String id : ids) {
            Music music = new Music();
            music.mId = id;
            list.add(music);
        }
        return list;
    }

    /** How many events the test has already read. */
    private int seen;

    /**
     * Waits for the list to report the next song the player loaded, and returns its title. It counts
     * from the events already read, so an event that comes before the call is not skipped.
     */
    private String loaded() throws InterruptedException {
        int count = ++seen;
        await(events, count);
        if (events.size() < count) throw new AssertionError(events.toString());
        return events.get(count - 1);
    }

    @Test
    public void movesNextPrevAndOnCompletionByPlayMode() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        StreamPlayer player = new StreamPlayer(app);
        player.setOnCompletionListener(() -> events.add("completion"));
        StreamListPlayer list = new StreamListPlayer(app, player);
        list.setOnListPrepareListener(music -> events.add(music.mId + " " + music.mTitle));
        assertEquals(StreamListPlayer.PLAY_MODE_LIST, list.getPlayMode());

        list.prepare(songs("3001", "3002", "3003"), "3002");
        assertEquals("3002 Harbour Lights", loaded());
        list.next();
        assertEquals("3003", loaded().split(" ")[0]);
        list.next();
        assertEquals("3001", loaded().split(" ")[0]);
        list.prev();
        assertEquals("3003", loaded().split(" ")[0]);
        list.addList(songs("3004"));
        list.next();
        assertEquals("3004", loaded().split(" ")[0]);

        // played to the end, list mode moves on to the next song (wrapping to the first)
        for (int i = 0; i < 500 && !player.isPrepared(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        int before = seen;
        list.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        await(events, before + 2);
        assertEquals(Arrays.asList("completion", "3001 Moonlight"), events.subList(before, before + 2));
        seen = before + 2;

        // the mode is kept in preferences; single repeats, random picks another song
        list.setPlayMode(StreamListPlayer.PLAY_MODE_SINGLE);
        StreamPlayer other = new StreamPlayer(app);
        assertEquals(StreamListPlayer.PLAY_MODE_SINGLE, new StreamListPlayer(app, other).getPlayMode());
        other.release();
        list.setPlayMode(StreamListPlayer.PLAY_MODE_RANDOM);
        list.next();
        assertNotEquals("3001", loaded().split(" ")[0]);
        list.release();
    }
}
