/*
 * Part of the catalogue stand-in (see CatalogueApi), not the real service: artist, album,
 * playlist, aggregate and suggestion searches, songs by name, artist and album details with their
 * songs and albums, the filtered artist list and song sharing. Every reply is computed from
 * stubs/data/catalogue.json and the request.
 */
package com.ixderex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.ixderex.stubs.CatalogueApi.WS;
import static com.ixderex.stubs.CatalogueApi.badParam;
import static com.ixderex.stubs.CatalogueApi.empty;
import static com.ixderex.stubs.CatalogueApi.imagePath;
import static com.ixderex.stubs.CatalogueApi.imagePathMap;
import static com.ixderex.stubs.CatalogueApi.matches;
import static com.ixderex.stubs.CatalogueApi.notFound;
import static com.ixderex.stubs.CatalogueApi.obj;
import static com.ixderex.stubs.CatalogueApi.ok;
import static com.ixderex.stubs.CatalogueApi.page;
import static com.ixderex.stubs.CatalogueApi.toLong;

/**
 * Registers handlers for artist, album and playlist searches, aggregate search, suggestions, song
 * lookup by name, artist and album details, and song sharing, each wrapped in cat.signed under the
 * WS prefix and answered from the tables held by CatalogueApi. Search handlers page their hits
 * with start and rows, and the detail handlers use offset and length. Where a reply carries
 * numFound, total or a NumFound field, it counts every hit before paging. Text matching goes
 * through CatalogueApi.matches, or cat.songMatches for songs, and artist membership is read from
 * each record's "artistIds" array through contains. CatalogueCategories also calls artistPage and
 * albumPage, so a change to those shapes alters its replies too.
 */
final class CatalogueSearch {

    private final CatalogueApi cat;

    CatalogueSearch(CatalogueApi cat) {
        this.cat = cat;
    }

    void register(StubServer server) {
        route(server, "/ArtistSearch/searchArtist", this::searchArtist);
        route(server, "/AlbumSearch/searchAlbum", this::searchAlbum);
        route(server, "/AlbumSearch/searchAlbumByArtist", this::searchAlbumByArtist);
        route(server, "/PlaylistSearch/searchPlaylist", this::searchPlaylist);
        route(server, "/AggregateSearch/aggregateSearch", this::aggregate);
        route(server, "/AggregateSearch/aggregateSearchEx", this::aggregate);
        route(server, "/AggregateSearch/predictAggregateSearch", this::suggest);
        route(server, "/ItemInfo/getItemInfoByName", this::itemByName);
        route(server, "/ArtistInfo/getArtistInfo", this::artistInfo);
        route(server, "/ArtistInfo/getArtistInfoFiltered", this::artistsFiltered);
        route(server, "/AlbumInfo/getAlbumInfo", this::albumInfo);
        route(server, "/AlbumInfo/getArtistAlbum", this::artistAlbums);
        route(server, "/ItemInfo/getArtistItemBySubItemTypePaged", this::artistSongs);
        route(server, "/ItemInfo/getAlbumItemBySubItemTypePaged", this::albumSongs);
        route(server, "/ShareInfo/shareSong", this::shareSong);
    }

    interface Answer {
        JSONObject answer(StubServer.Request r) throws Exception;
    }

    private void route(StubServer server, String path, Answer answer) {
        server.route(WS + path, r -> cat.signed(r, () -> answer.answer(r)));
    }

    // ---- searches ----

    private JSONObject searchArtist(StubServer.Request r) {
        String key = r.param("searchvalue");
        if (empty(key)) {
            return badParam("searchvalue");
        }
        List<JSONObject> hits = artistHits(key);
        JSONArray docs = new JSONArray();
        for (JSONObject artist : page(hits, r.intParam("start", 0), r.intParam("rows", 20))) {
            docs.put(searchArtist(artist));
        }
        return ok(obj("numFound", hits.size(), "docs", docs));
    }

