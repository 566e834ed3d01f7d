/*
 * Full-screen image pager. initSettings reads the url list and the start position. initUi builds a
 * ViewPager whose adapter creates one ImageView per page, loaded through Glide, and removes that
 * view when the pager drops the page. A page-change listener keeps the "n/total" counter in step,
 * and the jump to the start position is made without animation before the counter is first drawn.
 */
package com.tornero.idogpotty.activities.storepages;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dratelor.base.BaseActivity;
import com.tornero.idogpotty.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 图片浏览: full-screen swipe between the "imgs" urls, starting at "index"; a tap closes it.
 */
public class SpaceImageDetailPage extends BaseActivity {
    private ArrayList<String> imgs;
    private int index;
    private TextView tvIndex;

    @Override
    protected void initSettings() {
        // getCount reads this list's size, so the caller must pass "imgs".
        imgs = getIntent().getStringArrayListExtra("imgs");
        // Defaults to the first image.
        index = getIntent().getIntExtra("index", 0);
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_space_image);
        tvIndex = (TextView) findViewById(R.id.tv_index);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imgs.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the ImageView itself, as returned from
                // instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(SpaceImageDetailPage.this);
                // The view has to be added to the container here, because the pager only keeps the
                // returned object.
                container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // A placeholder shows while the image loads and another image shows on failure;
                // fitCenter keeps the whole picture visible.
                Glide.with(SpaceImageDetailPage.this).load(imgs.get(position))
                        .placeholder(R.mipmap.ic_placeholder_photo)
                        .error(R.mipmap.ic_no_image)
                        .fitCenter()
                        .into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Undoes the addView above when the page leaves the range the pager keeps.
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // ViewPager clamps an index past the end to the last page, so the counter is drawn from
        // getCurrentItem rather than from index.
        viewPager.setCurrentItem(index, false);
        showIndex(viewPager.getCurrentItem());
    }

    private void showIndex(int position) {
        // Position is zero-based, so the third of five images shows "3/5".
        tvIndex.setText(String.format(Locale.getDefault(), "%d/%d", position + 1, imgs.size()));
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
    }
}
