package com.briletia.Ipankfullalbumoffline2020;

import android.content.Context;

final class DisplayUtils {

    // A tablet's smallest width is at least 600dp.
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // The screen's width in pixels.
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
