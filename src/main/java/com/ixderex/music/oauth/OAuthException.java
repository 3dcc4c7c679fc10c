/*
 * Carries an OAuth failure as an integer code plus a message, and sometimes the server's error
 * name. The string constructor maps a protocol error name to a code, and the int constructor
 * stores a code directly. Callers in this package pass either form and read the code back with
 * getErrorCode.
 */
package com.ixderex.music.oauth;

import android.support.annotation.Keep;

@Keep
public class OAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final int SUCCESS = 0;
	// 请求参数错误
	public static final int ERROR_INVALID_RESQ = 1;
	public static final int ERROR_INVALID_CLIENT = 2;
	public static final int ERROR_INVALID_GRANT = 3;
	public static final int ERROR_UNAUTH_CLIENT = 4;
	public static final int ERROR_UNSUPPORTED_GRANT = 5;
	public static final int ERROR_INVALID_SCOPE = 6;
	public static final int ERROR_EXPIRED_TOKEN = 7;
	public static final int ERROR_REDIRECT_URI_MISMATCH = 8;
	public static final int ERROR_UNSUPPORTED_RESPONSE = 9;
	// 用户拒绝访问
	public static final int ERROR_ACCESS_DENIED = 16;
	// 网络请求失败
	public static final int ERROR_CERTIFICATE_ERROR = 17;
	/**
	 * Used for any error name that getErrorCode(String) does not recognise.
	 */
	public static final int ERROR_UNKNOWN = 255;

	private String mErrorName;
	private int mErrorCode;

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorName() {
		return mErrorName;
	}

	public OAuthException(String error, String description) {
		super(description);

		mErrorName = error;
		// The name is stored before it is mapped, so getErrorName returns the raw server string,
		// for example "invalid_grant" with code 3.
		mErrorCode = getErrorCode(mErrorName);
	}

	/**
	 * Leaves mErrorName null, so getErrorName returns null for exceptions built from a code.
	 */
	public OAuthException(int errorCode, String description) {
		super(description);

		mErrorCode = errorCode;
	}

	/**
	 * Matching is exact and case-sensitive: "Invalid_Grant" falls through to ERROR_UNKNOWN. A null
	 * error throws NullPointerException at the first equals call.
	 */
	private static int getErrorCode(String error) {
		if (error.equals("invalid_request"))
			return ERROR_INVALID_RESQ;
		if (error.equals("invalid_client"))
			return ERROR_INVALID_CLIENT;
		if (error.equals("invalid_grant"))
			return ERROR_INVALID_GRANT;
		if (error.equals("unauthorized_client"))
			return ERROR_UNAUTH_CLIENT;
		if (error.equals("unsupported_grant_type"))
			return ERROR_UNSUPPORTED_GRANT;
		if (error.equals("invalid_scope"))
			return ERROR_INVALID_SCOPE;
		if (error.equals("expired_token"))
			return ERROR_EXPIRED_TOKEN;
		if (error.equals("redirect_uri_mismatch"))
			return ERROR_REDIRECT_URI_MISMATCH;
		if (error.equals("unsupported_response_type"))
			return ERROR_UNSUPPORTED_RESPONSE;
		if (error.equals("access_denied"))
			return ERROR_ACCESS_DENIED;
		if (error.equals("certificate_erorr"))
			return ERROR_CERTIFICATE_ERROR;
		return ERROR_UNKNOWN;
	}
}
