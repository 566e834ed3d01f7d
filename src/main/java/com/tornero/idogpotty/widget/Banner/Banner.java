/*
 * A swipeable image banner: a ViewPager fills the FrameLayout, and a small text indicator sits at
 * the bottom end. Callers set the style, the image loader and the click listener with chained
 * setters, then call update or start. start attaches a fresh adapter over imageUrls, and the
 * page-change listener keeps the indicator text in step with the page shown.
 */
package com.tornero.idogpotty.widget.Banner;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 轮播图: swipes between image urls; style NUM_INDICATOR shows "position/count" in the corner.
 */
public class Banner extends FrameLayout {
    public static final int NUM_INDICATOR = 2;

    /**
     * getImageUrls returns this same list; changes to it show only after the next start, which
     * makes a new adapter.
     */
    private final ArrayList<String> imageUrls = new ArrayList<>();
    private final ViewPager viewPager;
    private final TextView indicator;
    private BannerImageLoader imageLoader;
    private OnBannerListener listener;
    private int bannerStyle;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        // -1 is MATCH_PARENT; the -2 below is WRAP_CONTENT.
        addView(viewPager, new LayoutParams(-1, -1));
        indicator = new TextView(context);
        indicator.setTextColor(Color.WHITE);
        // Semi-transparent black, alpha 0x66, behind the white text; the padding is in pixels.
        indicator.setBackgroundColor(0x66000000);
        indicator.setPadding(16, 4, 16, 4);
        indicator.setVisibility(GONE);
        addView(indicator, new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        return this;
    }

    public Banner setImageLoader(BannerImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    /**
     * Clears and refills the list, then restarts the pager at the first page.
     */
    public void update(List<String> urls) {
        imageUrls.clear();
        imageUrls.addAll(urls);
        start();
    }

    public Banner start() {
        // A new adapter, rather than notifyDataSetChanged, makes the ViewPager rebuild every page
        // and return to the first one.
        viewPager.setAdapter(new ImagesAdapter());
        showIndicator(0);
        return this;
    }

    private void showIndicator(int position) {
        // The indicator shows only with NUM_INDICATOR and at least one image, but its text is
        // always set; for example, position 0 of 3 urls reads "1/3".
        boolean show = bannerStyle == NUM_INDICATOR && imageUrls.size() > 0;
        indicator.setVisibility(show ? VISIBLE : GONE);
        indicator.setText(String.format(Locale.getDefault(), "%d/%d", position + 1, imageUrls.size()));
    }

    private class ImagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The ImageView is both the page view and the key object, and isViewFromObject matches
            // them by identity.
            container.addView(imageView, new ViewGroup.LayoutParams(-1, -1));
            // With no image loader the page stays blank but can still be clicked.
            if (imageLoader != null) {
                imageLoader.displayImage(getContext(), imageUrls.get(position), imageView);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnBannerClick(position);
                    }
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added.
            container.removeView((View) object);
        }
    }
}
