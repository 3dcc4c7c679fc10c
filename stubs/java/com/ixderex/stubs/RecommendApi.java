/*
 * Part of the account stand-in (see AccountApi), not the music service's recommender: radios
 * whose songs come from the catalogue (CatalogueApi). A gn radio is seeded with artists (names or
 * ids) and tracks (names or ids); its songs are ranked by closeness to the seeds (the seed song,
 * the seed artists' songs, songs of the seeds' genres), the similarity tuning cuts the less close
 * ones, reported events move, add or drop songs, and each look-ahead hands out the next songs.
 * "Guess you like", the daily list and the private (tir) radio rank the same way from the member's
 * favourites and likes; the alike radio from one song (cid).
 */
package com.ixderex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static com.ixderex.stubs.CatalogueApi.badParam;
import static com.ixderex.stubs.CatalogueApi.obj;
import static com.ixderex.stubs.CatalogueApi.toLong;

final class RecommendApi {

    /** One radio: its seeds and what the listener told about its songs. */
    static final class Radio {
        final long id;
        final String memberId;
        final Set<Long> seedSongs = new LinkedHashSet<>();
        final Set<Long> seedArtists = new LinkedHashSet<>();
        final Set<Long> dropped = new LinkedHashSet<>();
        final Set<Long> droppedArtists = new LinkedHashSet<>();
        /** Songs handed out or heard, oldest first: they go to the end of the order. */
        final Set<Long> heard = new LinkedHashSet<>();
        int popularity = 500;
        int similarity = 500;

        Radio(long id, String memberId) {
            this.id = id;
            this.memberId = memberId;
        }
    }

    private static final String REC = CatalogueApi.WS + "/Recommend/";
    private static final AtomicLong RADIO_IDS = new AtomicLong(700000);

    private final AccountApi accounts;
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Map<Long, Radio> radios = new ConcurrentHashMap<>();
    /** Each member's one tir radio. */
    private final Map<String, Radio> tirRadios = new ConcurrentHashMap<>();

    RecommendApi(AccountApi accounts) {
        this.accounts = accounts;
    }

