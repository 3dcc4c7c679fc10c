package com.ixderex.aliad;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Cache folder of the ad files and the sizes and positions of the ad pictures, worked out from the
 * screen size. The big picture is shown centred with the 300x250 shape of the requested banner;
 * the small one is a square at the left edge, below the middle of the screen.
 */
public class AdUtil {

    private static final String CACHE_DIR = "ad";

    public static String getCacheDir(Context context) {
        return context.getCacheDir() + File.separator + CACHE_DIR;
    }

    /**
     * The shorter side of the screen, so the sizes stay the same in landscape.
     */
    private static int getScreenSide() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getBigWidth() {
        return getScreenSide() * 4 / 5;
    }

    public static int getBigHeight() {
        return getBigWidth() * 250 / 300;
    }

    /**
     * Offset from the centre; the big picture is shown with Gravity.CENTER.
     */
    public static int getBigLeft() {
        return 0;
    }

    public static int getBigTop() {
        return 0;
    }

    public static int getSmallWidth() {
        return getScreenSide() / 5;
    }

    public static int getSmallHeight() {
        return getSmallWidth();
    }

    /**
     * Offset from the left edge; the small picture is shown with Gravity.LEFT.
     */
    public static int getSmallLeft() {
        return 0;
    }

    /**
     * Offset from the vertical centre, as Gravity.LEFT leaves the picture centred vertically.
     */
    public static int getSmallTop() {
        return getScreenSide() / 4;
    }
}
