/*
 * Returns true for a null or zero-length CharSequence. Used for paths and the key seed.
 */
package com.ixderex.music.cache.util;

import android.support.annotation.Nullable;

/**
 * CharSequence类型
 */
public class CharSequenceUtils {
    public static boolean isNullOrEmpty(@Nullable CharSequence src) {
        if (null == src || 0 == src.length()) {
            return true;
        }

        return false;
    }
}