    private List<JSONObject> artistHits(String key) {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject artist : cat.artists.values()) {
            if (matches(key, artist.optString("name")) || matches(key, artist.optString("pinyin"))) {
                hits.add(artist);
            }
        }
        return hits;
    }

    private JSONObject searchAlbum(StubServer.Request r) {
        String key = r.param("searchvalue");
        if (empty(key)) {
            return badParam("searchvalue");
        }
        List<JSONObject> hits = albumHits(key);
        return searchAlbumPage(hits, r);
    }

    private List<JSONObject> albumHits(String key) {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject album : cat.albums.values()) {
            if (matches(key, album.optString("name"))) {
                hits.add(album);
            }
        }
        return hits;
    }

    private JSONObject searchAlbumPage(List<JSONObject> hits, StubServer.Request r) {
        JSONArray docs = new JSONArray();
        for (JSONObject album : page(hits, r.intParam("start", 0), r.intParam("rows", 20))) {
            docs.put(searchAlbum(album));
        }
        return ok(obj("numFound", hits.size(), "docs", docs));
    }

    private JSONObject searchAlbumByArtist(StubServer.Request r) {
        String albumName = r.param("albumname");
        String artistName = r.param("artistname");
        if (empty(albumName) || empty(artistName)) {
            return badParam("albumname/artistname");
        }
        String itemName = r.param("itemname");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject album : cat.albums.values()) {
            boolean byArtist = false;
            for (JSONObject artist : cat.artistsOf(album)) {
                byArtist |= matches(artistName, artist.optString("name"));
            }
            boolean hasItem = empty(itemName) || "null".equals(itemName);
            for (JSONObject song : cat.songsOf(album)) {
                hasItem |= matches(itemName, song.optString("name"));
            }
            if (byArtist && hasItem && matches(albumName, album.optString("name"))) {
                hits.add(album);
            }
        }
        return searchAlbumPage(hits, r);
    }

    private JSONObject searchPlaylist(StubServer.Request r) {
        String key = r.param("searchvalue");
        if (empty(key)) {
            return badParam("searchvalue");
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject c : cat.categories.values()) {
            if ("songlist".equals(c.optString("type")) && (matches(key, c.optString("name"))
                    || matches(key, c.optString("description")))) {
                hits.add(c);
            }
        }
        JSONArray docs = new JSONArray();
        for (JSONObject c : page(hits, r.intParam("start", 0), r.intParam("rows", 20))) {
            long id = c.optLong("id");
            docs.put(obj("StationID", String.valueOf(id), "Name", c.optString("name"),
                    "Description", c.optString("description"), "ModifyDate", c.optString("modifydate"),
                    "Author", c.optString("author"), "ServiceFlag", new JSONArray().put("AT"),
                    "Attribute", obj("JPG-320X320-STATION", imagePath("station", id, "320X320"),
                            "JPG-600X600-STATION", imagePath("station", id, "600X600"))));
        }
        return ok(obj("numFound", hits.size(), "docs", docs));
    }

    private JSONObject aggregate(StubServer.Request r) {
        String key = r.param("searchvalue");
        if (empty(key)) {
            return badParam("searchvalue");
        }
        String target = String.valueOf(r.param("searchtarget"));
        boolean all = !Arrays.asList("Item", "Album", "Artist").contains(target);
        int start = r.intParam("start", 0);
        int rows = r.intParam("rows", 20);
        JSONObject docs = new JSONObject();
        if (all || "Item".equals(target)) {
            List<JSONObject> songs = new ArrayList<>();
            for (JSONObject song : cat.songs.values()) {
                if (cat.songMatches(song, key, null, true)) {
                    songs.add(song);
                }
            }
            JSONArray items = new JSONArray();
            for (JSONObject song : page(songs, start, rows)) {
                items.put(cat.searchSong(song));
            }
            CatalogueApi.set(docs, "Items", items);
            CatalogueApi.set(docs, "itemNumFound", songs.size());
        }
        if (all || "Artist".equals(target)) {
            List<JSONObject> artists = artistHits(key);
            JSONArray list = new JSONArray();
            for (JSONObject artist : page(artists, start, rows)) {
                list.put(searchArtist(artist));
            }
            CatalogueApi.set(docs, "Artists", list);
            CatalogueApi.set(docs, "artistNumFound", artists.size());
        }
        if (all || "Album".equals(target)) {
            List<JSONObject> albums = albumHits(key);
            JSONArray list = new JSONArray();
            for (JSONObject album : page(albums, start, rows)) {
                list.put(searchAlbum(album));
            }
            CatalogueApi.set(docs, "Albums", list);
            CatalogueApi.set(docs, "albumNumFound", albums.size());
        }
        return ok(obj("docs", docs));
    }

    /** Names starting with the keyword (songs, artists, albums), each with how many songs carry it. */
    private JSONObject suggest(StubServer.Request r) {
        String key = r.param("searchvalue");
        if (empty(key)) {
            return badParam("searchvalue");
        }
        Map<String, Integer> items = new LinkedHashMap<>();
        Map<String, Integer> artists = new LinkedHashMap<>();
        Map<String, Integer> albums = new LinkedHashMap<>();
        String k = key.toLowerCase();
        for (JSONObject song : cat.songs.values()) {
            if (song.optString("name").toLowerCase().startsWith(k)) {
                items.merge(song.optString("name"), 1, Integer::sum);
            }
            for (JSONObject artist : cat.artistsOf(song)) {
                if (artist.optString("name").toLowerCase().startsWith(k)) {
                    artists.merge(artist.optString("name"), 1, Integer::sum);
                }
            }
            JSONObject album = cat.albums.get(song.optLong("albumId"));
            if (album != null && album.optString("name").toLowerCase().startsWith(k)) {
                albums.merge(album.optString("name"), 1, Integer::sum);
            }
        }
        int start = r.intParam("start", 0);
        int rows = r.intParam("rows", 20);
        JSONObject fields = obj("item_name_auto", facet(items, start, rows),
                "artist_name_auto", facet(artists, start, rows), "album_name_auto", facet(albums, start, rows));
        return obj("error_code", 22000, "responseHeader", obj("status", 0),
                "facet_counts", obj("facet_fields", fields));
    }

    private static JSONObject facet(Map<String, Integer> counts, int start, int rows) {
        JSONObject json = new JSONObject();
        for (String name : page(new ArrayList<>(counts.keySet()), start, rows)) {
            CatalogueApi.set(json, name, counts.get(name));
        }
        return json;
    }

    /** Songs whose name matches itemname and one of whose artists matches artistname. */
    private JSONObject itemByName(StubServer.Request r) {
        String name = r.param("itemname");
        if (empty(name)) {
            return badParam("itemname");
        }
        String artistName = r.param("artistname");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject song : cat.songs.values()) {
            boolean byArtist = empty(artistName);
            for (JSONObject artist : cat.artistsOf(song)) {
                byArtist |= matches(artistName, artist.optString("name"));
            }
            if (byArtist && matches(name, song.optString("name"))) {
                hits.add(song);
            }
        }
        JSONArray docs = new JSONArray();
        for (JSONObject song : page(hits, r.intParam("offset", 0), r.intParam("length", 20))) {
            docs.put(cat.songInfo(song));
        }
        return ok(obj("numFound", hits.size(), "docs", docs));
    }

    // ---- artists and albums ----

    private JSONObject artistInfo(StubServer.Request r) {
        JSONArray docs = new JSONArray();
        for (String id : String.valueOf(r.param("artistid")).split(",")) {
            JSONObject artist = cat.artists.get(toLong(id));
            if (artist != null) {
                docs.put(artistInfo(artist));
            }
        }
        return docs.length() == 0 ? notFound("no artist " + r.param("artistid"))
                : ok(obj("numFound", docs.length(), "docs", docs));
    }

    /** Artists by first letter, gender ("MALE"...) and regions ("MAN,TW,HK"...); "Y" lists lossless ones only. */
    private JSONObject artistsFiltered(StubServer.Request r) {
        String prefix = r.param("prefix");
        String gender = r.param("gender");
        String region = r.param("region");
        boolean lossless = "Y".equals(r.param("liteversion"));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject artist : cat.artists.values()) {
            if ((empty(prefix) || artist.optString("prefix").equalsIgnoreCase(prefix))
                    && (empty(gender) || artist.optString("gender").equals(gender))
                    && (region == null || Arrays.asList(region.split(",")).contains(artist.optString("region")))
                    && (!lossless || artist.optBoolean("lossless"))) {
                hits.add(artist);
            }
        }
        return artistPage(hits, r.intParam("offset", 0), r.intParam("length", 20));
    }

    JSONObject artistPage(List<JSONObject> hits, int offset, int length) {
        JSONArray list = new JSONArray();
        for (JSONObject artist : page(hits, offset, length)) {
            list.put(artistInfo(artist));
        }
        return ok(obj("docs", obj("artists", list, "paginator", obj("total_result", hits.size()))));
    }

    private JSONObject albumInfo(StubServer.Request r) {
        JSONArray docs = new JSONArray();
        for (String id : String.valueOf(r.param("albumid")).split(",")) {
            JSONObject album = cat.albums.get(toLong(id));
            if (album != null) {
                docs.put(albumInfo(album));
            }
        }
        return docs.length() == 0 ? notFound("no album " + r.param("albumid"))
                : ok(obj("numFound", docs.length(), "docs", docs));
    }

    private JSONObject artistAlbums(StubServer.Request r) {
        long id = toLong(r.param("artistid"));
        if (!cat.artists.containsKey(id)) {
            return notFound("no artist " + r.param("artistid"));
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject album : cat.albums.values()) {
            if (contains(album.optJSONArray("artistIds"), id)) {
                hits.add(album);
            }
        }
        return albumPage(hits, r.intParam("offset", 0), r.intParam("length", 20));
    }

    JSONObject albumPage(List<JSONObject> hits, int offset, int length) {
        JSONArray list = new JSONArray();
        for (JSONObject album : page(hits, offset, length)) {
            list.put(albumInfo(album));
        }
        return ok(obj("numFound", hits.size(), "docs", obj("total", hits.size(),
                "havemore", offset + list.length() < hits.size() ? 1 : 0, "albums", list)));
    }

    private JSONObject artistSongs(StubServer.Request r) {
        long id = toLong(r.param("artistid"));
        if (!cat.artists.containsKey(id)) {
            return notFound("no artist " + r.param("artistid"));
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject song : cat.songs.values()) {
            if (contains(song.optJSONArray("artistIds"), id) && cat.bitrates(song).contains(r.param("subitemtype"))) {
                hits.add(song);
            }
        }
        return songPage(hits, r);
    }

    private JSONObject albumSongs(StubServer.Request r) {
        JSONObject album = cat.albums.get(toLong(r.param("albumid")));
        if (album == null) {
            return notFound("no album " + r.param("albumid"));
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject song : cat.songsOf(album)) {
            if (cat.bitrates(song).contains(r.param("subitemtype"))) {
                hits.add(song);
            }
        }
        return songPage(hits, r);
    }

    private JSONObject songPage(List<JSONObject> hits, StubServer.Request r) {
        JSONArray items = new JSONArray();
        for (JSONObject song : page(hits, r.intParam("offset", 0), r.intParam("length", 20))) {
            items.put(cat.songInfo(song));
        }
        return ok(obj("docs", obj("total", hits.size(), "items", items)));
    }

    private JSONObject shareSong(StubServer.Request r) {
        JSONObject song = cat.songs.get(toLong(r.param("itemid")));
        if (song == null) {
            return notFound("no song " + r.param("itemid"));
        }
        long id = song.optLong("id");
        String message = r.param("message");
        JSONObject docs = obj("itemID", String.valueOf(id), "name", song.optString("name"),
                "description", empty(message) ? song.optString("name") : message,
                "itemURL", "http://" + r.host + "/share/song/" + id,
                "playerURL", "http://" + r.host + "/share/player/" + id,
                "imagePathMap", imagePathMap("album", song.optLong("albumId"), "320X320", "600X600", "1000X1000"));
        return ok(obj("docs", docs));
    }

    // ---- JSON shapes ----

    JSONObject artistInfo(JSONObject artist) {
        long id = artist.optLong("id");
        return obj("artistID", String.valueOf(id), "name", artist.optString("name"),
                "region", artist.optString("region"), "description", artist.optString("description"),
                "birthday", artist.optString("birthday"), "gender", artist.optString("gender"),
                "itemcount", String.valueOf(count(cat.songs.values(), id)),
                "albumcount", String.valueOf(count(cat.albums.values(), id)),
                "pinyinname", artist.optString("pinyin"),
                "imagePathMap", imagePathMap("artist", id, "240X240", "320X320", "600X600", "1000X1000"));
    }

    private JSONObject searchArtist(JSONObject artist) {
        long id = artist.optLong("id");
        JSONObject attr = obj("Description", artist.optString("description"),
                "AlbumCount", String.valueOf(count(cat.albums.values(), id)),
                "ItemCount", String.valueOf(count(cat.songs.values(), id)), "Birthday", artist.optString("birthday"));
        for (String size : new String[]{"240X240", "320X320", "600X600", "1000X1000"}) {
            CatalogueApi.set(attr, "JPG-" + size + "-ARTIST", imagePath("artist", id, size));
        }
        return obj("ArtistID", String.valueOf(id), "Name", artist.optString("name"),
                "Gender", artist.optString("gender"), "RegionCode", artist.optString("region"), "Attribute", attr);
    }

    JSONObject albumInfo(JSONObject album) {
        long id = album.optLong("id");
        JSONArray artists = new JSONArray();
        for (JSONObject artist : cat.artistsOf(album)) {
            artists.put(cat.artistRef(artist));
        }
        return obj("albumID", String.valueOf(id), "name", album.optString("name"),
                "releasedate", album.optString("releaseDate"), "description", album.optString("description"),
                "totaltrack", cat.songsOf(album).size(), "version", "", "artists", artists,
                "cpInfo", new JSONArray().put(obj("cpGroupName", "Stand-in Records")),
                "imagePathMap", imagePathMap("album", id, "240X240", "320X320", "600X600", "1000X1000"));
    }

    private JSONObject searchAlbum(JSONObject album) {
        long id = album.optLong("id");
        JSONArray ids = new JSONArray();
        JSONArray names = new JSONArray();
        for (JSONObject artist : cat.artistsOf(album)) {
            ids.put(artist.optString("id"));
            names.put(artist.optString("name"));
        }
        JSONObject attr = obj("Description", album.optString("description"));
        for (String size : new String[]{"240X240", "600X600", "1000X1000"}) {
            CatalogueApi.set(attr, "JPG-" + size + "-ALBUM", imagePath("album", id, size));
        }
        return obj("AlbumID", String.valueOf(id), "Name", album.optString("name"),
                "ReleaseDate", album.optString("releaseDate"), "version", "", "ArtistName", names,
                "ArtistID", ids, "Attribute", attr, "totaltrack", cat.songsOf(album).size(), "AlbumPriceCode", "0");
    }

    private static int count(Iterable<JSONObject> items, long artistId) {
        int n = 0;
        for (JSONObject item : items) {
            n += contains(item.optJSONArray("artistIds"), artistId) ? 1 : 0;
        }
        return n;
    }

    static boolean contains(JSONArray ids, long id) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optLong(i) == id) {
                return true;
            }
        }
        return false;
    }
}
