/*
 * Checks ArtistManager listing and detail calls: hot, new and lossless lists, a filter by gender
 * and area, one artist's intro, albums and songs, and an area list read from a zip whose name is
 * built from genre, gender and area codes.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.model.ArtistList;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ArtistManagerTest extends SdkTestCase {

    @Test
    public void artistListsDetailAlbumsAndSongs() {
        ArtistManager artists = OnlineManagerEngine.getInstance(app).getArtistManager(app);
        assertEquals("North Wind", artists.getHotArtistList(app, 1, 20, false).getItems().get(1).mName);
        assertEquals("Hana Sato", artists.getNewArtistList(app, 1, 20, false).getItems().get(0).mName);
        assertEquals(4, artists.getLosslessArtistList(app, 1, 20, false).getItems().size());
        // Filtering for women in the Hong Kong and Taiwan area leaves exactly one artist in the
        // stub data.
        ArtistList women = artists.getArtistListInAreaSync(app, 1, 20, null, ArtistManager.SEX_TYPE_WOMAN,
                new String[]{ArtistManager.AREA_TYPE_HONGKONGANDTAIWAN});
        assertEquals(1, women.getItems().size());
        assertEquals("Mei Yun", women.getItems().get(0).mName);
        assertEquals("Rock band", "A four-piece rock band.", artists.getArtistSync(app, 103).mIntro);
        assertEquals(2, artists.getArtistAlbumListSync(app, 101, 1, 20).getTotal());
        // With a page size of 2, getCount still reports 4, so it gives the artist's full song
        // total.
        assertEquals(4, artists.getArtistMusicList(app, 101, 1, 2).getCount());
    }

    @Test
    public void artistsInAreaFromTheZipOfGenderAreaAndGenre() {
        // prefix (genre) "0" all, gender "2" women, area "0" all
        ArtistList women = OnlineManagerEngine.getInstance(app).getArtistManager(app)
                .getArtistListInAreaSync("0", "2", "0");
        // 50000 is the success code here, as in the other catalogue tests.
        assertEquals(50000, women.getErrorCode());
        assertEquals(2, women.getItems().size());
        assertEquals("Hana Sato", women.getItems().get(1).mName);
        // The zip name orders the codes as genre, area, gender (0_0_2), not in the argument order
        // genre, gender, area.
        assertTrue(stub.hits().toString().contains("/singer/artists_0_0_2.zip"));
    }
}
