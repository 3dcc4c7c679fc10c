package com.ixderex.music.net;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class NetClient {

	/**
	 * Opens a GET on url and returns the reply body. The reply's content type must start with
	 * mimePrefix, e.g. "image" for "image/jpeg"; otherwise the connection is closed and
	 * MIMEException is thrown. A missing content type counts as a mismatch.
	 */
	public static InputStream getStreamFromUrl(Context context, String url, String mimePrefix)
			throws IOException, MIMEException {
		HttpURLConnection connection = NetRequest.openGetConnection(context, url);
		String contentType = connection.getContentType();
		if (null == contentType || !contentType.startsWith(mimePrefix)) {
			connection.disconnect();
			throw new MIMEException("content type " + contentType + " does not start with " + mimePrefix);
		}
		// getInputStream throws IOException for an error status.
		try {
			return connection.getInputStream();
		} catch (IOException e) {
			connection.disconnect();
			throw e;
		}
	}
}
