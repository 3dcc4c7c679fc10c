package com.ixderex.music.onlinedata;

import com.ixderex.music.model.Music;
import com.ixderex.music.model.SearchResult;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchManagerTest extends SdkTestCase {

    private SearchManager search() {
        return OnlineManagerEngine.getInstance(app).getSearchManager(app);
    }

    @Test
    public void searchMusicByKeywordAndByLetters() {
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
        assertTrue(stub.hits().get(stub.hits().size() - 1).contains("/searchItemPinyin"));
    }
}
