/*
 * Stand-in for the ad service the aliad package asks for creatives (fetch_creative). It is not
 * that service: it answers a JSONP reply with the creative stubs/data/aliad.json lists for the
 * slot in the bid request (none when the file has none), serves the creative's picture as a
 * solid-colour PNG and its audio as a generated tone (WAV), and keeps each impression and click
 * report it receives.
 */
package com.ixderex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class AliAdApi implements StubServer.Module {

    private static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<String>());

    private JSONArray creatives;

    /** Every impression and click report received, as "imp cid" or "click cid", oldest first. */
    public static List<String> reports() {
        synchronized (REPORTS) {
            return new ArrayList<>(REPORTS);
        }
    }

    @Override
    public void register(StubServer server) {
        server.route("/fetch_creative", this::fetch);
        server.route("/aliad/pic", request -> {
            JSONObject pic = creative(request).getJSONObject("picture");
            return new StubServer.Reply(200, "image/png", png(pic.getInt("width"), pic.getInt("height"),
                    Integer.parseInt(pic.getString("color"), 16)));
        });
        server.route("/aliad/audio", request -> {
            JSONObject audio = creative(request).getJSONObject("audio");
            return new StubServer.Reply(200, "audio/wav", wav(audio.getInt("seconds"), audio.getInt("hz")));
        });
        server.route("/aliad/imp", request -> report("imp", request));
        server.route("/aliad/clk", request -> report("click", request));
    }

    private StubServer.Reply fetch(StubServer.Request request) throws Exception {
        String cb = request.param("cb");
        JSONObject reply = new JSONObject();
        JSONObject ext;
        try {
            ext = new JSONObject(request.param("bidrequest")).getJSONObject("ext");
        } catch (Exception e) {
            reply.put("return_code", 1);
            return jsonp(cb, reply);
        }
        JSONArray infos = new JSONArray();
        for (int i = 0; i < creatives().length(); i++) {
            JSONObject c = creatives().getJSONObject(i);
            if (c.getLong("slot") != ext.optLong("adslot_id")) {
                continue;
            }
            String base = "http://" + request.host + "/aliad/";
            String query = "?cid=" + c.getInt("creative_id") + "&slot=" + c.getLong("slot");
            JSONObject define = new JSONObject();
            if (c.has("picture")) {
                define.put("imageUrl", base + "pic" + query);
            }
            if (c.has("audio")) {
                define.put("animationUrl", base + "audio" + query);
                define.put("time", c.getJSONObject("audio").getInt("seconds"));
            }
            JSONObject info = new JSONObject();
            info.put("creative_id", c.getInt("creative_id"));
            info.put("click_url", c.getString("target"));
            info.put("imp_url", base + "imp" + query);
            info.put("user_define_content", define.toString());
            info.put("thirdparty_ck_monitor_urls", new JSONArray().put(base + "clk" + query));
            infos.put(info);
        }
        reply.put("return_code", 0);
        reply.put("direct_creatives_info", infos);
        return jsonp(cb, reply);
    }

    private static StubServer.Reply jsonp(String cb, JSONObject reply) {
        String body = (cb == null ? "callback" : cb) + "(" + reply + ")";
        return new StubServer.Reply(200, "application/javascript; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private StubServer.Reply report(String kind, StubServer.Request request) throws Exception {
        JSONObject c = creative(request);
        REPORTS.add(kind + " " + c.getInt("creative_id"));
        int count = 0;
        for (String r : reports()) {
            count += r.equals(kind + " " + c.getInt("creative_id")) ? 1 : 0;
        }
        return StubServer.Reply.json(new JSONObject().put("creative_id", c.getInt("creative_id")).put(kind, count).toString());
    }

    private JSONObject creative(StubServer.Request request) throws Exception {
        int cid = request.intParam("cid", -1);
        for (int i = 0; i < creatives().length(); i++) {
            if (creatives().getJSONObject(i).getInt("creative_id") == cid) {
                return creatives().getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no creative " + cid);
    }

    private synchronized JSONArray creatives() throws IOException, org.json.JSONException {
        if (creatives == null) {
            try (InputStream in = getClass().getResourceAsStream("/aliad.json")) {
                creatives = new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8)).getJSONArray("creatives");
            }
        }
        return creatives;
    }

    /** A PNG of one colour: 8-bit RGB, no interlace. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** A sine tone as 16-bit mono PCM WAV at 8000 Hz. */
    static byte[] wav(int seconds, int hz) {
        int rate = 8000;
        int samples = rate * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return b.array();
    }
}
