package com.tornero.idogpotty.widget.Banner;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads one banner image (path is what {@link Banner#update} was given) into its ImageView.
 */
public abstract class BannerImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
