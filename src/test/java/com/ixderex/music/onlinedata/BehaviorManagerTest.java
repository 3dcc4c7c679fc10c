/*
 * Checks BehaviorManager's reports of user actions and the lists read back from them, plus
 * favourite radio actions through RadioManager. Each test logs in as a fresh partner user so no
 * earlier reports show. login records the hit count in base, so awaitHits counts only requests
 * made since then. Async calls are awaited by polling with Await.until before asserting.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.login.LoginManager;
import com.ixderex.music.model.Behavior;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.ServRadio;
import com.ixderex.testing.Await;
import com.ixderex.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

public class BehaviorManagerTest extends SdkTestCase {

    private BehaviorManager behavior;
    /**
     * Listener callbacks append here from other threads, and tests poll its size to know when
     * answers have arrived.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Index into stub.hits() taken at the end of login; hits before it belong to setup and earlier
     * tests.
     */
    private int base;

    @Before
    public void login() {
        behavior = OnlineManagerEngine.getInstance(app).getBehaviorManager(app);
        // System.nanoTime in the uid gives each test a new user with no history.
        LoginManager.getInstance().loginByPartnerUID(app, "behavior-" + System.nanoTime());
        base = stub.hits().size();
    }

    /**
     * Polls until at least count logged requests after base contain path. Any count at or above
     * the target passes, so it waits for arrival, not for an exact number.
     */
    private void awaitHits(final String path, final int count) throws Exception {
        Await.until(() -> {
            int n = 0;
            for (String hit : stub.hits().subList(base, stub.hits().size())) {
                n += hit.contains(path) ? 1 : 0;
            }
            return n >= count;
        });
    }

    @Test
    public void playedMusicListsWhatWasReported() throws Exception {
        behavior.playedMusicAsync(app, "3002");
        // Waiting for this first report before sending the others makes it the oldest, so the
        // expected newest-first order holds.
        awaitHits("/Behavior/addBehavior", 1);
        Thread.sleep(300); // the stand-in logs a request before it answers
        behavior.listenMusicAsync(app, "3005");
        behavior.listenAlbumAsync(app, "201");
        behavior.cacheMusicAsync(app, "3001");
        // All four reports must be logged before reading back, or the played list could miss some
        // of them.
        awaitHits("/Behavior/addBehavior", 4);
        // The listener is called twice, once with the Behavior card's raw ids and once with the
        // resolved MusicList, so results ends with two entries.
        behavior.getPlayedMusicAsync(app, 1, 10, new BehaviorManager.OnGetPlayedMusicListener() {
            @Override
            public void onResult(int page, int pageSize, Behavior card) {
                results.add(card.getItems());
            }

            @Override
            public void onResult(int page, int pageSize, MusicList musicList) {
                results.add(CloundManagerTest.titles(musicList.getItems()));
            }
        });
        Await.until(() -> results.size() == 2);
        // newest first; the album and the cached song are other kinds of report
        assertEquals("[[3005, 3002], [3005 Rainy Window, 3002 Harbour Lights]]", results.toString());
    }

    @Test
    public void downloadsCountOnlyWhenRecordedAndWithinAMembership() throws Exception {
        // Song 3001 is recorded as a download and counts toward the total.
        behavior.downloadedMusicSync(app, "3001", "MP3-128K-FTD");
        // exclusivity 10 is not recorded
        behavior.downloadedMusicSync(app, "3003", "MP3-128K-FTD");
        // A membership ending far in the future counts the single recorded download.
        assertEquals(1, behavior.getDownloadedMusicCountSync("2099-01-01 00:00:00"));
        // a past or missing membership end counts 0 without asking
        int before = Await.requests(this);
        assertEquals(0, behavior.getDownloadedMusicCountSync("2000-01-01 00:00:00"));
        assertEquals(0, behavior.getDownloadedMusicCountSync(""));
        assertEquals(before, Await.requests(this));
    }

    @Test
    public void likesSucceedForCatalogueObjectsOnly() throws Exception {
        BehaviorManager.OnLikeListener listener = new BehaviorManager.OnLikeListener() {
            @Override
            public void onLikeMusic(boolean success) {
                results.add("music " + success);
            }

            @Override
            public void onLikeAlbum(boolean success) {
                results.add("album " + success);
            }

            @Override
            public void onLikePlaylist(boolean success) {
                results.add("playlist " + success);
            }
        };
        // Waiting for each callback before the next call keeps results in call order, so the
        // assertion can compare one fixed string.
        behavior.likeMusicAsync(app, "3001", listener);
        Await.until(() -> results.size() == 1);
        // Album 999 is not in the catalogue, so its like reports false.
        behavior.likeAlbumAsync(app, "999", listener);
        Await.until(() -> results.size() == 2);
        assertEquals("[music true, album false]", results.toString());
    }

    @Test
    public void favouriteRadioFollowsRadioActions() throws Exception {
        RadioManager radio = OnlineManagerEngine.getInstance(app).getRadioManager(app);
        final AtomicReference<ServRadio> got = new AtomicReference<>();
        RadioManager.ServRadioListener listener = new RadioManager.ServRadioListener() {
            // Only the favourite and action callbacks matter here; this one is left empty.
            @Override
            public void onGetServRadio(ServRadio resList) {
            }

            @Override
            public void onGetFavorivateRadio(ServRadio resList) {
                got.set(resList);
            }

            @Override
            public void onRadioAction(ServRadio resList) {
                got.set(resList);
            }
        };
        // Adding a favourite answers through onRadioAction with the updated favourite list.
        radio.radioPlayAction(app, "3009", RadioManager.RADIO_PLAYACTION_ADDFAVORIVATE, listener);
        Await.until(() -> got.get() != null);
        assertEquals(50000, got.get().getErrorCode());
        assertEquals("[3009 Neon Rain]", CloundManagerTest.titles(got.get().getItems()).toString());
        // The radio favourite also shows among the song favourites from getCloundSongs.
        assertEquals("[3009 Neon Rain]", CloundManagerTest.titles(radio.getCloundSongs(app, 1, 10, false).getItems()).toString());
        // got is reset before each async call so the poll waits for the new answer, not the
        // previous one.
        got.set(null);
        radio.getFavorivateRadioAsync(app, listener);
        Await.until(() -> got.get() != null);
        assertEquals(50000, got.get().getErrorCode());
        assertEquals("[3009 Neon Rain]", CloundManagerTest.titles(got.get().getItems()).toString());
        got.set(null);
        radio.radioPlayAction(app, "3009", RadioManager.RADIO_PLAYACTION_CANCELFAVORIVATE, listener);
        Await.until(() -> got.get() != null);
        assertEquals(50000, got.get().getErrorCode());
        got.set(null);
        radio.getFavorivateRadioAsync(app, listener);
        Await.until(() -> got.get() != null);
        // Once the only favourite is cancelled, the list comes back with null items rather than an
        // empty list.
        assertEquals(null, got.get().getItems());

        Await.logout(this);
        got.set(null);
        radio.getFavorivateRadioAsync(app, listener);
        Await.until(() -> got.get() != null);
        // After logout the call still answers through the listener, with -1000 in place of a list.
        assertEquals(-1000, got.get().getErrorCode());
    }
}
