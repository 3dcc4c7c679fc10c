/*
 * Part of the account stand-in (see AccountApi), not the music service: each signed-in member's
 * favourites (Behavior/addFavourite, deleteFavourite, isFavourite, getFavourite), song lists
 * (PlayList/*), behaviour reports and likes (Behavior/addBehavior, getBehavior, addLike). State
 * lives in memory per member; ids are checked against the catalogue (CatalogueApi) and song lists
 * list their songs as the catalogue gives them. A memberid or libraryid that is not signed in gets
 * error 22005 (the SDK's -904).
 */
package com.ixderex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static com.ixderex.stubs.CatalogueApi.obj;
import static com.ixderex.stubs.CatalogueApi.page;
import static com.ixderex.stubs.CatalogueApi.toLong;

final class UserDataApi {

    /** What one member has added: favourites by type, song lists, reports and likes. */
    static final class Library {
        final Map<String, Map<String, Long>> favourites = new LinkedHashMap<>();
        final Map<Long, SongList> songLists = new LinkedHashMap<>();
        /** Reports as {type, objtype, objid, time in ms}, oldest first. */
        final List<Object[]> behaviours = new ArrayList<>();
        final Set<String> likes = new LinkedHashSet<>();

        Map<String, Long> favourites(String type) {
            Map<String, Long> map = favourites.get(type);
            if (map == null) {
                favourites.put(type, map = new LinkedHashMap<>());
            }
            return map;
        }
    }

    static final class SongList {
        final long id;
        String name;
        final String description;
        long modified = System.currentTimeMillis();
        final List<Long> songs = new ArrayList<>();

        SongList(long id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }

    private static final String WS = CatalogueApi.WS;
    private static final AtomicLong SONG_LIST_IDS = new AtomicLong(900000);

    private final AccountApi accounts;
    private final Map<String, Library> libraries = new ConcurrentHashMap<>();

    UserDataApi(AccountApi accounts) {
        this.accounts = accounts;
    }

    Library library(AccountApi.Account account) {
        return libraries.computeIfAbsent(account.memberId, k -> new Library());
    }

    /** A member's song list as the category the service also serves it as (getCategoryItem). */
    private JSONObject songListCategory(long id) {
        for (Library lib : libraries.values()) {
            synchronized (lib) {
                SongList list = lib.songLists.get(id);
                if (list != null) {
                    return obj("id", id, "type", "songlist", "name", list.name, "description",
                            list.description == null ? "" : list.description, "modifydate", date(list.modified),
                            "songs", new JSONArray(list.songs));
                }
            }
        }
        return null;
    }

