/*
 * Part of the catalogue stand-in (see CatalogueApi), not the real service: the category
 * endpoints behind charts, topics, focus banners, hot keywords, fresh and hot songs, editorial
 * playlists, radio, album and artist lists and music packs, plus the artist-list zip files of the
 * image host. A category of stubs/data/catalogue.json holds children (sub-categories), songs,
 * albums, artists or banner entries (kvs); each reply renders the asked-for category with a page
 * of its members, from offset/length and with the real total.
 */
package com.ixderex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ixderex.stubs.CatalogueApi.WS;
import static com.ixderex.stubs.CatalogueApi.badParam;
import static com.ixderex.stubs.CatalogueApi.empty;
import static com.ixderex.stubs.CatalogueApi.imagePathMap;
import static com.ixderex.stubs.CatalogueApi.notFound;
import static com.ixderex.stubs.CatalogueApi.obj;
import static com.ixderex.stubs.CatalogueApi.ok;
import static com.ixderex.stubs.CatalogueApi.page;
import static com.ixderex.stubs.CatalogueApi.set;
import static com.ixderex.stubs.CatalogueApi.toLong;

final class CatalogueCategories {

    private static final String CE = "/CategoryExInfo/";
    private static final String MP = "/MusicpackInfo/";

    private final CatalogueApi cat;
    private final CatalogueSearch search;

    CatalogueCategories(CatalogueApi cat) {
        this.cat = cat;
        this.search = new CatalogueSearch(cat);
    }

    void register(StubServer server) {
        route(server, CE + "getCategoryMenu", r -> withCategory(r, c -> menu(c, r)));
        route(server, CE + "getCategoryNodelist", r -> withCategory(r, c -> node(c, "nodeLists", "children", r)));
        route(server, CE + "getCategoryStation", r -> withCategory(r, c -> stations(c, r)));
        route(server, CE + "getCategoryStationEx", this::stationsEx);
        route(server, CE + "getCategoryStationItem", r -> withCategory(r, c -> stationsWithSongs(c, r)));
        route(server, CE + "getCategoryItem", r -> withCategory(r, c -> node(c, "stationItems", "songs", r)));
        route(server, CE + "getCategoryKVItem", r -> withCategory(r, c -> node(c, "kvs", "kvs", r)));
        route(server, CE + "getCategoryArtist", r -> withCategory(r, c -> search.artistPage(
                members(c, "artists", cat.artists), r.intParam("offset", 0), r.intParam("length", 20))));
        route(server, CE + "getCategoryAlbum", r -> withCategory(r, c -> search.albumPage(
                members(c, "albums", cat.albums), r.intParam("offset", 0), r.intParam("length", 20))));
        route(server, CE + "getCategoryStationGenre", this::stationGenres);
        route(server, CE + "getCategoryRmdRadio", this::recommendedRadio);
        route(server, CE + "getCategoryGroup", this::groups);
        route(server, MP + "getMusicpacks", r -> withCategory(r, c -> listOfOne(node(c, "nodeLists", "children", r))));
        route(server, MP + "getSubMusicpacks", r -> withCategory(r, c -> listOfOne(node(c, "stations", "children", r))));
        route(server, MP + "getSubMusicpackItems", r -> withCategory(r, c -> listOfOne(node(c, "stationItems", "songs", r))));
        route(server, MP + "getSubMusicpackItemUrl", this::packItemUrl);
        server.route("/singer/*", this::artistZip);
    }

    interface Answer {
        JSONObject answer(StubServer.Request r) throws Exception;
    }

    interface OfCategory {
        JSONObject answer(JSONObject category) throws Exception;
    }

    private void route(StubServer server, String path, Answer answer) {
        server.route(WS + path, r -> cat.signed(r, () -> answer.answer(r)));
    }

    /** The category named by "categoryid" (an id, or a code) or "categorycode". */
    private JSONObject withCategory(StubServer.Request r, OfCategory then) throws Exception {
        String key = r.param("categoryid") != null ? r.param("categoryid") : r.param("categorycode");
        if (empty(key)) {
            return badParam("categoryid/categorycode");
        }
        JSONObject c = find(key);
        return c == null ? notFound("no category " + key) : then.answer(c);
    }

