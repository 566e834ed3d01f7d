package com.tornero.idogpotty.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;

/**
 * Display sizes, and the guard against repeated taps.
 */
public class QMUIDisplayHelper {
    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * False for a click that comes less than MIN_CLICK_INTERVAL ms after the last click let
     * through anywhere in the app; true otherwise (also when the clock reads no later than then).
     */
    public static synchronized boolean isNotFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now > lastClickTime && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
