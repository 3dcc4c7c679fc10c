/*
 * Checks the search manager: song search by keyword and by letters, the channel blacklist applied
 * while a hit is parsed, artist, album and playlist searches, aggregate searches, suggestions, hot
 * keywords and the results for one hot keyword. The letters-only path is confirmed by the last
 * entry in the stub's request log. The blacklist test needs no request, since it parses hit JSON
 * directly.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.model.HotKeyword;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.SearchMusic;
import com.ixderex.music.model.SearchResult;
import com.ixderex.music.model.SearchResultEx;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SearchManagerTest extends SdkTestCase {

    private SearchManager search() {
        return OnlineManagerEngine.getInstance(app).getSearchManager(app);
    }

    @Test
    public void searchMusicByKeywordAndByLetters() {
        // "Lights" gives two hits, and the first one has its title, artist and album id filled in
        // from the result.
        SearchResult result = search().searchMusic("Lights", 1, 20, false);
        assertEquals(50000, result.getErrorCode());
        assertEquals(2, result.getItems().size());
        Music first = result.getItems().get(0);
        assertEquals("Harbour Lights", first.mTitle);
        assertEquals("Lin Hai", first.mArtist);
        assertEquals("201", first.mAlbumId);
        // letters only: the pinyin search, which also matches the songs' pinyin names
        result = search().searchMusic("YueGuang", 1, 20, false);
        assertEquals("Moonlight", result.getItems().get(0).mTitle);
        // The last request in the stub's log must be the pinyin endpoint, which shows that the
        // letters-only keyword took that path.
        assertTrue(stub.hits().get(stub.hits().size() - 1).contains("/searchItemPinyin?"));
    }

    @Test
    public void aBlacklistEntryWithoutTimesHidesTheHit() {
        // The channel code is the first two letters of the app key in lower case; a hit whose
        // channel entry names this code in its second "#"-separated field, with empty fields after
        // it, is parsed with a null id.
        String code = APP_KEY.substring(0, 2).toLowerCase();
        SearchMusic hit = new SearchMusic();
        hit.parse("{\"ItemID\":\"3001\",\"ItemChannel\":[\"0#" + code + "##\"]}");
        assertNull(hit.mId);
        hit = new SearchMusic();
        // A channel entry given as a plain string rather than an array is handled the same way.
        hit.parse("{\"ItemID\":\"3001\",\"ItemChannel\":\"0#" + code + "##\"}");
        assertNull(hit.mId);
        // another channel's entry leaves the hit in place
        hit = new SearchMusic();
        hit.parse("{\"ItemID\":\"3001\",\"ItemChannel\":\"0#zz##\"}");
        assertEquals("3001", hit.mId);
    }

    @Test
    public void searchArtistsAlbumsPlaylistsAggregateAndSuggestions() {
        assertEquals("Lin Hai", search().searchArtistSync("lin", 1, 20, false).mArtists.get(0).mName);
        assertEquals("203", search().searchAlbumSync("road", 1, 20, false).mAlbums.get(0).mAlbumId);
        assertEquals("Rainy Day", search().searchPlaylistSync("rain", 1, 20, false).mItems.get(0).getTitle());
        // With the all target, "North" is expected to count three songs and to list "North Wind"
        // first among artists.
        SearchResultEx all = search().aggregateSearchSync("North", SearchManager.SEARCH_TARGET_ALL, 1, 20, false);
        assertEquals(3, all.mMusicCount);
        assertEquals("North Wind", all.mArtists.get(0).mName);
        SearchResultEx albums = search().aggregateSearchExSync("Moon", SearchManager.SEARCH_TARGET_ALBUM, 1, 20, false);
        assertEquals("Moonlight Harbour", albums.mAlbums.get(0).mTitle);
        // With the album target, the extended search fills albums and leaves the song list null.
        assertEquals(null, albums.mMusics);
        // Suggestions for "N", on page 1 with size 10, are expected in exactly this order.
        assertEquals(Arrays.asList("Northern Lights", "Neon Rain"), search().getSearchSuggestion("N", 1, 10).getItems());
    }

    @Test
    public void hotKeywordsAndTheirResults() {
        assertEquals("North Wind", search().getHotKeywordSync(app, 10, false).getItems().get(1).getName());
        // Results for hot keyword 742 carry the artist ids as the string "103", and the artist,
        // album and song lists are filled to match.
        HotKeyword hot = search().getHotResultSync(app, 742, 1, 10, false);
        assertEquals("103", hot.getArtistIds());
        assertEquals("North Wind", hot.getArtists().get(0).mName);
        assertEquals("Open Road", hot.getAlbums().get(0).mTitle);
        assertEquals("Northern Lights", hot.getMusics().get(1).mTitle);
    }
}