    void register(StubServer server) {
        accounts.catalogue.moreCategories = this::songListCategory;
        route(server, "/Behavior/addFavourite", (r, lib) -> {
            String type = r.param("objtype");
            List<String> ids = ids(r.param("objids"), ",");
            for (String id : ids) {
                if (!accounts.exists(type, id)) {
                    return CatalogueApi.badParam("objids");
                }
                if (lib.favourites(type).containsKey(id)) {
                    return obj("error_code", 22322, "error_msg", "already a favourite: " + id);
                }
            }
            for (String id : ids) {
                lib.favourites(type).put(id, now());
            }
            return CatalogueApi.ok(obj("docs", obj("count", ids.size())));
        });
        route(server, "/Behavior/deleteFavourite", (r, lib) -> {
            List<String> ids = ids(r.param("objids"), ",");
            Map<String, Long> favourites = lib.favourites(r.param("objtype"));
            if (ids.isEmpty() || !favourites.keySet().containsAll(ids)) {
                return obj("error_code", 22001, "error_msg", "not a favourite: " + r.param("objids"));
            }
            favourites.keySet().removeAll(ids);
            return CatalogueApi.ok(obj("docs", obj("count", ids.size())));
        });
        route(server, "/Behavior/isFavourite", (r, lib) -> {
            JSONArray list = new JSONArray();
            for (String id : ids(r.param("objids"), ",")) {
                boolean in = lib.favourites(r.param("objtype")).containsKey(id);
                list.put(obj("object_id", id, "collected", in ? "1" : "0"));
            }
            return list.length() == 0 ? CatalogueApi.badParam("objids")
                    : CatalogueApi.ok(obj("docs", obj("object_list", list)));
        });
        route(server, "/Behavior/getFavourite", (r, lib) -> {
            String type = r.param("objtype");
            List<Map.Entry<String, Long>> all = new ArrayList<>(lib.favourites(type).entrySet());
            Collections.reverse(all);
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Long> e : page(all, r.intParam("offset", 0), r.intParam("length", 0))) {
                list.put(obj("object_id", e.getKey(), "object_type", type, "dateline", date(e.getValue())));
            }
            return all.isEmpty() ? noData() : CatalogueApi.ok(obj("docs", obj("favourite_list", list,
                    "paginator", obj("total_result", all.size()))));
        });
        route(server, "/Behavior/addBehavior", (r, lib) -> {
            String objType = r.param("objtype");
            if (CatalogueApi.empty(r.param("type")) || !accounts.exists(objType, r.param("objid"))) {
                return CatalogueApi.badParam("type/objid");
            }
            synchronized (lib) {
                lib.behaviours.add(new Object[]{r.param("type"), objType, r.param("objid"), now()});
            }
            return CatalogueApi.ok(obj("docs", obj("count", 1)));
        });
        route(server, "/Behavior/getBehavior", (r, lib) -> {
            // newest first, each object once; a time window applies when endtime is given
            long from = toLong(r.param("starttime"));
            long to = toLong(r.param("endtime"));
            Set<String> seen = new LinkedHashSet<>();
            synchronized (lib) {
                for (int i = lib.behaviours.size() - 1; i >= 0; i--) {
                    Object[] b = lib.behaviours.get(i);
                    long at = (Long) b[3];
                    if (b[0].equals(r.param("type")) && b[1].equals(r.param("objtype"))
                            && (to <= 0 || (at >= from && at <= to))) {
                        seen.add((String) b[2]);
                    }
                }
            }
            JSONArray list = new JSONArray();
            for (String id : page(new ArrayList<>(seen), r.intParam("offset", 0), r.intParam("length", 0))) {
                list.put(obj("object_id", id, "object_type", r.param("objtype")));
            }
            return CatalogueApi.ok(obj("docs", obj("behavior_list", list,
                    "paginator", obj("total_result", String.valueOf(seen.size())))));
        });
        route(server, "/Behavior/addLike", (r, lib) -> {
            if (!accounts.exists(r.param("objtype"), r.param("objid"))) {
                return CatalogueApi.badParam("objid");
            }
            lib.likes.add(r.param("objtype") + ":" + r.param("objid"));
            return CatalogueApi.ok(obj("docs", obj("count", lib.likes.size())));
        });

