/*
 * Gets a client-credentials or refreshed token from the server, keeps it in the token store and
 * reads it back for callers. The authorize and refreshToken methods submit a Job to the request
 * pool. Its run calls requestClientCredentialsToken or requestClientRefreshToken, which build
 * signed parameters, send them through NetRequest, parse the JSON reply with parseToken and store
 * the result with saveToken. onPostRun then hands the resulting code to the listener. The store is
 * the shared state: each getToken re-reads it, and getTokenRemainingSeconds turns the saved time
 * and lifetime into remaining seconds.
 */
package com.ixderex.music.oauth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Keep;

import com.ixderex.android.common.util.DeviceId;
import com.ixderex.music.SDKEngine;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.net.NetRequest;
import com.ixderex.music.onlinedata.ApiUrls;
import com.ixderex.music.oauth.database.TokenDatabaseHelper;
import com.ixderex.music.oauth.database.table.TokenUris;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.TextUtil;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthHelper {
	private static final String TAG = OAuthHelper.class.getSimpleName();

	@Keep
	public static String REDIRECT_URI = "bdconnect://success";

	/** 存取Access Token的authority */
	@Keep
	public static final String PUBLIC_AUTHORITY = "ting_public_client_credentials_token";

	/**
	 * Opens the token store, so the token kept from an earlier run is read before the first request.
	 */
	public static void init() {
		TokenDatabaseHelper.getInstance(SDKEngine.getInstance().getContext());
	}

	/**
	 * 返回授权的剩余秒数（预留1200秒），无效时返回-1
	 */
	public static long getTokenRemainingSeconds() {
		// loadToken never returns null, so a missing token is detected by its empty access token
		// rather than by a null check.
		OAuthToken token = getToken();
		if (TextUtil.isEmpty(token.getAccessToken())) {
			return -1;
		}

		long addedTime = token.getSaveTime();
		long expiresTime = token.getExpiresTime();
		long currentTime = System.currentTimeMillis() / 1000;
		LogUtil.w("saveTime=" + addedTime
				+ ",  expireTime=" + expiresTime + ", currentTime="
				+ currentTime);
		// -1 is the OAuthToken default, so this catches a token whose time fields were never
		// filled in.
		if (addedTime == -1 || expiresTime == -1) {
			return -1;
		}

		// A save time in the future means the device clock moved back, and the lifetime cannot be
		// trusted.
		if (currentTime < addedTime) {
			// 时间异常
			return -1;
		}

		// The lifetime counts from the save time, less a 1200-second margin. For example, saved at
		// 1000 with expires_in 7200 and now 2000, the result is 1000 + 6000 - 2000 = 5000. It
		// becomes zero or negative once less than 1200 seconds of real lifetime remain.
		return addedTime + (expiresTime - 1200) - currentTime;
	}

	public static void requestClientCredentialsToken(final Context context,
			final String app_id, final String app_secret,
			final String bdussValue) throws OAuthException {
		LogUtil.d("OAuthHelper", "requestClientCredentialsToken appkey : "
				+ app_id);
		String result;
		try {
			result = fetchClientCredentialsJson(context, app_id,
					app_secret, bdussValue);
		} catch (IOException e1) {
			// Any IOException from the request, not only a certificate failure, is reported with
			// this code and the IO message.
			throw new OAuthException(OAuthException.ERROR_CERTIFICATE_ERROR,
					e1.getMessage());
		}

		// This also covers the null that fetchClientCredentialsJson returns when the app id or
		// secret is empty.
		if (TextUtil.isEmpty(result)) {
			LogUtil.d("OAuthHelper", "getClientCredentialsToken json is empty.");
			throw new OAuthException(OAuthException.ERROR_INVALID_RESQ,
					"invalid_request");
		}
		// An error status in the reply makes parseToken throw its own OAuthException, which
		// propagates unchanged; null means the JSON could not be parsed.
		OAuthToken token = parseToken(result);
		if (token == null) {
			throw new OAuthException(OAuthException.ERROR_INVALID_RESQ,
					"invalid_request");
		}
		// saveToken does not write the client id or secret, so a token later read by getToken has
		// both null.
		token.setClientId(app_id);
		token.setClientSecret(app_secret);

		saveToken(token);
	}

	@Keep
	public static OAuthToken getToken() {
		// There is no caching: every call runs a fresh query on the token store.
		return loadToken();
	}

	/**
	 * 异步请求的code具体类型查看{@link OAuthException}
	 */
	public static void authorize(final Context context, final String app_key,
			final String app_secret, final String session_key,
			final OAuthInterface.onAuthorizeFinishListener listener) {
		DataRequestThreadPool.submit(new Job() {
			// Written in run and read in onPostRun. It stays SUCCESS unless an OAuthException is
			// caught; other exceptions are not caught here.
			private int errorCode = OAuthException.SUCCESS;

			@Override
			public void run() {
				try {
					requestClientCredentialsToken(context, app_key,
							app_secret, session_key);
				} catch (OAuthException e) {
					errorCode = e.getErrorCode();
				}
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onAuthorizeFinish(errorCode);
				}
			}
		});
	}

	public static void refreshToken(final Context context,
			final String app_key, final String app_secret,
			final OAuthInterface.onRefreshTokenFinishListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int errorCode = OAuthException.SUCCESS;

			@Override
			protected void run() {
				try {
					requestClientRefreshToken(context, app_key,
							app_secret);
				} catch (OAuthException e) {
					errorCode = e.getErrorCode();
				}
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onRefreshTokenFinish(errorCode);
				}
			}
		});
	}

	public static void requestClientRefreshToken(final Context context,
			final String app_id, final String app_secret) throws OAuthException {
		LogUtil.d("OAuthHelper", "requestClientRefreshToken appkey : " + app_id);
		String result;
		try {
			// OAuthExceptions thrown inside this try are not caught by the IOException handler, so
			// they reach the caller as thrown.
			result = fetchRefreshTokenJson(context, app_id, app_secret);

			if (TextUtil.isEmpty(result)) {
				LogUtil.d("OAuthHelper",
						"getRefreshTokenResult json is empty.");
				throw new OAuthException(OAuthException.ERROR_INVALID_RESQ,
						"invalid_request");
			} else {
				OAuthToken token = parseToken(result);
				if (token == null) {
					throw new OAuthException(OAuthException.ERROR_INVALID_RESQ,
							"invalid_request");
				}

				token.setClientId(app_id);
				token.setClientSecret(app_secret);

				saveToken(token);
			}
		} catch (IOException e1) {
			throw new OAuthException(OAuthException.ERROR_CERTIFICATE_ERROR,
					e1.getMessage());
		}
	}

	private static String fetchClientCredentialsJson(Context context,
			String app_id, String app_secret, String bdussValue)
			throws IOException {
		// Returning null, rather than throwing, lets the caller report empty credentials as
		// ERROR_INVALID_RESQ.
		if (TextUtil.isEmpty(app_id) || TextUtil.isEmpty(app_secret)) {
			return null;
		}
		HashMap<String, String> params = SignatureHelper.buildAuthParams(
				context, app_id, app_secret);

		return NetRequest.executeRequest(context, ApiUrls.getInstance().accessTokenUrl, params);

	}

	private static String fetchRefreshTokenJson(Context context,
			String app_id, String app_secret) throws IOException {
		if (TextUtil.isEmpty(app_id) || TextUtil.isEmpty(app_secret)) {
			return null;
		}
		// The refresh relies on the stored token; getToken is called twice, so the store is
		// queried twice.
		String refreshToken = getToken().getRefreshToken();
		String tokenSecret = getToken().getTokenSecret();
		// A token parsed from the flat reply form has no token secret, so a refresh is not sent
		// and the caller reports ERROR_INVALID_RESQ.
		if (TextUtil.isEmpty(refreshToken)
				|| TextUtil.isEmpty(tokenSecret)) {
			return null;
		}

		String signCode = SignatureHelper.computeTokenSignature(app_id,
				refreshToken, tokenSecret, app_secret);// 签名串

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("oauth_consumer_key", app_id);
		params.put("oauth_consumer_sig", signCode);
		params.put("refresh_token", refreshToken);
		params.put("token_secret", tokenSecret);

		return NetRequest.executeRequest(context, ApiUrls.getInstance().refreshAccessTokenUrl, params);
	}

	/**
	 * Times are saved in seconds, not milliseconds, to match the currentTime unit in
	 * getTokenRemainingSeconds. The save time comes from this call, not from the reply.
	 */
	private static void saveToken(OAuthToken token) {
		if (token == null)
			return;
		LogUtil.i(TAG, "saveToken");
		ContentValues values = new ContentValues();
		values.put("access_token", token.getAccessToken());
		values.put("refresh_token", token.getRefreshToken());
		values.put("token_secret", token.getTokenSecret());
		values.put("expires_in", token.getExpiresTime());
		values.put("added_time", (System.currentTimeMillis() / 1000));

		TokenDatabaseHelper.getInstance(SDKEngine.getInstance().getContext())
				.insert(TokenUris.getContentUri(), values);
	}

	/**
	 * Returns a token with null strings and -1 times when the store is empty.
	 * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, and the
	 * finally block still closes the cursor.
	 */
	private static OAuthToken loadToken() {
		OAuthToken token = new OAuthToken();

		Cursor cursor = null;
		try {
			cursor = TokenDatabaseHelper.getInstance(
					SDKEngine.getInstance().getContext()).query(TokenUris.getContentUri(),
					null, null, null, null);
			if (null != cursor && cursor.getCount() > 0) {
				// Only the first row is read, whatever else the query returns.
				cursor.moveToFirst();

				token.setAccessToken(cursor.getString(cursor
						.getColumnIndexOrThrow("access_token")));
				token.setRefreshToken(cursor.getString(cursor
						.getColumnIndexOrThrow("refresh_token")));
				token.setTokenSecret(cursor.getString(cursor
						.getColumnIndexOrThrow("token_secret")));
				token.setExpiresTime(cursor.getLong(cursor
						.getColumnIndexOrThrow("expires_in")));
				token.setSaveTime(cursor.getLong(cursor
						.getColumnIndexOrThrow("added_time")));
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return token;
	}

	public static void clearToken() {
		LogUtil.i(TAG, "clearToken");
		// The null selection deletes every row, so getTokenRemainingSeconds returns -1 until a new
		// token is saved.
		TokenDatabaseHelper.getInstance(SDKEngine.getInstance().getContext())
				.delete(TokenUris.getContentUri(), null, null);
	}

	/**
	 * Accepts two reply forms: a wrapped one with a responseHeader status and the fields under
	 * response.docs, and a flat one with the fields at the top level.
	 */
	private static OAuthToken parseToken(String response) throws OAuthException {
		if (TextUtil.isEmpty(response)) {
			return null;
		} else {
			OAuthToken token = new OAuthToken();

			try {
				JSONObject object = new JSONObject(response);
				if (object.has("responseHeader")) {
					JSONObject jsonObject = object
							.optJSONObject("responseHeader");
					String errorCode = jsonObject.optString("status");
					// Any status other than "00", including a missing one (optString gives ""),
					// throws. The status goes in as the error name, so a status that is not one of
					// the names in OAuthException maps to ERROR_UNKNOWN.
					if (!"00".equals(errorCode)) {
						String error = jsonObject.optString("errorinfo");
						throw new OAuthException(errorCode, error);
					}
				}

				if (object.has("response")) {
					JSONObject jsonObject = object.optJSONObject("response");
					// Without docs, the token is still returned, with null strings and expiry -1.
					if (jsonObject.has("docs")) {
						JSONObject docsObject = jsonObject.optJSONObject("docs");
						// optLong and optString give 0 and "" for missing keys, so a reply without
						// expires_in yields a token that getTokenRemainingSeconds counts as
						// already expired.
						token.setExpiresTime(docsObject.optLong("expires_in"));
						token.setAccessToken(docsObject.optString("access_token"));
						token.setRefreshToken(docsObject.optString("refresh_token"));
						token.setTokenSecret(docsObject.optString("token_secret"));
					}
				} else {
					// The flat form sets no token secret.
					token.setExpiresTime(object.optLong("expires_in"));
					token.setAccessToken(object.optString("access_token"));
					token.setRefreshToken(object.optString("refresh_token"));
				}

				return token;
			} catch (JSONException jsonE) {
				jsonE.printStackTrace();
				return null;
			} catch (NumberFormatException numberFormat) {
				numberFormat.printStackTrace();
				return null;
			}
		}
	}

	private static class SignatureHelper {
		private static HashMap<String, String> buildAuthParams(Context context,
				String app_id, String app_secret) {
			// The device IMEI goes both into the signature and, as clientsecret, into the request
			// itself.
			String imei = DeviceId.getIMEI(context);
			String signCode = computeSignature(app_id, imei, app_secret);// 签名串

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("oauth_consumer_key", app_id);
			params.put("oauth_consumer_sig", signCode);
			params.put("clientid", "AndroidClient");
			params.put("clientsecret", imei);

			return params;
		}

		/**
		 * 生成客户端授权签名串
		 */
		private static String computeSignature(String app_id,
				String device_id, String app_secret) {
			// With an empty splitter the parts are joined directly: ids "a", IMEI "d" and secret
			// "s" hash "aAndroidClientds". The MD5Util result is then upper-cased.
			final String splitter = "";
			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append(app_id);
			keyBuilder.append(splitter).append("AndroidClient");
			keyBuilder.append(splitter).append(device_id);
			keyBuilder.append(splitter).append(app_secret);

			String signCode = MD5Util.encode(keyBuilder.toString());
			return signCode.toUpperCase();
		}

		/**
		 * 生成refreshToken签名串
		 */
		private static String computeTokenSignature(String app_id,
				String refreshToken, String tokenSecret, String app_secret) {

			// The four values are joined with no separator in this fixed order before hashing, so
			// reordering them changes the signature.
			final String splitter = "";
			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append(app_id);
			keyBuilder.append(splitter).append(refreshToken);
			keyBuilder.append(splitter).append(tokenSecret);
			keyBuilder.append(splitter).append(app_secret);
			String signCode = MD5Util.encode(keyBuilder.toString());
			return signCode.toUpperCase();
		}
	}
}
