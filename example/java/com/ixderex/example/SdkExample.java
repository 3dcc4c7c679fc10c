/*
 * Runs the SDK end to end under Robolectric and prints each result: it starts StubServer,
 * initialises SDKEngine with an app id, key and device id, then searches "moon". It then loads the
 * album of the first search hit and fetches that song's lyric to a file. Each step feeds the next:
 * the album id and the song id both come from the first search item and are parsed from strings to
 * numbers. Init runs before OnlineManagerEngine or any of its managers is used.
 */
package com.ixderex.example;

import android.app.Application;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.SDKInterface;
import com.ixderex.music.model.Album;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.SearchResult;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The host app's part, run under Robolectric in place of a device: start the stand-in server,
 * initialise the SDK with a key, search a keyword, open an album and fetch a song's lyric.
 * Run it with: mvn -B test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The callbacks only print, so the example goes on whatever they report.
        SDKEngine.getInstance().init(app, "exampleapp_001", "examplesecret", "example-device", new SDKInterface() {
            @Override
            public void onOrdinaryInvalid() {
                System.out.println("token refused");
            }

            @Override
            public void onAccountTokenInvalid() {
                System.out.println("account token refused");
            }
        });
        OnlineManagerEngine engine = OnlineManagerEngine.getInstance(app);

        // Page 1 with at most 10 items per page, and the boolean flag set to true.
        SearchResult found = engine.getSearchManager(app).searchMusic("moon", 1, 10, true);
        System.out.println("search \"moon\": code " + found.getErrorCode() + ", " + found.getItems().size() + " songs");
        for (Music music : found.getItems()) {
            System.out.println("  " + music.mId + "  " + music.mTitle + " - " + music.mArtist + " (" + music.mAlbumTitle + ")");
        }
        // get(0) throws IndexOutOfBoundsException when the search returns no songs, so the run
        // needs at least one hit.
        Music first = found.getItems().get(0);

        // mAlbumId is a string, so Long.parseLong throws NumberFormatException if it is null or
        // not numeric.
        Album album = engine.getAlbumManager(app).getAlbum(app, Long.parseLong(first.mAlbumId));
        System.out.println("album " + album.mAlbumId + ": " + album.mTitle + " by " + album.mArtist + ", "
                + album.mPublishTime + ", cover " + album.mPicBig);
        for (Music track : album.mItems) {
            System.out.println("  track " + track.mTrackNumber + ": " + track.mTitle + " (" + track.mFileDuration + " s)");
        }

        // The song id is parsed as an int, so an id above 2147483647 makes parseInt throw. The
        // last argument is passed as null.
        String lyricPath = engine.getLyricManager(app).getLyricFileSync(Integer.parseInt(first.mId), first.mTitle,
                first.mArtist, null);
        System.out.println("lyric of " + first.mTitle + " saved at " + lyricPath + ":");
        // Reads the whole lyric file at once and decodes it as UTF-8; the path returned above must
        // point to an existing file.
        System.out.println(new String(Files.readAllBytes(new File(lyricPath).toPath()), StandardCharsets.UTF_8));
    }
}
