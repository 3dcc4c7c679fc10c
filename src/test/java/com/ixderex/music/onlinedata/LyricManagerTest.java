/*
 * Checks the lyric manager end to end. It fetches lyric files synchronously, first by song id and
 * then by title and artist, and uses the request log to confirm that the name path first looks up
 * the song. It parses the id-based file through a callback handler that a latch waits on. It also
 * builds lyric text directly to check timing and offsets.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.model.Lyric;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LyricManagerTest extends SdkTestCase {

    @Test
    public void lyricByIdAndByNameIsDownloadedAndParsed() throws Exception {
        LyricManager lyrics = OnlineManagerEngine.getInstance(app).getLyricManager(app);
        // The returned path must end with the id, title and artist joined by hyphens plus ".lrc",
        // so song 3001 "Moonlight" by "Lin Hai" yields "3001-Moonlight-Lin Hai.lrc".
        String byId = lyrics.getLyricFileSync(3001, "Moonlight", "Lin Hai", null);
        assertTrue(byId, byId.endsWith("3001-Moonlight-Lin Hai.lrc"));
        // by title and artist: the song id is looked up by name first
        String byName = lyrics.getLyricFileSync("Paper Letters", "Mei Yun", null);
        assertTrue(new File(byName).length() > 0);
        assertTrue(stub.hits().toString().contains("getItemInfoByName"));

        // Parsing reports back through the handler, so the latch is counted down on both
        // completion and error; on error the result reference stays null and the line-count check
        // cannot pass.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Lyric> parsed = new AtomicReference<>();
        Lyric.ParserHandler handler = new Lyric.ParserHandler() {
            public boolean onInit() {
                return true;
            }

            public boolean onError(int error) {
                done.countDown();
                return true;
            }

            public boolean onComplete(Lyric lyric) {
                parsed.set(lyric);
                done.countDown();
                return true;
            }
        };
        lyrics.parseLyricFile(byId, handler);
        // Waits at most ten seconds for either callback; a false return means neither arrived.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(4, parsed.get().getLines());
        assertEquals("Moonlight on the harbour", parsed.get().getSentenceContent(0));

        // a three-digit fraction is milliseconds, and an offset on a line of its own is kept
        Lyric timed = new Lyric("[offset:500]\n[00:01.050]first\n[00:02.00]second\n", new WeakReference<>(handler));
        // "[00:01.050]" gives 1 second plus 050 milliseconds, so 1000 + 50 = 1050; adjusting by
        // 100 then moves the parsed offset of 500 to 600.
        assertEquals(1050, timed.getSentence(0).getFromTime());
        timed.adjustTime(100);
        assertEquals(600, timed.getOffset());
    }
}
