/*
 * Wraps a bitmap in a drawable that keeps a count of users and recycles the bitmap once nothing
 * holds it. Recycling needs the in-use and cache counts both at or below zero, recycling enabled,
 * and a bitmap that is present and not yet recycled.
 */
package com.ixderex.music.image.component;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

public class CountingBitmapDrawable extends BitmapDrawable {
	// 是否允许回收
	private boolean recycleEnabled;
	// 使用中的引用数
	private int inUseCount = 0;
	// 缓存中的引用数
	private int cacheCount = 0;

	public CountingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	/**
	 * True adds one user and false removes one. The count changes under the lock, and the recycle
	 * check then takes the lock again on its own.
	 */
	public void setInUse(final boolean inUse) {
		synchronized (this) {
			if (inUse) {
				inUseCount++;
			} else {
				inUseCount--;
			}
		}
		recycleIfUnused();
	}

	private synchronized void recycleIfUnused() {
		if ((inUseCount <= 0) && (cacheCount <= 0) && recycleEnabled
				&& isBitmapValid()) {
			Log.d("CountingBitmapDrawable",
					"No longer being used or cached so recycling. "
							+ this.toString());
			getBitmap().recycle();
		}
	}

	private synchronized boolean isBitmapValid() {
		final Bitmap bitmap = getBitmap();
		return (bitmap != null && !bitmap.isRecycled());
	}
}
