/*
 * Holds a token's strings and times as OAuthHelper fills them from a server reply or from the
 * token store. A -1 in either time field means unset, and getTokenRemainingSeconds then reports no
 * valid token. Apart from setSaveTime, the setters are protected, so code outside the package
 * cannot change a token directly.
 */
package com.ixderex.music.oauth;

import android.support.annotation.Keep;

@Keep
public class OAuthToken {
	/**
	 * A lifetime in seconds, counted from mSaveTime rather than an absolute time.
	 */
	private long mExpiresTime = -1;
	private String mTokenSecret;
	private String mAccessToken;
	private String mRefreshToken;
	/**
	 * Seconds since the epoch, taken from the store's added_time when the token is loaded.
	 */
	private long mSaveTime = (long) -1;

	public long getSaveTime() {
		return mSaveTime;
	}

	public void setSaveTime(long time) {
		mSaveTime = time;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}

	protected void setTokenSecret(String secret) {
		mTokenSecret = secret;
	}

	/**
	 * Set after a fetch but not written to the store, so these are null on any token read back
	 * through getToken.
	 */
	private String mClientId;
	private String mClientSecret;

	public String getClientId() {
		return mClientId;
	}

	protected void setClientId(String id) {
		mClientId = id;
	}

	public String getClientSecret() {
		return mClientSecret;
	}

	protected void setClientSecret(String secret) {
		mClientSecret = secret;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	protected void setExpiresTime(long ExpiresTime) {
		mExpiresTime = ExpiresTime;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	protected void setRefreshToken(String refreshToken) {
		mRefreshToken = refreshToken;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	protected void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	private String mSessionSecret;

	public String getSessionSecret() {
		return mSessionSecret;
	}

	protected void setSessionSecret(String secret) {
		mSessionSecret = secret;
	}

	private String mSessionKey;

	public String getSessionKey() {
		return mSessionKey;
	}

	protected void setSessionKey(String key) {
		mSessionKey = key;
	}

	private String mScope;

	public String getScope() {
		return mScope;
	}

	protected void setScope(String scope) {
		mScope = scope;
	}

	@Override
	public String toString() {
		return "expired_Time: " + mExpiresTime + "\ntoken_secret: "
				+ mTokenSecret + "\naccess_token: " + mAccessToken
				+ "\nrefresh_token: " + mRefreshToken + "\nsession_secret: "
				+ mSessionSecret + "\nsession_key: " + mSessionKey
				+ "\nscope: " + mScope;
	}
}