    void register(StubServer server) {
        route(server, "gnRegisterUser", (r, m) -> {
            registered.add(m.memberId);
            return CatalogueApi.ok(obj("docs", obj("memberID", m.memberId)));
        });
        route(server, "gnCreateRadio", (r, m) -> {
            if (!registered.contains(m.memberId)) {
                return badParam("memberid (not registered)");
            }
            Radio radio = new Radio(RADIO_IDS.incrementAndGet(), m.memberId);
            for (String seed : UserDataApi.ids(r.param("artists"), ",")) {
                radio.seedArtists.addAll(find(accounts.catalogue.artists, seed));
            }
            for (String seed : UserDataApi.ids(r.param("tracks"), ",")) {
                radio.seedSongs.addAll(find(accounts.catalogue.songs, seed));
            }
            for (String seed : UserDataApi.ids(r.param("trackids"), ",")) {
                radio.seedSongs.addAll(find(accounts.catalogue.songs, seed));
            }
            if (radio.seedSongs.isEmpty() && radio.seedArtists.isEmpty()) {
                return badParam("artists/tracks (no such artist or song)");
            }
            radios.put(radio.id, radio);
            return CatalogueApi.ok(obj("docs", obj("playListID", radio.id)));
        });
        route(server, "gnTuningRadio", (r, m) -> {
            Radio radio = radio(r, m);
            if (radio == null) {
                return badParam("playlistid");
            }
            radio.popularity = clamp(r.intParam("popularity", radio.popularity));
            radio.similarity = clamp(r.intParam("similarity", radio.similarity));
            return CatalogueApi.ok(obj("docs", obj("playlistID", radio.id, "popularity", radio.popularity,
                    "similarity", radio.similarity)));
        });
        route(server, "gnLookAhead", (r, m) -> {
            Radio radio = radio(r, m);
            return radio == null ? badParam("playlistid")
                    : CatalogueApi.ok(obj("docs", obj("items", songs(next(radio, r.intParam("length", 25)), false))));
        });
        route(server, "gnRecommand", (r, m) -> {
            Radio taste = taste(m, new Radio(0, m.memberId));
            return CatalogueApi.ok(obj("docs", obj("items", songs(first(order(taste), r.intParam("length", 25)), false))));
        });
        route(server, "gnReportEvent", (r, m) -> {
            Radio radio = radio(r, m);
            List<String> ids = UserDataApi.ids(r.param("eventdata"), ",");
            String event = String.valueOf(r.param("eventtype"));
            boolean artistEvent = event.startsWith("artist_");
            if (radio == null || ids.isEmpty()) {
                return badParam("playlistid/eventdata");
            }
            for (String id : ids) {
                if (!(artistEvent ? accounts.catalogue.artists : accounts.catalogue.songs).containsKey(toLong(id))) {
                    return badParam("eventdata");
                }
            }
            Set<Long> into;
            switch (event) {
                case "track_played":
                case "track_skipped":
                    into = radio.heard;
                    break;
                case "track_like":
                    into = radio.seedSongs;
                    break;
                case "track_dislike":
                    into = radio.dropped;
                    break;
                case "artist_like":
                    into = radio.seedArtists;
                    break;
                case "artist_dislike":
                    into = radio.droppedArtists;
                    break;
                default:
                    return badParam("eventtype");
            }
            for (String id : ids) {
                into.remove(toLong(id));
                into.add(toLong(id));
            }
            return CatalogueApi.ok(obj("docs", obj("count", ids.size())));
        });

        route(server, "TirCreateRadio", (r, m) -> {
            Radio radio = tirRadios.computeIfAbsent(m.memberId, k -> new Radio(RADIO_IDS.incrementAndGet(), k));
            return CatalogueApi.ok(obj("docs", obj("playListID", radio.id)));
        });
        route(server, "TirReportEvent", (r, m) -> {
            Radio radio = tirRadios.get(m.memberId);
            List<String> ids = UserDataApi.ids(r.param("itemids"), ";");
            int action = r.intParam("actiontype", 0);
            if (radio == null || CatalogueApi.empty(r.param("sceneid")) || ids.isEmpty() || action < 1 || action > 7) {
                return badParam("sceneid/itemids/actiontype");
            }
            for (String id : ids) {
                if (!accounts.catalogue.songs.containsKey(toLong(id))) {
                    return badParam("itemids");
                }
            }
            for (String id : ids) {
                Long song = toLong(id);
                if (action == 4) {
                    radio.seedSongs.add(song);
                } else if (action == 7) {
                    radio.seedSongs.remove(song);
                } else if (action == 6) {
                    radio.dropped.add(song);
                } else {
                    radio.heard.remove(song);
                    radio.heard.add(song);
                }
            }
            return CatalogueApi.ok(obj("docs", obj("count", ids.size())));
        });
        route(server, "TirDailyRcmdSongList", (r, m) -> {
            // the same list all day: the member's taste first, the rest in an order of the day
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            Radio taste = tirView(m, tirRadios.get(m.memberId));
            taste.heard.clear();
            List<Long> order = order(taste);
            order.sort((a, b) -> score(taste, a) != score(taste, b) ? Integer.compare(score(taste, b), score(taste, a))
                    : AccountApi.md5(day + m.memberId + a).compareTo(AccountApi.md5(day + m.memberId + b)));
            return CatalogueApi.ok(obj("docs", obj("radioItems", songs(first(order, r.intParam("length", 10)), true),
                    "sceneid", "daily", "traceid", AccountApi.md5("daily" + day + m.memberId))));
        });
        route(server, "TirGuessYouRadio", (r, m) -> {
            Radio tir = tirRadios.get(m.memberId);
            if (tir == null || tir.id != toLong(r.param("playlistid"))) {
                return badParam("playlistid");
            }
            // the private radio ranks by the member's taste, the alike radio (cid) by one song
            String cid = r.param("cid");
            Radio radio = cid == null ? tirView(m, tir) : new Radio(tir.id, m.memberId);
            if (cid != null) {
                if (!accounts.catalogue.songs.containsKey(toLong(cid))) {
                    return badParam("cid");
                }
                radio.seedSongs.add(toLong(cid));
                radio.dropped.addAll(tir.dropped);
                radio.heard.addAll(tir.heard);
            }
            List<Long> songs = next(radio, r.intParam("length", 10));
            for (Long id : songs) {
                tir.heard.remove(id);
                tir.heard.add(id);
            }
            return CatalogueApi.ok(obj("docs", obj("radioItems", songs(songs, true),
                    "sceneid", cid == null ? "private" : "alike" + cid,
                    "traceid", AccountApi.md5(m.memberId + songs))));
        });
    }

    interface Handler {
        JSONObject handle(StubServer.Request r, AccountApi.Account member) throws Exception;
    }

    private void route(StubServer server, String name, Handler h) {
        server.route(REC + name, r -> accounts.catalogue.signed(r, () -> {
            AccountApi.Account member = accounts.member(r);
            if (member == null) {
                return badParam("memberid");
            }
            synchronized (this) {
                return h.handle(r, member);
            }
        }));
    }

    private Radio radio(StubServer.Request r, AccountApi.Account m) {
        Radio radio = radios.get(toLong(r.param("playlistid")));
        return radio == null || !radio.memberId.equals(m.memberId) ? null : radio;
    }

    /** The member's taste plus what was told on the member's tir radio (if any). */
    private Radio tirView(AccountApi.Account m, Radio tir) {
        Radio view = taste(m, new Radio(tir == null ? 0 : tir.id, m.memberId));
        if (tir != null) {
            view.seedSongs.addAll(tir.seedSongs);
            view.dropped.addAll(tir.dropped);
            view.heard.addAll(tir.heard);
        }
        return view;
    }

