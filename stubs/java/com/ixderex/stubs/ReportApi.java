/*
 * Stand-in for the statistics report server (reportSongs), which can't be had here; it is not that
 * server. It decodes each upload as the SDK encodes it: the form field reportData holds the hex
 * of a gzipped XML pack, <root> with the pack's header (v, sub_ct, ...) and one <item cmd=".."
 * .../> per record. It keeps every record it received, with the pack's v, and prints a line per
 * record. string2, which the record builders Base64-encode, is kept decoded. A body that does
 * not decode is answered with code -1, any other with code 0.
 */
package com.ixderex.stubs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public final class ReportApi implements StubServer.Module {

    private static final List<Map<String, String>> RECORDS = new ArrayList<>();

    /** Every record received so far, oldest first: the item's attributes plus the pack's "v". */
    public static List<Map<String, String>> records() {
        synchronized (RECORDS) {
            return new ArrayList<>(RECORDS);
        }
    }

    @Override
    public void register(StubServer server) {
        server.route("/tango-station/report/reportSongs", request -> {
            List<Map<String, String>> received;
            try {
                received = decode(request.param("reportData"));
            } catch (Exception e) {
                return StubServer.Reply.json("{\"code\":-1,\"msg\":\"bad reportData: "
                        + String.valueOf(e).replace("\"", "'") + "\"}");
            }
            synchronized (RECORDS) {
                RECORDS.addAll(received);
            }
            for (Map<String, String> record : received) {
                System.out.println("[report] " + request.host + " " + record);
            }
            return StubServer.Reply.json("{\"code\":0,\"received\":" + received.size() + "}");
        });
    }

    static List<Map<String, String>> decode(String hex) throws Exception {
        byte[] gzipped = new byte[hex.length() / 2];
        for (int i = 0; i < gzipped.length; i++) {
            gzipped[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        String xml = new String(StubServer.readAll(new GZIPInputStream(new ByteArrayInputStream(gzipped))),
                StandardCharsets.UTF_8);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        String v = doc.getElementsByTagName("v").item(0).getTextContent();
        NodeList items = doc.getElementsByTagName("item");
        List<Map<String, String>> out = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            NamedNodeMap attrs = ((Element) items.item(i)).getAttributes();
            Map<String, String> record = new LinkedHashMap<>();
            record.put("v", v);
            for (int a = 0; a < attrs.getLength(); a++) {
                record.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
            }
            String s2 = record.get("string2");
            if (s2 != null && !s2.isEmpty()) {
                record.put("string2", new String(Base64.getDecoder().decode(s2), StandardCharsets.UTF_8));
            }
            out.add(record);
        }
        return out;
    }
}
