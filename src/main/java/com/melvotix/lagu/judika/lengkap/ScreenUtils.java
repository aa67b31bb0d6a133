package com.melvotix.lagu.judika.lengkap;

import android.content.Context;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A tablet has a smallest width of 600dp or more.
     */
    static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device gets one answer in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
