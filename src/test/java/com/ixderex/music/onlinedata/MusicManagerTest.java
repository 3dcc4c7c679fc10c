package com.ixderex.music.onlinedata;

import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicFile;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MusicManagerTest extends SdkTestCase {

    @Test
    public void getMusicSyncReadsSongDetails() {
        Music music = OnlineManagerEngine.getInstance(app).getMusicManager(app)
                .getMusicSync(3001, MusicManager.BITRATE_128K);
        assertEquals(50000, music.getErrorCode());
        assertEquals("Moonlight", music.mTitle);
        assertEquals("Lin Hai", music.mArtist);
        assertEquals("Moonlight Harbour", music.mAlbumTitle);
        assertTrue(music.mPicSmall, music.mPicSmall.startsWith("http://sadbox.musicservice.example/album/201-"));
    }

    @Test
    public void getMusicFileSyncHandsOutAServedFile() throws Exception {
        MusicManager manager = OnlineManagerEngine.getInstance(app).getMusicManager(app);
        Music music = new Music();
        music.mId = "3006";
        MusicFile file = manager.getMusicFileSync(music, MusicManager.TYPE_LISTEN, MusicManager.BITRATE_FLAC);
        assertEquals(50000, file.getErrorCode());
        assertEquals("Open Road", file.mTitle);
        HttpURLConnection conn = (HttpURLConnection) new URL(file.mFileLink).openConnection();
        conn.setRequestProperty("Range", "bytes=100-");
        assertEquals(206, conn.getResponseCode());
        assertEquals(Long.parseLong(file.mFileSize) - 100, conn.getContentLength());
        assertEquals("bytes 100-" + (Long.parseLong(file.mFileSize) - 1) + "/" + file.mFileSize,
                conn.getHeaderField("Content-Range"));
        conn.disconnect();
        // a song without a lossless file
        music.mId = "3004";
        assertEquals(23300, manager.getMusicFileSync(music, MusicManager.TYPE_LISTEN, MusicManager.BITRATE_FLAC)
                .getErrorCode());
    }
}
