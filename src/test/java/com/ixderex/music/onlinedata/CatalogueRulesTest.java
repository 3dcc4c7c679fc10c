/*
 * Checks rules that the catalogue managers share. Bad arguments fail locally with -904, and
 * service error codes are mapped to the SDK's own. Pages honour page and size while reporting the
 * full total and a has-more flag. A repeat call with caching on is served from DataAcquirer's
 * cache until the cache time runs out. engine() is a shortcut for the shared OnlineManagerEngine
 * instance.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.model.AlbumList;
import com.ixderex.music.model.SearchResult;
import com.ixderex.music.oauth.OAuthManagerTest;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Error codes, paging and the data cache that every catalogue job rests on. */
public class CatalogueRulesTest extends SdkTestCase {

    private OnlineManagerEngine engine() {
        return OnlineManagerEngine.getInstance(app);
    }

    @Test
    public void emptyKeywordOrNegativeIdGivesMinus904WithoutARequest() {
        int before = stub.hits().size();
        // An empty keyword and negative ids are rejected before any request.
        assertEquals(-904, engine().getSearchManager(app).searchMusic("", 1, 20, false).getErrorCode());
        assertEquals(-904, engine().getMusicManager(app).getMusicSync(-3, null).getErrorCode());
        assertEquals(-904, engine().getAlbumManager(app).getAlbum(app, -1).getErrorCode());
        assertEquals(-904, engine().getArtistManager(app).getArtistSync(app, -1).getErrorCode());
        // An unchanged hit count shows that none of the four calls reached the stub, not even for
        // a token.
        assertEquals(before, stub.hits().size());
    }

    @Test
    public void serviceCodesMapToTheSdksOwn() {
        // the service's 22005 (bad parameter) becomes -904
        assertEquals(-904, engine().getSearchManager(app).searchArtistSync("", 1, 20, false).getErrorCode());
        // status 101: nothing found
        assertEquals(101, engine().getMusicManager(app).getMusicSync(9999, null).getErrorCode());
        // a token the service never issued: its 110 becomes -905
        OAuthManagerTest.store("at-forged", "rt-forged", "ts-forged", System.currentTimeMillis() / 1000);
        assertEquals(-905, engine().getMusicManager(app).getMusicSync(3001, null).getErrorCode());
    }

    @Test
    public void pagesFollowPageAndSizeWithTheRealTotal() {
        SearchResult first = engine().getSearchManager(app).searchMusic("o", 1, 3, false);
        SearchResult second = engine().getSearchManager(app).searchMusic("o", 2, 3, false);
        assertEquals(3, first.getItems().size());
        // Index 3 of a size-9 first page equals index 0 of page 2 with size 3, so page p starts at
        // offset (p-1)*size: (2-1)*3 = 3.
        assertEquals(engine().getSearchManager(app).searchMusic("o", 1, 9, false).getItems().get(3).mId,
                second.getItems().get(0).mId);
        AlbumList page2 = engine().getAlbumManager(app).getAlbumList(app, 2, 2, false);
        // Page 2 of size 2 covers albums 3 and 4 of 5, and havemore is 1 because one album
        // remains.
        assertEquals("Two Shores", page2.getItems().get(0).mTitle);
        assertEquals(5, page2.getTotal());
        assertEquals(1, page2.getHavemore());
        AlbumList page3 = engine().getAlbumManager(app).getAlbumList(app, 3, 2, false);
        assertEquals(1, page3.getItems().size());
        // Page 3 holds only the fifth album, the last one, so havemore drops to 0.
        assertEquals(0, page3.getHavemore());
        // Page 3 of size 3 starts at offset 6 and holds one item, so chart "8" has exactly 7
        // entries.
        assertEquals(1, engine().getTopListManager(app).getTopListSync(app, "8", 3, 3, false).getItems().size());
    }

    @Test
    public void repeatWithinTheCacheTimeIsAnsweredFromTheCache() throws Exception {
        SearchManager search = engine().getSearchManager(app);
        int before = stub.hits().size();
        SearchResult fetched = search.searchMusic("Tide", 1, 20, true);
        // The identical second call with caching on adds no hit.
        SearchResult cached = search.searchMusic("Tide", 1, 20, true);
        assertEquals(before + 2, stub.hits().size()); // the token and the search
        // The cached answer still carries the success code 50000.
        assertEquals(50000, cached.getErrorCode());
        assertEquals(fetched.getItems().get(0).mTitle, cached.getItems().get(0).mTitle);
        search.searchMusic("Tide", 1, 20, false); // no cache asked: fetched again
        assertEquals(before + 3, stub.hits().size());
        // A 100 ms cache time makes the entry stale after the 300 ms sleep. The finally restores
        // 30 * 60 * 1000 ms (30 minutes) so later tests still get caching.
        DataAcquirer.setCacheTime(100);
        try {
            engine().getMusicManager(app).getMusicSync(3003, null);
            Thread.sleep(300);
            engine().getMusicManager(app).getMusicSync(3003, null); // expired: fetched again
            // before + 5 counts the token, the cached search, the uncached search, and two fetches
            // of 3003.
            assertEquals(before + 5, stub.hits().size());
        } finally {
            DataAcquirer.setCacheTime(30 * 60 * 1000);
        }
    }
}
