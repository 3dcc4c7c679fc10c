package com.ixderex.utils;

import android.content.Context;
import android.content.Intent;

import com.ixderex.music.manager.ImageManager;

/**
 * Reports an OutOfMemoryError to the app by sending ImageManager.ACTION_OOM_OCCURRED, on which
 * ImageManager trims its memory cache. Nothing is sent before setContext has been called.
 */
public class OutOfMemoryHandler {

	private static final String TAG = "OutOfMemoryHandler";

	private static Context sContext;

	public static void setContext(Context context) {
		if (null != context) {
			sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	/**
	 * Called where an OutOfMemoryError was caught. The broadcast is kept inside the app's own
	 * package.
	 */
	public static void handle() {
		if (null == sContext) {
			return;
		}
		LogUtil.w(TAG, "OutOfMemoryError, send " + ImageManager.ACTION_OOM_OCCURRED);
		Intent intent = new Intent(ImageManager.ACTION_OOM_OCCURRED);
		intent.setPackage(sContext.getPackageName());
		sContext.sendBroadcast(intent);
	}
}
