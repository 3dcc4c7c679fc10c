/*
 * Stand-in for the music service's catalogue and its app sign-in (OAuth) service: not the real
 * service. It loads the small made-up catalogue in stubs/data/catalogue.json and computes every
 * reply from the request and that data: tokens with an expiry, song search and details, file
 * links (confirmDownload) whose audio it generates, lyric links and .lrc files, and solid-colour
 * placeholder pictures for every image path. The other searches and the artist and album details
 * are in CatalogueSearch, the category endpoints (charts, topics, banners, playlists, radio, music
 * packs) in CatalogueCategories.
 */
package com.ixderex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CatalogueApi implements StubServer.Module {

    static final String WS = "/ContentServiceWS";
    /** Seconds a token lives. */
    static final long TOKEN_LIFETIME = 7200;
    static final String[] BITRATES = {"MP3-128K-FTD", "MP3-192K-FTD", "MP3-320K-FTD"};
    static final String LOSSLESS = "FLAC-1000K-FTD";
    /** Picture folders of the image host; a picture's colour comes from its path. */
    static final String[] IMAGE_KINDS = {"album", "artist", "station", "genre", "kv", "group", "nodelist"};

    final JSONObject data;
    final Map<Long, JSONObject> songs = new LinkedHashMap<>();
    final Map<Long, JSONObject> albums = new LinkedHashMap<>();
    final Map<Long, JSONObject> artists = new LinkedHashMap<>();
    final Map<Long, JSONObject> categories = new LinkedHashMap<>();
    /** refresh token -> token secret of every token handed out. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> accessTokens = new ConcurrentHashMap<>();
    private final AtomicInteger tokenCount = new AtomicInteger();

    public CatalogueApi() {
        try {
            data = new JSONObject(new String(StubServer.readAll(
                    CatalogueApi.class.getResourceAsStream("/catalogue.json")), StandardCharsets.UTF_8));
            index("songs", songs);
            index("albums", albums);
            index("artists", artists);
            index("categories", categories);
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json: " + e, e);
        }
    }

    private void index(String key, Map<Long, JSONObject> into) {
        JSONArray list = data.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) {
            into.put(list.optJSONObject(i).optLong("id"), list.optJSONObject(i));
        }
    }

    @Override
    public void register(StubServer server) {
        server.route(WS + "/OAuth/getAccessTokenSig", this::accessToken);
        server.route(WS + "/OAuth/refreshAccessTokenSig", this::refreshToken);
        server.route(WS + "/ItemSearch/searchItem", r -> signed(r, () -> searchItems(r, false)));
        server.route(WS + "/ItemSearch/searchItemPinyin", r -> signed(r, () -> searchItems(r, true)));
        server.route(WS + "/ItemInfo/getItemInfo", r -> signed(r, () -> itemInfo(r)));
        server.route(WS + "/ItemInfo/getItemInfoEx", r -> signed(r, () -> itemInfo(r)));
        server.route("/StreamingAndDownloadWS/confirmDownload", r -> signed(r, () -> confirmDownload(r)));
        server.route(WS + "/ContentFileInfo/getLyricURL", r -> signed(r, () -> lyricUrl(r)));
        server.route("/file/*", this::audioFile);
        server.route("/lrc/*", this::lrcFile);
        for (String kind : IMAGE_KINDS) {
            server.route("/" + kind + "/*", r -> new StubServer.Reply(200, "image/png", Media.png(r.path)));
        }
        new CatalogueSearch(this).register(server);
        new CatalogueCategories(this).register(server);
    }

    // ---- sign-in ----

    private StubServer.Reply accessToken(StubServer.Request r) {
        if (empty(r.param("oauth_consumer_key")) || empty(r.param("oauth_consumer_sig"))) {
            return tokenError("01", "missing consumer key or signature");
        }
        return issueToken();
    }

    private StubServer.Reply refreshToken(StubServer.Request r) {
        String secret = refreshTokens.get(String.valueOf(r.param("refresh_token")));
        if (empty(r.param("oauth_consumer_key")) || secret == null || !secret.equals(r.param("token_secret"))) {
            return tokenError("02", "unknown refresh token");
        }
        refreshTokens.remove(r.param("refresh_token"));
        return issueToken();
    }

    private StubServer.Reply issueToken() {
        int n = tokenCount.incrementAndGet();
        String access = "at-" + n + "-" + Long.toHexString(System.nanoTime());
        String refresh = "rt-" + n + "-" + Long.toHexString(System.nanoTime() * 31);
        String secret = "ts-" + n;
        accessTokens.put(access, Boolean.TRUE);
        refreshTokens.put(refresh, secret);
        JSONObject docs = obj("access_token", access, "refresh_token", refresh, "token_secret", secret,
                "expires_in", TOKEN_LIFETIME);
        return StubServer.Reply.json(obj("responseHeader", obj("status", "00"),
                "response", obj("docs", docs)).toString());
    }

    private static StubServer.Reply tokenError(String status, String info) {
        return StubServer.Reply.json(obj("responseHeader", obj("status", status, "errorinfo", info)).toString());
    }

    /** Catalogue requests carry a token handed out here, else error 110 (the SDK's -905). */
    StubServer.Reply signed(StubServer.Request r, Body body) throws Exception {
        String token = r.header("oauth_token");
        if (token == null || !accessTokens.containsKey(token)) {
            return StubServer.Reply.json(obj("error_code", 110, "error_msg", "invalid oauth token").toString());
        }
        return StubServer.Reply.json(body.get().toString());
    }

    interface Body {
        JSONObject get() throws Exception;
    }

    // ---- songs ----

    private JSONObject searchItems(StubServer.Request r, boolean pinyin) {
        String key = r.param("searchvalue");
        if (empty(key)) {
            return badParam("searchvalue");
        }
        String type = r.param("searchtype");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject song : songs.values()) {
            if (songMatches(song, key, type, pinyin)) {
                hits.add(song);
            }
        }
        JSONArray docs = new JSONArray();
        for (JSONObject song : page(hits, r.intParam("start", 0), r.intParam("rows", 20))) {
            docs.put(searchSong(song));
        }
        JSONObject response = obj("numFound", hits.size(), "docs", docs);
        return ok(response);
    }

    boolean songMatches(JSONObject song, String key, String type, boolean pinyin) {
        boolean any = empty(type);
        if ((any || "ITEM".equals(type)) && (matches(key, song.optString("name"))
                || (pinyin && matches(key, song.optString("pinyin"))) || key.equals(song.optString("id")))) {
            return true;
        }
        if (any || "ARTIST".equals(type)) {
            for (JSONObject artist : artistsOf(song)) {
                if (matches(key, artist.optString("name")) || (pinyin && matches(key, artist.optString("pinyin")))) {
                    return true;
                }
            }
        }
        JSONObject album = albums.get(song.optLong("albumId"));
        return (any || "ALBUM".equals(type)) && album != null && matches(key, album.optString("name"));
    }

    /** The SDK sends keywords with spaces removed and lower-cased; names are compared the same way. */
    static boolean matches(String key, String name) {
        String k = key.replace(" ", "").toLowerCase(Locale.ROOT);
        return !k.isEmpty() && name.replace(" ", "").toLowerCase(Locale.ROOT).contains(k);
    }

    private JSONObject itemInfo(StubServer.Request r) {
        String ids = r.param("itemid");
        if (empty(ids)) {
            return badParam("itemid");
        }
        JSONArray docs = new JSONArray();
        for (String id : ids.split(",")) {
            JSONObject song = songs.get(toLong(id));
            if (song != null) {
                docs.put(songInfo(song));
            }
        }
        if (docs.length() == 0) {
            return notFound("no song " + ids);
        }
        return ok(obj("numFound", docs.length(), "docs", docs));
    }

    private JSONObject confirmDownload(StubServer.Request r) {
        JSONObject song = songs.get(toLong(r.param("itemid")));
        String bitrate = r.param("subitemtype");
        if (song == null) {
            return notFound("no song " + r.param("itemid"));
        }
        return fileReply(r, song, bitrate);
    }

    /** The file link of a song in a bitrate it has, on the host asked; else error 23300. */
    JSONObject fileReply(StubServer.Request r, JSONObject song, String bitrate) {
        if (!bitrates(song).contains(bitrate)) {
            return obj("error_code", 23300, "error_msg", "song has no file of " + bitrate);
        }
        String url = "http://" + r.host + "/file/" + song.optLong("id") + "-" + bitrate + ".wav";
        JSONObject docs = obj("url", url, "fileSize", Media.wav(song.optLong("id")).length,
                "fileExtension", "wav", "preload", "256", "is_udition_url", "0", "show_link", url,
                "dltype", String.valueOf(r.param("dltype")));
        return ok(obj("docs", docs));
    }

    private JSONObject lyricUrl(StubServer.Request r) {
        JSONObject song = songs.get(toLong(r.param("itemid")));
        if (song == null || song.optJSONArray("lyric") == null) {
            return notFound("no lyric for " + r.param("itemid"));
        }
        return ok(obj("docs", obj("url", "http://" + r.host + "/lrc/" + song.optLong("id") + ".lrc")));
    }

    /** Serves "/file/{id}-{bitrate}.wav": generated audio, with Range answered by 206. */
    private StubServer.Reply audioFile(StubServer.Request r) {
        String name = r.path.substring("/file/".length());
        int dash = name.indexOf('-');
        JSONObject song = dash < 0 ? null : songs.get(toLong(name.substring(0, dash)));
        if (song == null || !name.endsWith(".wav")) {
            return StubServer.Reply.text(404, "no such file: " + r.path);
        }
        byte[] all = Media.wav(song.optLong("id"));
        String range = r.header("Range");
        if (range == null || !range.startsWith("bytes=")) {
            return new StubServer.Reply(200, "audio/wav", all).header("Accept-Ranges", "bytes");
        }
        String[] ends = range.substring(6).split("-", 2);
        int from = ends[0].isEmpty() ? Math.max(0, all.length - Integer.parseInt(ends[1])) : Integer.parseInt(ends[0]);
        int to = ends[0].isEmpty() || ends[1].isEmpty() ? all.length - 1 : Math.min(all.length - 1, Integer.parseInt(ends[1]));
        if (from >= all.length || from > to) {
            return StubServer.Reply.text(416, "range not satisfiable").header("Content-Range", "bytes */" + all.length);
        }
        byte[] part = new byte[to - from + 1];
        System.arraycopy(all, from, part, 0, part.length);
        return new StubServer.Reply(206, "audio/wav", part).header("Accept-Ranges", "bytes")
                .header("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
    }

    /** Serves "/lrc/{id}.lrc" from the song's lyric lines. */
    private StubServer.Reply lrcFile(StubServer.Request r) {
        String name = r.path.substring("/lrc/".length());
        JSONObject song = name.endsWith(".lrc") ? songs.get(toLong(name.substring(0, name.length() - 4))) : null;
        JSONArray lines = song == null ? null : song.optJSONArray("lyric");
        if (lines == null) {
            return StubServer.Reply.text(404, "no such lyric: " + r.path);
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.length(); i++) {
            text.append(lines.optString(i)).append('\n');
        }
        return StubServer.Reply.text(200, text.toString());
    }

    // ---- JSON shapes ----

    List<String> bitrates(JSONObject song) {
        List<String> list = new ArrayList<>();
        for (String b : BITRATES) {
            list.add(b);
        }
        if (song.optBoolean("lossless")) {
            list.add(LOSSLESS);
        }
        return list;
    }

    List<JSONObject> artistsOf(JSONObject item) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = item.optJSONArray("artistIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject artist = artists.get(ids.optLong(i));
            if (artist != null) {
                list.add(artist);
            }
        }
        return list;
    }

    List<JSONObject> songsOf(JSONObject album) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray ids = album.optJSONArray("songs");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (songs.containsKey(ids.optLong(i))) {
                list.add(songs.get(ids.optLong(i)));
            }
        }
        return list;
    }

    /** Image keys and paths of one object, e.g. "/album/201-JPG-240X240-ALBUM.jpg". */
    static JSONArray imagePathMap(String kind, long id, String... sizes) {
        JSONArray map = new JSONArray();
        for (String size : sizes) {
            String key = "JPG-" + size + "-" + kind.toUpperCase(Locale.ROOT);
            map.put(obj("key", key, "value", imagePath(kind, id, size)));
        }
        return map;
    }

    static String imagePath(String kind, long id, String size) {
        return "/" + kind + "/" + id + "-JPG-" + size + "-" + kind.toUpperCase(Locale.ROOT) + ".jpg";
    }

    /** A song as the info replies give it (Music, LrcPic). */
    JSONObject songInfo(JSONObject song) {
        JSONObject album = albums.get(song.optLong("albumId"));
        JSONArray artistList = new JSONArray();
        for (JSONObject artist : artistsOf(song)) {
            artistList.put(artistRef(artist));
        }
        JSONObject info = obj("name", song.optString("name"), "duration", song.optString("duration"),
                "label", album == null ? "" : album.optString("language"), "description", "",
                "exclusivity", song.optInt("exclusivity"), "genre", album == null ? "" : album.optString("genre"),
                "version", "", "side", 1, "tracknumber", song.optInt("track"), "priceCode", "",
                "bitrates", new JSONArray(bitrates(song)));
        JSONObject json = obj("itemID", song.optLong("id"), "hasPermission", true, "datainfo", info,
                "artists", artistList);
        if (album != null) {
            set(json, "album", obj("albumID", album.optLong("id"), "name", album.optString("name"),
                    "languagetype", album.optString("language"), "releasedate", album.optString("releaseDate"),
                    "imagePathMap", imagePathMap("album", album.optLong("id"), "240X240", "320X320", "600X600", "1000X1000")));
        }
        return json;
    }

    JSONObject artistRef(JSONObject artist) {
        return obj("artistID", artist.optLong("id"), "name", artist.optString("name"),
                "artistname", artist.optString("name"),
                "imagePathMap", imagePathMap("artist", artist.optLong("id"), "240X240", "600X600"));
    }

    /** A song as the search replies give it (SearchMusic). */
    JSONObject searchSong(JSONObject song) {
        JSONObject album = albums.get(song.optLong("albumId"));
        JSONArray ids = new JSONArray();
        JSONArray names = new JSONArray();
        for (JSONObject artist : artistsOf(song)) {
            ids.put(artist.optString("id"));
            names.put(artist.optString("name"));
        }
        JSONObject json = obj("ItemID", song.optString("id"), "Name", song.optString("name"),
                "Rating", 5, "Exclusivity", song.optInt("exclusivity"), "version", "", "priceCode", "",
                "Attribute", obj("label", album == null ? "" : album.optString("language"),
                        "Description", "", "Duration", song.optString("duration")),
                "ArtistID", ids, "ArtistName", names, "Bitrate", new JSONArray(bitrates(song)));
        if (album != null) {
            set(json, "AlbumID", album.optString("id"));
            set(json, "AlbumName", album.optString("name"));
        }
        return json;
    }

    // ---- helpers ----

    static JSONObject ok(JSONObject response) {
        return obj("error_code", 22000, "responseHeader", obj("status", 0), "response", response);
    }

    static JSONObject notFound(String info) {
        return obj("error_code", 22000, "responseHeader", obj("status", 101, "errorinfo", info));
    }

    /** A missing or wrong parameter: the service's 22005, which the SDK reads as -904. */
    static JSONObject badParam(String name) {
        return obj("error_code", 22005, "error_msg", "bad parameter " + name);
    }

    static <T> List<T> page(List<T> all, int offset, int length) {
        int from = Math.max(0, Math.min(offset, all.size()));
        int to = length <= 0 ? all.size() : Math.min(all.size(), from + length);
        return new ArrayList<>(all.subList(from, to));
    }

    static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            set(json, (String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    static JSONObject set(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static long toLong(String s) {
        try {
            return s == null ? -1 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Generated media: audio from a song id, placeholder pictures from a path, zips of JSON. */
    static final class Media {
        private static final Map<Long, byte[]> WAVS = new ConcurrentHashMap<>();

        /** Three seconds of a 16-bit mono 22,050 Hz tone whose pitch comes from the id (132,344 bytes). */
        static byte[] wav(long id) {
            return WAVS.computeIfAbsent(id, key -> {
                int rate = 22050;
                int samples = rate * 3;
                double freq = 220 + (key % 24) * 20;
                ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
                out.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
                le(out, 36 + samples * 2, 4);
                out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
                le(out, 16, 4);
                le(out, 1, 2);
                le(out, 1, 2);
                le(out, rate, 4);
                le(out, rate * 2, 4);
                le(out, 2, 2);
                le(out, 16, 2);
                out.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
                le(out, samples * 2, 4);
                for (int i = 0; i < samples; i++) {
                    le(out, (int) (Math.sin(2 * Math.PI * freq * i / rate) * 8000), 2);
                }
                return out.toByteArray();
            });
        }

        private static void le(ByteArrayOutputStream out, int value, int bytes) {
            for (int i = 0; i < bytes; i++) {
                out.write((value >> (8 * i)) & 0xff);
            }
        }

        /** A solid-colour PNG; the colour comes from the path, the size from a "WxH" part (else 64). */
        static byte[] png(String path) throws java.io.IOException {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)X(\\d+)").matcher(path);
            int w = 64;
            int h = 64;
            if (m.find()) {
                w = Math.min(1000, Integer.parseInt(m.group(1)));
                h = Math.min(1000, Integer.parseInt(m.group(2)));
            }
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            int rgb = path.hashCode() & 0xffffff;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            return out.toByteArray();
        }

        /** A zip holding one entry with the given text. */
        static byte[] zip(String entry, String text) throws java.io.IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out);
            zip.putNextEntry(new java.util.zip.ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        }
    }
}
