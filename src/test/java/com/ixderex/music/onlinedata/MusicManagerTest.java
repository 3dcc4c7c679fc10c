/*
 * Exercises the music manager's synchronous lookups: song details by id and bitrate, item info for
 * one id or several comma-separated ids, lossless details, listening file links and share data.
 * Each call fetches its manager from the engine singleton for the test app. One test turns on the
 * SDK engine's kor setting to show that the file link's host is replaced while the rest of the
 * link stays the same.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicFile;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.ShareMusic;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MusicManagerTest extends SdkTestCase {

    /**
     * Asks the engine for the manager on every call, so no test keeps an instance of its own.
     */
    private MusicManager music() {
        return OnlineManagerEngine.getInstance(app).getMusicManager(app);
    }

    @Test
    public void songDetailsByIdAndItemInfo() {
        Music music = music().getMusicSync(3001, MusicManager.BITRATE_128K);
        assertEquals(50000, music.getErrorCode());
        assertEquals("Moonlight", music.mTitle);
        assertEquals("Lin Hai", music.mArtist);
        assertTrue(music.mPicSmall, music.mPicSmall.startsWith("http://sadbox.musicservice.example/album/201-"));
        // One comma-separated string carries both ids, and the result is expected to hold two
        // items, the second titled "Rainy Window".
        MusicList two = music().getItemInfo(app, "3001,3005");
        assertEquals("Rainy Window", two.getItems().get(1).mTitle);
        assertEquals("Harbour Lights", music().getItemInfoEx(app, "3002").getItems().get(0).mTitle);
        Music lossless = OnlineManagerEngine.getInstance(app).getLosslessManager(app).getLosslessMusic(app, 3006);
        assertTrue(lossless.bitrates.contains(MusicManager.BITRATE_FLAC));
    }

    @Test
    public void getMusicFileSyncHandsOutAServedFile() {
        Music music = new Music();
        music.mId = "3006";
        // Only the id is set on the request object, yet the returned file carries the song's
        // title, so the details are filled in by the lookup.
        MusicFile file = music().getMusicFileSync(music, MusicManager.TYPE_LISTEN, MusicManager.BITRATE_FLAC);
        assertEquals(50000, file.getErrorCode());
        assertEquals("Open Road", file.mTitle);
        // a song without a lossless file
        music.mId = "3004";
        // Song 3004 has no lossless file, so the same FLAC request is expected to come back with
        // code 23300 instead of 50000.
        assertEquals(23300, music().getMusicFileSync(music, MusicManager.TYPE_LISTEN, MusicManager.BITRATE_FLAC)
                .getErrorCode());
    }

    @Test
    public void korRewritesTheFileLinkHost() {
        Music music = new Music();
        music.mId = "3001";
        String served = music().getMusicFileSync(music, MusicManager.TYPE_LISTEN, MusicManager.BITRATE_128K).mFileLink;
        assertTrue(served, served.startsWith("http://") && !served.startsWith("http://ks.cdn.example/"));
        SDKEngine.getInstance().setKor(true);
        String kor = music().getMusicFileSync(music, MusicManager.TYPE_LISTEN, MusicManager.BITRATE_128K).mFileLink;
        assertEquals("http://ks.cdn.example" + served.substring(served.indexOf('/', "http://".length())), kor);
    }

    @Test
    public void shareMusicCarriesLinksAndLyricUrl() {
        // The second argument comes back unchanged as the share description, and the lyric link
        // ends with a path built from the song id 3003.
        ShareMusic share = music().shareMusicSync(3003, "listen");
        assertEquals(50000, share.getErrorCode());
        assertEquals("Tide", share.mName);
        assertEquals("listen", share.mDescription);
        assertTrue(share.mLrcUrl, share.mLrcUrl.endsWith("/lrc/3003.lrc"));
    }
}
