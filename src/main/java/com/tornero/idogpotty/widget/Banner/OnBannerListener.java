/*
 * Callback the banner calls with the position of the clicked image.
 */
package com.tornero.idogpotty.widget.Banner;

/**
 * 轮播图点击回调
 */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
