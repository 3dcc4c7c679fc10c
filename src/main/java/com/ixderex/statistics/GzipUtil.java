/*
 * Offers gzip compression of a byte array or stream and a lowercase hex encoder for byte arrays;
 * gzip feeds gzipStream through in-memory streams.
 */
package com.ixderex.statistics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
	public static byte[] gzip(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		gzipStream(bais, baos);
		byte[] gzipByte = baos.toByteArray();
		baos.flush();
		baos.close();
		bais.close();
		return gzipByte;
	}

	public static void gzipStream(InputStream inStream, OutputStream outStream)
			throws IOException {
		// Copies in 10240-byte chunks. finish writes the gzip trailer, and close also closes
		// outStream.
		GZIPOutputStream gzipOs = new GZIPOutputStream(outStream);
		byte[] desBuf = new byte[10240];
		int len = -1;

		while ((len = inStream.read(desBuf, 0, desBuf.length)) != -1) {
			gzipOs.write(desBuf, 0, len);
		}

		gzipOs.finish();
		gzipOs.close();
	}

	public static String toHexString(byte[] data) {
		StringBuilder builder = new StringBuilder("");
		// Null or empty input yields null rather than an empty string, so callers must check.
		if ((data == null) || (data.length <= 0)) {
			return null;
		}
		for (int i = 0;; i++) {
			if (i >= data.length)
				return builder.toString();
			// Masking with 0xFF removes sign extension, so byte -1 gives "ff". Single digits get a
			// leading 0, so 10 becomes "0a".
			String str = Integer.toHexString(0xFF & data[i]);
			if (str.length() < 2)
				builder.append(0);
			builder.append(str);
		}
	}
}
