/*
 * Singleton front end to OAuthHelper that supplies the SDKEngine app key and secret key and a
 * stored Context. Authorization runs asynchronously through a listener or synchronously as a
 * status code. validateOAuth keeps a usable token: if the remaining seconds are not positive, it
 * clears the store and authorizes synchronously.
 */
package com.ixderex.music.oauth;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.SDKEngine;
import com.ixderex.utils.LogUtil;

/**
 * 说明： 此类封装客户端授权、刷新令牌等相关操作！
 */
@Keep
public class OAuthManager {

	private static volatile OAuthManager instance;
	private Context context;

	private OAuthManager(Context context) {
		this.context = context;
	}

	/**
	 * Double-checked locking on a volatile field. Only the first caller's context is kept;
	 * contexts passed later are ignored.
	 */
	public static OAuthManager getInstance(Context context) {
		if (instance != null)
			return instance;

		synchronized (OAuthManager.class) {
			if (instance == null)
				instance = new OAuthManager(context);
		}
		return instance;
	}

	public void authorize(final OAuthInterface.onAuthorizeFinishListener listener) {
		OAuthHelper.authorize(context, SDKEngine.getInstance().getAppkey(),
				SDKEngine.getInstance().getSecretKey(), null, listener);
	}

	/**
	 * Runs the network request on the calling thread and returns OAuthException.SUCCESS or the
	 * caught error code.
	 */
	public int authorizeSync() {
		int status = OAuthException.SUCCESS;
		try {
			OAuthHelper.requestClientCredentialsToken(context, SDKEngine
					.getInstance().getAppkey(), SDKEngine.getInstance()
					.getSecretKey(), null);
		} catch (OAuthException e) {
			status = e.getErrorCode();
		}
		return status;
	}

	/**
	 * 
	 * 返回授权的剩余秒数
	 */
	public long validate() {
		return OAuthHelper.getTokenRemainingSeconds();
	}

	/**
	 * 说明： 刷新客户端授权的AccessToken
	 */
	public void refreshToken(
			final OAuthInterface.onRefreshTokenFinishListener listener) {

		OAuthHelper.refreshToken(context, SDKEngine.getInstance().getAppkey(),
				SDKEngine.getInstance().getSecretKey(), listener);

	}

	/**
	 * Synchronized on the single instance, so concurrent callers cannot clear and re-authorize at
	 * the same time. A positive validate() means more than the 1200-second margin remains.
	 */
	public synchronized boolean validateOAuth(Context context) {
		LogUtil.d("validateOAuth");
		if (validate()>0) {
			LogUtil.d("已授权");
			return true;
		}
		OAuthHelper.clearToken();
		final int oauthStatus = authorizeSync();
		LogUtil.d("Authorize status=" + oauthStatus);
		if (OAuthException.SUCCESS == oauthStatus) {
			OAuthHelper.getToken().getAccessToken();
			LogUtil.d("授权成功");
			return true;
		} else {
			LogUtil.e("授权失败，请重试!");
			return false;
		}
	}
}
