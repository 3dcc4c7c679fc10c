/*
 * Checks AlbumManager's catalogue calls against the stub data: hot, new and lossless lists, one
 * album's detail and tracks, category and node lists, and albums looked up by artist, each read
 * synchronously with caching off.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.model.Album;
import com.ixderex.music.model.AlbumList;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AlbumManagerTest extends SdkTestCase {

    @Test
    public void albumListsCategoriesDetailAndByArtist() {
        AlbumManager albums = OnlineManagerEngine.getInstance(app).getAlbumManager(app);
        // Page 1 of size 2 returns two items, while getTotal reports all 5 albums, so the total
        // counts the whole list, not the page.
        AlbumList hot = albums.getAlbumList(app, 1, 2, false);
        assertEquals(5, hot.getTotal());
        assertEquals("Open Road", hot.getItems().get(1).mTitle);
        assertEquals("Two Shores", albums.getNewAlbumListSync(app, 1, 20, false).getItems().get(0).mTitle);
        assertEquals(5, albums.getLosslessAlbumList(app, 1, 20, false).getCount());
        Album album = albums.getAlbum(app, 201);
        assertEquals("Moonlight Harbour", album.mTitle);
        // Album 201 has three tracks; index 2 is the last of them.
        assertEquals(3, album.getTotalCount());
        assertEquals("Tide", album.getItems().get(2).mTitle);
        assertEquals("NL_Album_Newest", albums.getAlbumCategorySync(app, "Group_Album", false).getItems().get(1).getCode());
        assertEquals("Hot albums", albums.getAlbumNodelistSync(app, "760", false).getItems().get(0).getName());
        // Album ids in this result are strings, unlike the int id passed to getAlbum.
        assertEquals("203", albums.getAlbumByArtistSync(app, null, "road", "north", 1, 20, false).mAlbums.get(0).mAlbumId);
    }
}
