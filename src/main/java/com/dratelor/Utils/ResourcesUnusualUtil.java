package com.dratelor.Utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

public class ResourcesUnusualUtil {

    /**
     * Keeps the activity's resources at the normal font scale, so that a large system font size
     * does not break the fixed-size layouts. Called again on resume, as the setting can change
     * while the app is in the background.
     */
    public static void register(Activity activity) {
        Resources res = activity.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1.0f) {
            config.fontScale = 1.0f;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