    private JSONObject find(String key) {
        JSONObject c = cat.categories.get(toLong(key));
        if (c == null) {
            for (JSONObject each : cat.categories.values()) {
                if (each.optString("code").equals(key.trim())) {
                    return each;
                }
            }
        }
        return c;
    }

    // ---- replies ----

    /** docs: the category's children, each with its own children as "nodeLists". */
    private JSONObject menu(JSONObject c, StubServer.Request r) {
        List<JSONObject> children = members(c, "children", cat.categories);
        JSONArray docs = new JSONArray();
        for (JSONObject child : page(children, r.intParam("offset", 0), r.intParam("length", 100))) {
            JSONArray nodes = new JSONArray();
            for (JSONObject grandchild : members(child, "children", cat.categories)) {
                nodes.put(fields(grandchild));
            }
            docs.put(set(fields(child), "nodeLists", nodes));
        }
        return ok(obj("numFound", children.size(), "docs", docs));
    }

    /** docs: the category with a page of its members (listKey of the data) under replyKey. */
    private JSONObject node(JSONObject c, String replyKey, String listKey, StubServer.Request r) {
        int offset = r.intParam("offset", 0);
        JSONArray ids = c.optJSONArray(listKey);
        List<Object> all = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            all.add(ids.opt(i));
        }
        JSONArray list = new JSONArray();
        for (Object member : page(all, offset, r.intParam("length", 20))) {
            list.put(render(listKey, member, 0));
        }
        JSONObject docs = fields(c);
        set(docs, "offset", offset);
        set(docs, "size", list.length());
        set(docs, "havemore", offset + list.length() < all.size() ? 1 : 0);
        set(docs, replyKey, list);
        return ok(obj("numFound", all.size(), "docs", docs));
    }

    private Object render(String listKey, Object member, int songs) {
        if ("songs".equals(listKey)) {
            return cat.songInfo(cat.songs.get(((Number) member).longValue()));
        }
        if ("kvs".equals(listKey)) {
            JSONObject kv = (JSONObject) member;
            long id = kv.optLong("id");
            JSONObject json = obj("contentType", kv.optString("type"), "contentID", id,
                    "name", kv.optString("name"), "description", kv.optString("description"),
                    "imagePathMap", imagePathMap("kv", id, "NXN", "320X320", "600X600"));
            if ("CT_SONG".equals(kv.optString("type")) && cat.songs.containsKey(id)) {
                set(json, "item", cat.songInfo(cat.songs.get(id)));
            }
            return json;
        }
        JSONObject child = cat.categories.get(((Number) member).longValue());
        JSONObject json = fields(child);
        if (songs > 0) {
            JSONArray items = new JSONArray();
            for (JSONObject song : page(members(child, "songs", cat.songs), 0, songs)) {
                items.put(cat.songInfo(song));
            }
            set(json, "stationItems", items);
        }
        return json;
    }

    /** docs: the category and a page of its child stations, those with the "tag" when one is asked. */
    private JSONObject stations(JSONObject c, StubServer.Request r) {
        String tag = r.param("tag");
        List<JSONObject> children = new ArrayList<>();
        for (JSONObject child : members(c, "children", cat.categories)) {
            if (empty(tag) || Arrays.asList(child.optString("tag").split(",")).contains(tag)) {
                children.add(child);
            }
        }
        return ok(obj("numFound", children.size(), "docs", stationPage(c, children, r, 0)));
    }

    private JSONObject stationPage(JSONObject c, List<JSONObject> children, StubServer.Request r, int songs) {
        int offset = r.intParam("offset", 0);
        JSONArray list = new JSONArray();
        for (JSONObject child : page(children, offset, r.intParam("length", 20))) {
            list.put(render("children", child.optLong("id"), songs));
        }
        JSONObject docs = fields(c);
        set(docs, "total", children.size());
        set(docs, "havemore", offset + list.length() < children.size() ? 1 : 0);
        return set(docs, "stations", list);
    }

    /** Like getCategoryStation, each child station with its first "size" songs. */
    private JSONObject stationsWithSongs(JSONObject c, StubServer.Request r) {
        List<JSONObject> children = members(c, "children", cat.categories);
        return ok(obj("numFound", children.size(), "docs", stationPage(c, children, r, Math.max(1, r.intParam("size", 20)))));
    }

    /** Several categories ("categoryid" a comma list): docs is one entry per category. */
    private JSONObject stationsEx(StubServer.Request r) {
        String ids = r.param("categoryid");
        if (empty(ids)) {
            return badParam("categoryid");
        }
        JSONArray docs = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject c = find(id);
            if (c != null) {
                docs.put(stationPage(c, members(c, "children", cat.categories), r, 0));
            }
        }
        return docs.length() == 0 ? notFound("no category " + ids) : ok(obj("numFound", docs.length(), "docs", docs));
    }

    /** The style categories of each asked-for playlist. */
    private JSONObject stationGenres(StubServer.Request r) {
        String ids = r.param("stationids");
        if (empty(ids)) {
            return badParam("stationids");
        }
        JSONArray docs = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject station = cat.categories.get(toLong(id));
            if (station == null) {
                continue;
            }
            JSONArray tags = new JSONArray();
            for (JSONObject genre : members(station, "tags", cat.categories)) {
                tags.put(obj("categoryID", genre.optLong("id"), "categoryCode", genre.optString("code"),
                        "categoryName", genre.optString("name")));
            }
            docs.put(set(set(fields(station), "stationid", station.optLong("id")), "tags", tags));
        }
        return ok(obj("numFound", docs.length(), "docs", docs));
    }

    /** The "for you" channel: its songs, started at a place that comes from the uid. */
    private JSONObject recommendedRadio(StubServer.Request r) throws Exception {
        JSONObject c = find("Rmd_Radio");
        List<JSONObject> songs = members(c, "songs", cat.songs);
        int shift = Math.abs(String.valueOf(r.param("uid")).hashCode() % songs.size());
        List<JSONObject> turned = new ArrayList<>(songs.subList(shift, songs.size()));
        turned.addAll(songs.subList(0, shift));
        JSONArray items = new JSONArray();
        for (JSONObject song : page(turned, r.intParam("offset", 0), r.intParam("length", 20))) {
            items.put(cat.songInfo(song));
        }
        return ok(obj("docs", set(fields(c), "stationItems", items)));
    }

    /** docs: the categories whose type is "categorytype". */
    private JSONObject groups(StubServer.Request r) {
        String type = r.param("categorytype");
        if (empty(type)) {
            return badParam("categorytype");
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject c : cat.categories.values()) {
            if (c.optString("type").equals(type)) {
                hits.add(c);
            }
        }
        JSONArray docs = new JSONArray();
        for (JSONObject c : page(hits, r.intParam("offset", 0), r.intParam("length", 20))) {
            docs.put(fields(c));
        }
        return ok(obj("numFound", hits.size(), "docs", docs));
    }

    /** A song's file link from a music pack: only from a free sub-pack; a priced one is unpaid. */
    private JSONObject packItemUrl(StubServer.Request r) {
        JSONObject pack = cat.categories.get(toLong(r.param("stationid")));
        JSONObject song = cat.songs.get(toLong(r.param("itemid")));
        if (pack == null || song == null || !CatalogueSearch.contains(pack.optJSONArray("songs"), song.optLong("id"))) {
            return notFound("no song " + r.param("itemid") + " in pack " + r.param("stationid"));
        }
        if (pack.optDouble("unitPrice", 0) > 0) {
            return obj("error_code", 22465, "error_msg", "music pack not paid");
        }
        return cat.fileReply(r, song, r.param("subitemtype"));
    }

    /** "/singer/artists_{area}_{genre}_{sex}.zip": a zip of the artists of that area, genre and sex. */
    private StubServer.Reply artistZip(StubServer.Request r) throws Exception {
        String[] parts = r.path.replaceAll(".*/artists_|\\.zip$", "").split("_");
        if (parts.length != 3 || !r.path.endsWith(".zip")) {
            return StubServer.Reply.text(404, "no such file: " + r.path);
        }
        JSONArray singers = new JSONArray();
        JSONArray hot = new JSONArray();
        for (JSONObject artist : cat.artists.values()) {
            if (inArea(parts[0], artist.optString("region"))
                    && ("0".equals(parts[1]) || parts[1].equals(genreCode(artist.optString("genre"))))
                    && ("0".equals(parts[2]) || parts[2].equals(sexCode(artist.optString("gender"))))) {
                JSONObject singer = obj("singer_id", artist.optString("id"), "singer_mid", "m" + artist.optString("id"),
                        "singer_name", artist.optString("name"), "pinyin_name", artist.optString("pinyin"),
                        "area_id", parts[0], "country", artist.optString("region"), "other_name", "");
                singers.put(singer);
                if (hot.length() < 2) {
                    hot.put(singer);
                }
            }
        }
        JSONObject json = obj("area", toLong(parts[0]), "genre", toLong(parts[1]), "sex", toLong(parts[2]),
                "hotlist", hot, "singerlist", singers);
        return new StubServer.Reply(200, "application/zip",
                CatalogueApi.Media.zip("artists.json", json.toString()));
    }

    private static boolean inArea(String area, String region) {
        switch (area) {
            case "0": return true;
            case "1": return "MAN".equals(region);
            case "2": return "KR".equals(region);
            case "3": return "JP".equals(region);
            case "4": return "US".equals(region) || "INT".equals(region);
            case "6": return "HK".equals(region) || "TW".equals(region);
            case "7": return "JP".equals(region) || "KR".equals(region);
            default: return !Arrays.asList("MAN", "KR", "JP", "US", "INT", "HK", "TW").contains(region);
        }
    }

    private static String genreCode(String genre) {
        return String.valueOf(Arrays.asList("all", "pop", "hiphop", "rock", "electronic", "ballad").indexOf(genre));
    }

    private static String sexCode(String gender) {
        return String.valueOf(Arrays.asList("ALL", "MALE", "FEMALE", "GROUP").indexOf(gender));
    }

    // ---- shapes ----

    private static JSONObject listOfOne(JSONObject reply) {
        JSONObject response = reply.optJSONObject("response");
        set(response, "docs", new JSONArray().put(response.opt("docs")));
        return reply;
    }

    /** A category's own fields as every category reply gives them. */
    private JSONObject fields(JSONObject c) {
        long id = c.optLong("id");
        int total = 0;
        for (String key : new String[]{"children", "songs", "albums", "artists", "kvs"}) {
            total += c.optJSONArray(key) == null ? 0 : c.optJSONArray(key).length();
        }
        JSONObject json = obj("categoryID", id, "categoryCode", c.optString("code"),
                "categoryType", c.optString("type"), "name", c.optString("name"),
                "description", c.optString("description"), "modifydate", c.optString("modifydate"),
                "modifyDate", c.optString("modifydate"), "tag", c.optString("tag"), "author", c.optString("author"),
                "listenCount", c.optInt("listenCount"), "favorivateCount", c.optInt("favorivateCount"),
                "likeCount", c.optInt("likeCount"), "total", total, "havemore", 0,
                "subCount", c.optJSONArray("children") == null ? 0 : c.optJSONArray("children").length(),
                "imagePathMap", imagePathMap(c.optString("pic", "station"), id, "240X240", "320X320", "600X600",
                        "1000X1000", "NXN"));
        for (String key : new String[]{"price", "unitPrice", "periodOfValidity"}) {
            if (c.has(key)) {
                set(json, key, c.opt(key));
            }
        }
        return json;
    }

    /** The members of a category listed under key (ids), looked up in the given table. */
    private static List<JSONObject> members(JSONObject c, String key, java.util.Map<Long, JSONObject> table) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = c.optJSONArray(key);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (table.containsKey(ids.optLong(i))) {
                list.add(table.get(ids.optLong(i)));
            }
        }
        return list;
    }
}
