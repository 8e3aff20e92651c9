package com.garvalio.rayvan;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size queries used by ColumnGridLayoutManager.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    // Large means a screen layout size of LARGE or bigger (LARGE, XLARGE)
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // The display's width in pixels
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
