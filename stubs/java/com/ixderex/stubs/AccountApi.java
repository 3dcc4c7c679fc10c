/*
 * Stand-in for the sign-in service and for the music service's per-user parts (favourites, the
 * user's song lists, behaviour, likes, recommendation radios). It is not that service: sign-in
 * answers a user built from the request (always a free account: plan 1, no VIP end date), and
 * every per-user reply is computed from what earlier calls added or deleted, kept in memory, and
 * from the catalogue data. Paths: SSO/userLogingByPartnerUID, SSO/userLoginByLXTicket,
 * SSO/logout, and /stub/signin, a plain sign-in page that hands a one-time ticket to a redirect
 * URL (for WebviewDialog and the ticket login).
 */
package com.ixderex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class AccountApi implements StubServer.Module {

    /** One signed-in account. */
    static final class Account {
        final String name;
        final String memberId;
        final String libraryId;

        Account(String name) {
            this.name = name;
            String hash = md5("member:" + name);
            this.memberId = hash.substring(0, 16).toUpperCase();
            this.libraryId = String.valueOf(Long.parseLong(hash.substring(16, 23), 16));
        }
    }

    private static final String SSO = "/ContentServiceWS/SSO/";

    /** The catalogue stand-in this one checks ids and tokens with. */
    CatalogueApi catalogue;
    UserDataApi userData;
    /** Members signed in now, by member id. */
    final Map<String, Account> sessions = new ConcurrentHashMap<>();
    /** Tickets handed out by the sign-in page and not used yet: ticket to account name. */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private final AtomicLong ticketSeq = new AtomicLong();

    @Override
    public void register(StubServer server) {
        for (StubServer.Module m : Modules.ALL) {
            if (m instanceof CatalogueApi) {
                catalogue = (CatalogueApi) m;
            }
        }
        server.route(SSO + "userLogingByPartnerUID", r -> {
            String puid = r.param("PUID");
            if (empty(puid) || empty(r.param("DeviceCode"))) {
                return error(22005, "PUID and DeviceCode are required");
            }
            // PKey is MD5(access token + PUID + DeviceCode); the token is the request's own header
            String token = r.header("oauth_token");
            if (empty(token) || !md5(token + puid + r.param("DeviceCode")).equals(r.param("PKey"))) {
                return error(104, "PKey does not match");
            }
            return signIn(puid);
        });
        server.route(SSO + "userLoginByLXTicket", r -> {
            String ticket = r.param("lpsust");
            String name = empty(ticket) || empty(r.param("devicecode")) ? null : tickets.remove(ticket);
            return name == null ? error(110, "ticket is not valid") : signIn(name);
        });
        server.route(SSO + "logout", r -> {
            Account gone = r.param("memberid") == null ? null : sessions.remove(r.param("memberid"));
            return gone == null ? error(22005, "memberid is not signed in") : ok(new JSONObject());
        });
        server.route("/stub/signin", r -> {
            String account = r.param("account");
            String redirect = r.param("redirect");
            if (empty(account) || empty(redirect)) {
                return StubServer.Reply.text(400, "account and redirect are required");
            }
            String ticket = md5(account + ":" + ticketSeq.incrementAndGet() + ":" + System.nanoTime());
            tickets.put(ticket, account);
            String link = redirect + (redirect.contains("?") ? "&" : "?") + "lpsust=" + ticket;
            String page = "<html><head><title>Sign in</title></head><body><p>Sign in as " + account
                    + "</p><a id=\"continue\" href=\"" + link + "\">Continue</a></body></html>";
            return new StubServer.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        (userData = new UserDataApi(this)).register(server);
        new RecommendApi(this).register(server);
    }

    private StubServer.Reply signIn(String name) throws Exception {
        Account account = new Account(name);
        sessions.put(account.memberId, account);
        JSONObject member = new JSONObject().put("memberID", account.memberId)
                .put("nickname", name).put("libraryID", account.libraryId);
        // a free plan: id 1, no end date, no monthly downloads
        JSONObject plan = new JSONObject().put("subscriptionplanID", 1).put("expiryDate", "")
                .put("condition", new JSONObject().put("PlanProfile", new JSONObject()
                        .put("Downloading", new JSONObject().put("MonthlyDLLimitCount", "0"))));
        return ok(new JSONObject().put("member", member).put("subscriptionPlans", new JSONArray().put(plan)));
    }

    /** The signed-in account a request names by memberid, or null. */
    Account member(StubServer.Request r) {
        String id = r.param("memberid");
        return id == null ? null : sessions.get(id);
    }

    /** Whether the catalogue has an object of this favourite/behaviour type ("station": a playlist or channel). */
    boolean exists(String type, String id) {
        long key = CatalogueApi.toLong(id);
        switch (String.valueOf(type)) {
            case "music":
                return catalogue.songs.containsKey(key);
            case "album":
                return catalogue.albums.containsKey(key);
            case "artist":
                return catalogue.artists.containsKey(key);
            case "station":
                JSONArray lists = catalogue.data.optJSONArray("categories");
                for (int i = 0; lists != null && i < lists.length(); i++) {
                    JSONObject c = lists.optJSONObject(i);
                    if (c.optLong("id") == key && c.has("songs")
                            && "songlist station channel".contains(c.optString("type", "-"))) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /** The signed-in account that owns a library id, or null. */
    Account library(String libraryId) {
        for (Account a : sessions.values()) {
            if (a.libraryId.equals(libraryId)) {
                return a;
            }
        }
        return null;
    }

    static StubServer.Reply ok(JSONObject docs) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("error_code", 22000)
                .put("responseHeader", new JSONObject().put("status", 0))
                .put("response", new JSONObject().put("docs", docs)).toString());
    }

    static StubServer.Reply error(int code, String message) throws Exception {
        return StubServer.Reply.json(new JSONObject().put("error_code", code).put("error_msg", message).toString());
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