    /** Adds the member's favourite and liked songs and artists to the radio's seeds; it keeps every song. */
    private Radio taste(AccountApi.Account m, Radio radio) {
        radio.similarity = 0;
        UserDataApi.Library lib = accounts.userData.library(m);
        synchronized (lib) {
            for (String id : lib.favourites("music").keySet()) {
                radio.seedSongs.add(toLong(id));
            }
            for (String id : lib.favourites("artist").keySet()) {
                radio.seedArtists.add(toLong(id));
            }
            for (String id : lib.favourites("album").keySet()) {
                JSONObject album = accounts.catalogue.albums.get(toLong(id));
                if (album != null) {
                    radio.seedArtists.addAll(longs(album.optJSONArray("artistIds")));
                }
            }
            for (String like : lib.likes) {
                String[] kv = like.split(":", 2);
                if ("music".equals(kv[0])) {
                    radio.seedSongs.add(toLong(kv[1]));
                }
            }
        }
        return radio;
    }

    /** 3 for a seed song, 2 for a song of a seed artist or a seed song's artist, 1 for a seed's genre. */
    private int score(Radio radio, Long id) {
        JSONObject song = accounts.catalogue.songs.get(id);
        if (radio.seedSongs.contains(id)) {
            return 3;
        }
        Set<Long> artists = new LinkedHashSet<>(radio.seedArtists);
        for (Long seed : radio.seedSongs) {
            JSONObject s = accounts.catalogue.songs.get(seed);
            artists.addAll(longs(s == null ? null : s.optJSONArray("artistIds")));
        }
        for (Long artist : longs(song.optJSONArray("artistIds"))) {
            if (artists.contains(artist)) {
                return 2;
            }
        }
        Set<String> genres = new LinkedHashSet<>();
        for (Long seed : radio.seedSongs) {
            genres.add(genre(seed));
        }
        for (Long artist : radio.seedArtists) {
            JSONObject a = accounts.catalogue.artists.get(artist);
            genres.add(a == null ? "" : a.optString("genre"));
        }
        return genres.contains(genre(id)) ? 1 : 0;
    }

    private String genre(Long songId) {
        JSONObject song = accounts.catalogue.songs.get(songId);
        JSONObject album = song == null ? null : accounts.catalogue.albums.get(song.optLong("albumId"));
        return album == null ? "" : album.optString("genre");
    }

    /**
     * The radio's songs, closest first; similarity 700 and up keeps seeds and seed artists only,
     * 300 and up adds their genres, lower keeps every song. Dropped songs and artists are left
     * out, and heard songs go last, the longest ago heard first.
     */
    private List<Long> order(Radio radio) {
        int least = radio.similarity >= 700 ? 2 : radio.similarity >= 300 ? 1 : 0;
        List<Long> fresh = new ArrayList<>();
        for (Long id : accounts.catalogue.songs.keySet()) {
            boolean droppedArtist = false;
            for (Long artist : longs(accounts.catalogue.songs.get(id).optJSONArray("artistIds"))) {
                droppedArtist |= radio.droppedArtists.contains(artist);
            }
            if (!radio.dropped.contains(id) && !droppedArtist && score(radio, id) >= least) {
                fresh.add(id);
            }
        }
        fresh.sort((a, b) -> Integer.compare(score(radio, b), score(radio, a)));
        List<Long> heard = new ArrayList<>();
        for (Long id : radio.heard) {
            if (fresh.remove(id)) {
                heard.add(id);
            }
        }
        fresh.addAll(heard);
        return fresh;
    }

    /** The next songs of the radio; they count as heard from now on. */
    private List<Long> next(Radio radio, int length) {
        List<Long> songs = first(order(radio), length);
        for (Long id : songs) {
            radio.heard.remove(id);
            radio.heard.add(id);
        }
        return songs;
    }

    private static List<Long> first(List<Long> list, int length) {
        return new ArrayList<>(list.subList(0, Math.max(0, Math.min(length, list.size()))));
    }

    private JSONArray songs(List<Long> ids, boolean tir) {
        JSONArray items = new JSONArray();
        for (Long id : ids) {
            JSONObject song = accounts.catalogue.songs.get(id);
            if (!tir) {
                items.put(accounts.catalogue.songInfo(song));
                continue;
            }
            StringBuilder names = new StringBuilder();
            for (JSONObject artist : accounts.catalogue.artistsOf(song)) {
                names.append(names.length() == 0 ? "" : ",").append(artist.optString("name"));
            }
            items.put(obj("itemid", id, "itemname", song.optString("name"), "artistname", names.toString()));
        }
        return items;
    }

    /** Catalogue ids whose id or name is the seed. */
    private static List<Long> find(Map<Long, JSONObject> items, String seed) {
        List<Long> found = new ArrayList<>();
        for (Map.Entry<Long, JSONObject> e : items.entrySet()) {
            if (String.valueOf(e.getKey()).equals(seed) || e.getValue().optString("name").equalsIgnoreCase(seed)) {
                found.add(e.getKey());
            }
        }
        return found;
    }

    private static List<Long> longs(JSONArray array) {
        List<Long> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optLong(i));
        }
        return list;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(1000, value));
    }
}
