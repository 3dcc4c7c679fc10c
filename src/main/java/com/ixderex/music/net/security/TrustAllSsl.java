/*
 * Replaces the default SSL socket factory used by HttpsURLConnection with one whose trust manager
 * performs no certificate checks. Connections created after installTrustAll is called pick up this
 * factory.
 */
package com.ixderex.music.net.security;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllSsl {

	private static class TrustAllManager implements X509TrustManager {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// The check methods below never throw, so no client or server chain is rejected, and
			// no accepted issuers are listed.
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}
	}

	public static void installTrustAll() throws KeyManagementException, NoSuchAlgorithmException {
		TrustManager[] tm = new TrustManager[] { new TrustAllManager() };
		SSLContext sc = SSLContext.getInstance("SSL");

		sc.init(null, tm, new SecureRandom());
		// Changes a process-wide default, so it also reaches HttpsURLConnection objects opened
		// elsewhere after this call.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
}
