package com.ixderex.utils;

import com.ixderex.music.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * Reads a reply body as text.
 */
public class EntityUtil {

    /**
     * The body as text, un-gzipped when the reply says it is gzip. A 400 reply's body is read from
     * the error stream.
     */
    public static String toString(HttpURLConnection conn) throws IOException {
        InputStream in = openBody(conn);
        if (null == in) {
            return null;
        }
        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
            try {
                in = new GZIPInputStream(in);
            } catch (IOException e) {
                in.close();
                throw e;
            }
        }
        return readText(in);
    }

    /**
     * The body is a zip archive: the text of its first entry.
     */
    public static String zipToString(HttpURLConnection conn) throws IOException {
        InputStream in = openBody(conn);
        if (null == in) {
            return null;
        }
        ZipInputStream zip = new ZipInputStream(in);
        if (null == zip.getNextEntry()) {
            zip.close();
            return null;
        }
        return readText(zip);
    }

    private static InputStream openBody(HttpURLConnection conn) throws IOException {
        return conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream()
                : conn.getInputStream();
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(Config.ENCODING);
        } finally {
            in.close();
        }
    }
}