        // ---- song lists, addressed by libraryid ----
        list(server, "/PlayList/getPlayListByLibraryID", (r, lib) -> {
            List<SongList> all = new ArrayList<>(lib.songLists.values());
            JSONArray docs = new JSONArray();
            for (SongList list : page(all, r.intParam("offset", 0), r.intParam("length", 0))) {
                docs.put(head(list));
            }
            return all.isEmpty() ? noData() : obj("error_code", 22000, "responseHeader", obj("status", 0),
                    "response", obj("docs", docs), "paginator", obj("total_result", all.size()));
        });
        list(server, "/PlayList/addPlayList", (r, lib) -> {
            String name = r.param("playlistname");
            if (CatalogueApi.empty(name) || name.length() > 50) {
                return CatalogueApi.badParam("playlistname");
            }
            SongList list = new SongList(SONG_LIST_IDS.incrementAndGet(), name, r.param("description"));
            lib.songLists.put(list.id, list);
            return CatalogueApi.ok(obj("docs", obj("playlistID", list.id)));
        });
        list(server, "/PlayList/deletePlayList", (r, lib) -> {
            SongList list = lib.songLists.remove(toLong(r.param("playlistid")));
            return list == null ? CatalogueApi.badParam("playlistid") : CatalogueApi.ok(obj("docs", head(list)));
        });
        list(server, "/PlayList/updatePlayListInfo", (r, lib) -> {
            SongList list = lib.songLists.get(toLong(r.param("playlistid")));
            if (list == null || CatalogueApi.empty(r.param("name"))) {
                return CatalogueApi.badParam("playlistid/name");
            }
            list.name = r.param("name");
            list.modified = System.currentTimeMillis();
            return CatalogueApi.ok(obj("docs", head(list)));
        });
        list(server, "/PlayList/addItemsToPlayList", (r, lib) -> {
            SongList list = lib.songLists.get(toLong(r.param("playlistid")));
            List<String> ids = ids(r.param("playlistitem"), ",");
            for (String id : ids) {
                if (list == null || !accounts.exists("music", id)) {
                    return CatalogueApi.badParam("playlistid/playlistitem");
                }
            }
            for (String id : ids) {
                if (!list.songs.contains(toLong(id))) {
                    list.songs.add(toLong(id));
                }
            }
            list.modified = System.currentTimeMillis();
            return CatalogueApi.ok(obj("docs", head(list)));
        });
        list(server, "/PlayList/deletePlayListItems", (r, lib) -> {
            SongList list = lib.songLists.get(toLong(r.param("playlistid")));
            if (list == null) {
                return CatalogueApi.badParam("playlistid");
            }
            for (String id : ids(r.param("playlistitem"), ",")) {
                list.songs.remove(Long.valueOf(toLong(id)));
            }
            list.modified = System.currentTimeMillis();
            return CatalogueApi.ok(obj("docs", head(list)));
        });
        list(server, "/PlayList/getPlayListItem", (r, lib) -> {
            SongList list = lib.songLists.get(toLong(r.param("playlistid")));
            if (list == null) {
                return CatalogueApi.notFound("no song list " + r.param("playlistid"));
            }
            JSONArray items = new JSONArray();
            for (Long id : page(list.songs, r.intParam("offset", 0), r.intParam("length", 0))) {
                items.put(accounts.catalogue.songInfo(accounts.catalogue.songs.get(id)));
            }
            return CatalogueApi.ok(obj("docs", obj("playlist", head(list), "playlistItems", items)));
        });
    }

    interface Handler {
        JSONObject handle(StubServer.Request r, Library lib) throws Exception;
    }

    /** A per-member path: memberid names a signed-in member. */
    private void route(StubServer server, String path, Handler h) {
        server.route(WS + path, r -> accounts.catalogue.signed(r, () -> {
            AccountApi.Account account = accounts.member(r);
            if (account == null) {
                return CatalogueApi.badParam("memberid");
            }
            Library lib = library(account);
            synchronized (lib) {
                return h.handle(r, lib);
            }
        }));
    }

    /** A song-list path: libraryid names a signed-in member's library. */
    private void list(StubServer server, String path, Handler h) {
        server.route(WS + path, r -> accounts.catalogue.signed(r, () -> {
            AccountApi.Account account = accounts.library(r.param("libraryid"));
            if (account == null) {
                return CatalogueApi.badParam("libraryid");
            }
            Library lib = library(account);
            synchronized (lib) {
                return h.handle(r, lib);
            }
        }));
    }

    /** An empty list: the service's "no data" status 1002 (the SDK's -800). */
    private static JSONObject noData() {
        return obj("error_code", 22000, "responseHeader", obj("status", 1002, "errorinfo", "no data"));
    }

    private static JSONObject head(SongList list) {
        return obj("playlistID", list.id, "name", list.name, "totalSong", list.songs.size(),
                "description", list.description == null ? "" : list.description, "modifyDate", date(list.modified));
    }

    static List<String> ids(String text, String separator) {
        List<String> ids = new ArrayList<>();
        for (String id : text == null ? new String[0] : text.split(separator)) {
            if (!id.trim().isEmpty() && !ids.contains(id.trim())) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /** The service keeps whole seconds, as its Date header and its dates give them. */
    static long now() {
        return System.currentTimeMillis() / 1000 * 1000;
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }
}
