/*
 * Holds a single field, the image address of one banner.
 */
package com.tornero.idogpotty.domain;

/**
 * 首页广告图 (slider.php bannerList).
 */
public class BannerImages {
    private String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
