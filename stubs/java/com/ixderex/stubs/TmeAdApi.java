/*
 * Stand-in for the ad service that com.ixderex.tmead talks to; it is not that service. It answers
 * the signed XML ad request with the ads of the asked type from stubs/data/tmead_ads.json, adding
 * report URLs (exposure, click, close, empty) that point back at itself, and accepts those URLs
 * when they are requested, keeping each hit. An ad type it has no ads for gets an empty body; a
 * body whose sign does not match gets code 1, an ad type listed as closed code 2; a report URL it
 * did not hand out gets 404.
 */
package com.ixderex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

public final class TmeAdApi implements StubServer.Module {

    static final String AD_PATH = "/vipmusic/fcgi-bin/fcg_ad_outer_sdk.fcg";
    static final String REPORT_PATH = "/tmead/report";

    /** Report URLs handed out, by "host ev id udid". */
    private static final Map<String, String> handedOut = new ConcurrentHashMap<>();
    private static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    /** Every accepted report hit, as the URL handed out, oldest first. */
    public static List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    @Override
    public void register(StubServer server) {
        server.route(AD_PATH, this::ads);
        server.route(REPORT_PATH, this::report);
    }

    private StubServer.Reply ads(StubServer.Request request) throws Exception {
        String body = new String(request.body, StandardCharsets.UTF_8);
        int at = body.lastIndexOf("<sign>");
        String content = at < 0 ? body : body.substring(0, at);
        String udid = element(content, "udid");
        if (at < 0 || !md5(content + udid).equals(element(body.substring(at), "sign"))) {
            return packed(new JSONObject().put("code", 1).put("msg", "sign does not match"));
        }
        String adType = element(content, "musicadtype");
        JSONObject data = load();
        if (data.getJSONArray("closed_types").toString().contains("\"" + adType + "\"")) {
            return packed(new JSONObject().put("code", 2).put("msg", "ad type " + adType + " is closed"));
        }
        JSONArray ads = data.getJSONArray("ads");
        JSONArray list = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = new JSONObject(ads.getJSONObject(i).toString());
            if (!String.valueOf(ad.optInt("ad_type", -1)).equals(adType)) {
                continue;
            }
            JSONArray own = data.getJSONArray("report_hosts");
            JSONArray third = data.getJSONArray("third_party_hosts");
            String id = ad.getString("id");
            if (ad.optBoolean("empty")) {
                ad.remove("empty");
                ad.put("null_url", urls(own, "null", id, udid));
            } else {
                ad.put("e_url", urls(own, "e", id, udid));
                ad.put("c_url", urls(own, "c", id, udid));
                ad.put("close_report_url", urls(own, "close", id, udid));
                ad.put("third_e_url", urls(third, "e", id, udid));
                ad.put("third_c_url", urls(third, "c", id, udid));
            }
            list.put(ad);
        }
        if (list.length() == 0) {
            return new StubServer.Reply(200, "application/octet-stream", new byte[0]);
        }
        return packed(new JSONObject().put("code", 0).put("msg", "ok")
                .put("data", new JSONObject().put("ad_list", list)));
    }

    private StubServer.Reply report(StubServer.Request request) {
        String url = handedOut.get(key(request.host, request.param("ev"), request.param("id"), request.param("udid")));
        if (url == null) {
            return StubServer.Reply.text(404, "report URL not handed out");
        }
        reports.add(url);
        return StubServer.Reply.text(200, "ok");
    }

    /** One report URL per host, joined with "|" as the ad fields carry them. */
    private static String urls(JSONArray hosts, String ev, String id, String udid) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hosts.length(); i++) {
            String host = hosts.getString(i);
            String url = "http://" + host + REPORT_PATH + "?ev=" + ev + "&id=" + URLEncoder.encode(id, "UTF-8")
                    + "&udid=" + URLEncoder.encode(udid, "UTF-8");
            handedOut.put(key(host, ev, id, udid), url);
            sb.append(i == 0 ? "" : "|").append(url);
        }
        return sb.toString();
    }

    private static String key(String host, String ev, String id, String udid) {
        return host + " " + ev + " " + id + " " + udid;
    }

    /** The reply body as the ad service sends it: five zero bytes, then the deflated JSON. */
    private static StubServer.Reply packed(JSONObject json) {
        Deflater deflater = new Deflater();
        deflater.setInput(json.toString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[5], 0, 5);
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return new StubServer.Reply(200, "application/octet-stream", out.toByteArray());
    }

    /** The text of the first <name>...</name> element, "" when absent. */
    private static String element(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">");
        return start < 0 || end < start ? "" : xml.substring(start + name.length() + 2, end);
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private JSONObject load() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/tmead_ads.json")) {
            return new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8));
        }
    }
}
