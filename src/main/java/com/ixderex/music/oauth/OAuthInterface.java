package com.ixderex.music.oauth;

/**
 * Listeners of the asynchronous authorization calls; the code is an {@link OAuthException} code.
 */
public interface OAuthInterface {

	interface onAuthorizeFinishListener {
		void onAuthorizeFinish(int status);
	}

	interface onRefreshTokenFinishListener {
		void onRefreshTokenFinish(int status);
	}
}
