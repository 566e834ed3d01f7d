/*
 * Turns on dark status-bar icons by OR-ing the light-status-bar flag into the decor view's current
 * flags, so other flags stay set; below Android 6 it does nothing.
 */
package com.tornero.idogpotty.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Dark status-bar icons over the app's light bars.
 */
public class QMUIStatusBarHelper {
    public static void setStatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
