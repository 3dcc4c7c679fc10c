/*
 * Tests CloundManager favourites and user song lists for songs, albums, artists and playlists. A
 * fresh partner user logs in before each test so favourites start empty. Calls return 50000 on
 * success and other codes on refusal. titles turns songs into "id title" strings for compact
 * comparisons and is shared with BehaviorManagerTest. Separate tests check that bad arguments and
 * logged-out song-list calls fail without sending a request.
 */
package com.ixderex.music.onlinedata;

import com.ixderex.music.login.LoginManager;
import com.ixderex.music.model.AlbumList;
import com.ixderex.music.model.ArtistList;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.Songlist;
import com.ixderex.music.model.SonglistList;
import com.ixderex.music.model.VirtualObject;
import com.ixderex.testing.Await;
import com.ixderex.testing.SdkTestCase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CloundManagerTest extends SdkTestCase {

    private CloundManager clound;

    @Before
    public void login() {
        clound = OnlineManagerEngine.getInstance(app).getCloundManager(app);
        // Login must succeed; a unique uid per test keeps out favourites from earlier tests.
        assertTrue(LoginManager.getInstance().loginByPartnerUID(app, "clound-" + System.nanoTime()).isAvailable());
    }

    /**
     * Keeps the list's order, so assertions see the service's ordering.
     */
    static List<String> titles(List<Music> songs) {
        List<String> titles = new ArrayList<>();
        for (Music m : songs) {
            titles.add(m.mId + " " + m.mTitle);
        }
        return titles;
    }

    @Test
    public void songFavouritesChangeAsCalled() {
        assertEquals(50000, clound.addCloundSong(app, "3001"));
        assertEquals(50000, clound.addCloundSong(app, "3004"));
        // Membership checks return the int 1 when the item is a favourite and 0 when it is not.
        assertEquals(1, clound.isSongInClound(app, "3001"));
        MusicList list = clound.getCloundSongs(app, 1, 10, false);
        // Newest favourite first: 3004, added last, is listed first.
        assertEquals("[3004 Paper Letters, 3001 Moonlight]", titles(list.getItems()).toString());
        assertEquals(2, list.getCount());
        assertEquals(50000, clound.delCloundSong(app, "3001"));
        assertEquals(0, clound.isSongInClound(app, "3001"));
        assertEquals("[3004 Paper Letters]", titles(clound.getCloundSongs(app, 1, 10, false).getItems()).toString());
        // a repeated favourite and an unknown song are refused
        assertEquals(22322, clound.addCloundSong(app, "3004"));
        // An unknown song gets -904, the same code as a bad argument.
        assertEquals(-904, clound.addCloundSong(app, "9999"));
    }

    @Test
    public void aFavouriteAnswerWithoutACollectedEntryReadsAsNotCollected() {
        VirtualObject none = new VirtualObject();
        none.parse("{\"response\":{\"docs\":{\"object_list\":[]}}}");
        assertEquals(0, none.isFavSong);
        VirtualObject bare = new VirtualObject();
        bare.parse("{\"response\":{\"docs\":{\"object_list\":[{\"object_id\":\"3001\"}]}}}");
        assertEquals(0, bare.isFavSong);
    }

    @Test
    public void albumArtistAndPlaylistFavouritesChangeAsCalled() {
        assertEquals(50000, clound.addCloundAlbum(app, "203"));
        assertEquals(50000, clound.addCloundArtist(app, "104"));
        assertEquals(1, clound.isAlbumInClound(app, "203"));
        assertEquals(1, clound.isArtistInClound(app, "104"));
        assertEquals(50000, clound.addCloundPlaylist(app, "732"));
        assertEquals(1, clound.isPlaylistInClound(app, "732"));
        AlbumList albums = clound.getCloundAlbum(app, 1, 10, false);
        assertEquals("203 Open Road", albums.getItems().get(0).mAlbumId + " " + albums.getItems().get(0).mTitle);
        ArtistList artists = clound.getCloundArtist(app, 1, 10, false);
        assertEquals("104 Hana Sato", artists.getItems().get(0).mArtistId + " " + artists.getItems().get(0).mName);
        // Favourite playlists come back as a SonglistList, read through getSonglists.
        Songlist playlist = clound.getCloundPlaylist(app, 1, 10, false).getSonglists().get(0);
        assertEquals("732 Road Rock", playlist.getSonglistId() + " " + playlist.getTitle());
        assertEquals(50000, clound.delCloundPlaylist(app, "732"));
        assertEquals(50000, clound.delCloundAlbum(app, "203"));
        assertEquals(50000, clound.delCloundArtist(app, "104"));
        assertEquals(0, clound.isAlbumInClound(app, "203"));
        // After the only favourite artist is deleted, items is null rather than an empty list.
        assertNull(clound.getCloundArtist(app, 1, 10, false).getItems());
        // deleting what is not a favourite fails
        assertEquals(22001, clound.delCloundArtist(app, "104"));
    }

    @Test
    public void songListsChangeAsCalled() {
        // Creating returns a VirtualObject whose songListId is used for every later call on the
        // list.
        VirtualObject created = clound.addSonglist(app, "Road trip");
        assertEquals(50000, created.getErrorCode());
        String id = created.songListId;
        // Song ids are passed as one comma-separated string.
        assertEquals(50000, clound.addSongToSonglist(app, id, "3006,3007,3001"));
        assertEquals(50000, clound.delSongInSonglist(app, id, "3007"));
        assertEquals(50000, clound.updateSonglist(app, id, "Long drive"));
        Songlist detail = clound.getSonglistDetailSync(id, 1, 10, false);
        assertEquals("Long drive", detail.getTitle());
        // After 3007 is removed, 3006 and 3001 remain in the order they were added, unlike the
        // newest-first favourites.
        assertEquals("[3006 Open Road, 3001 Moonlight]", titles(detail.getSongs()).toString());
        SonglistList lists = clound.getPlaylistList(app, 1, 10, false);
        assertEquals(1, lists.getCount());
        assertEquals(id, lists.getSonglists().get(0).getSonglistId());
        assertEquals("[3006 Open Road, 3001 Moonlight]", titles(lists.getSonglists().get(0).getSongs()).toString());
        assertEquals(50000, clound.delSonglist(app, id));
        // With no lists left, the list call gives -800 rather than an empty result.
        assertEquals(-800, clound.getPlaylistList(app, 1, 10, false).getErrorCode());
        // Deleting the same id a second time gives -904.
        assertEquals(-904, clound.delSonglist(app, id));
    }

    @Test
    public void argumentsAreCheckedBeforeAnyRequest() {
        int before = Await.requests(this);
        assertEquals(-904, clound.addCloundSong(app, ""));
        assertEquals(-904, clound.isArtistInClound(app, null));
        assertEquals(-904, clound.getCloundSongs(app, 0, 10, false).getErrorCode());
        assertEquals(-904, clound.getPlaylistList(app, 0, 10, false).getErrorCode());
        // new String(new char[51]).replace('\0', 'a') builds 51 'a's, one over the 50-character
        // limit for a new list's name.
        assertEquals(-904, clound.addSonglist(app, new String(new char[51]).replace('\0', 'a')).getErrorCode());
        // renaming allows 30 characters, creating 50
        assertEquals(-904, clound.updateSonglist(app, "1", new String(new char[31]).replace('\0', 'a')));
        // A removal naming 21 comma-separated ids is refused locally.
        assertEquals(-904, clound.delSongInSonglist(app, "1", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21"));
        // An equal count proves every refusal above happened without a request.
        assertEquals(before, Await.requests(this));
    }

    @Test
    public void loggedOutCallsAreRefused() throws Exception {
        Await.logout(this);
        int before = Await.requests(this);
        // the song-list jobs stop at their own not-logged-in check
        assertEquals(-1000, clound.getPlaylistList(app, 1, 10, false).getErrorCode());
        assertEquals(-1000, clound.getSonglistDetailSync("1", 1, 10, false).getErrorCode());
        assertEquals(-1000, clound.addSonglist(app, "x").getErrorCode());
        assertEquals(-1000, clound.delSonglist(app, "1"));
        assertEquals(-1000, clound.updateSonglist(app, "1", "x"));
        assertEquals(-1000, clound.addSongToSonglist(app, "1", "3001"));
        assertEquals(-1000, clound.delSongInSonglist(app, "1", "3001"));
        assertEquals(before, Await.requests(this));
        // favourites have no such check: the service refuses the anonymous member id
        assertEquals(-904, clound.addCloundSong(app, "3001"));
        assertEquals(-904, clound.getCloundPlaylist(app, 1, 10, false).getErrorCode());
    }
}
