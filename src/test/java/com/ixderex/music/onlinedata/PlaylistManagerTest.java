/*
 * Checks the playlist manager's listing with and without a tag, its categories, one playlist's
 * detail with its songs, the tags for playlist ids, and a listing for an array of ids. The "Mood"
 * tag gives a total of 2, while a null tag is expected to widen the total to 3.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.model.Playlist;
import com.ixderex.music.model.PlaylistMusicList;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlaylistManagerTest extends SdkTestCase {

    @Test
    public void playlistsByTagCategoriesDetailAndTags() {
        PlaylistManager playlists = OnlineManagerEngine.getInstance(app).getPlayListManager(app);
        Playlist mood = playlists.getPlayList(app, 1, 20, "Mood", false);
        assertEquals(2, mood.getTotal());
        assertEquals("Rainy Day", mood.getItems().get(1).getTitle());
        assertEquals(3, playlists.getPlayList(app, 1, 20, null, false).getTotal());
        assertEquals("Style", playlists.getPlaylistCategorySync(app, null, false).getItems().get(1).getName());
        PlaylistMusicList quiet = playlists.getPlayListInfo(app, "731", false);
        assertEquals("Quiet Evening", quiet.getTitle());
        assertEquals(4, quiet.getItems().size());
        // The tag lookup for playlist 732 expects its first tag's first genre to be named "Style",
        // the same name as the second category above.
        assertEquals("Style", playlists.getPlaylistTagSync(app, new int[]{732}, false).getItems().get(0)
                .getGenres().get(0).getGenreName());
        // Two ids passed in the array are expected to yield three playlists on the page.
        assertEquals(3, playlists.getPlayListSync(app, 1, 20, new String[]{"735", "736"}, false).getItems().size());
    }
}
