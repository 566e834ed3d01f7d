/*
 * Shows a swipeable full-screen gallery of image files whose paths arrive in the launching intent,
 * starting at a given position. initSettings reads the paths and the start index. initUi builds
 * one pinch-zoom view per path, wires the share and delete buttons, and hands the views to a
 * ViewPager through the inner adapter. The field index is the shared cursor: the page listener,
 * share and delete all read or update it. dataList and viewList are kept the same length and order
 * so index picks the same image in both, and tapping any image slides the bottom menu in or out.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.widget.CustomDialog;
import com.tornero.idogpotty.widget.PinchImageView;
import com.dratelor.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoBrowserActivity extends BaseActivity {

    /**
     * Position of the displayed image in both dataList and viewList; set from the intent, then by
     * swipes and deletions.
     */
    private int index;
    /**
     * True while the bottom menu is shown; flipped by each tap on an image.
     */
    private boolean showMenu;
    /**
     * One view per path, built in initDatas and served by the adapter; must stay index-aligned
     * with dataList.
     */
    private ArrayList<ImageView> viewList = new ArrayList<>();
    private List<String> dataList;
    private ViewPager container;
    private RelativeLayout bottomMenu;
    private ImageButton shareButton;
    private ImageButton infoButton;
    private ImageButton delButton;
    private TextView title;

    private MyViewPagerAdapter adapter;

    @Override
    protected void initSettings() {
        this.showMenu = true;
        // Defaults to 0 when the caller passes no index.
        this.index = getIntent().getIntExtra("index", 0);
        // initUi and initDatas iterate this list, so the "imgs" extra is required.
        this.dataList = getIntent().getStringArrayListExtra("imgs");

    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_photo_browser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        TextView text = findViewById(R.id.title);
        text.setText(R.string.page_photo_browser);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Builds the views before the adapter is set at the end of initUi, so the pager sees the
        // full list from its first getCount.
        initDatas();
        bottomMenu = findViewById(R.id.bottomMenu);
        shareButton = (ImageButton) findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                // Shares the file at the current index as a file URI; the page listener keeps
                // index on the visible image.
                Uri uri = Uri.fromFile(new File(dataList.get(index)));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("image/*");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
            }
        });
        infoButton = (ImageButton) findViewById(R.id.info);
        // Hidden, with an empty listener, so the info button does nothing.
        infoButton.setVisibility(View.INVISIBLE);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        delButton = (ImageButton) findViewById(R.id.delete);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file is captured when delete is pressed, so the dialog names and deletes
                // that image.
                final File file = new File(dataList.get(index));
                new CustomDialog(PhotoBrowserActivity.this)
                        .setContentText(getResources().getString(R.string.delete) + file.getName())
                        .setConfirmText(android.R.string.ok)
                        .setConfirmClickListener(new CustomDialog.OnMyDialogClickListener() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                // The lists and pager change only when the file was removed from
                                // disk; a failed delete leaves everything as it was.
                                if (file.delete()) {
                                    dataList.remove(index);
                                    // removeView returns the same position, which now holds the
                                    // image after the deleted one. Example: deleting index 2 of 3
                                    // gives i = 2, equal to the new count 2, so it steps back to
                                    // 1, the new last image; deleting the only image gives i = -1
                                    // and the page closes below.
                                    int i = adapter.removeView(container, index);
                                    if (i == adapter.getCount()) {
                                        i--;
                                    }
                                    index = i;
                                    container.setCurrentItem(i, true);
                                    title.setText(String.format(Locale.getDefault(), "%d/%d", (i + 1), adapter.getCount()));
                                    // With the last image gone there is nothing left to show,
                                    // share or delete.
                                    if (adapter.getCount() == 0) {
                                        finishPage();
                                    }
                                }
                            }
                        })
                        .setCancelText(android.R.string.cancel)
                        .show();
            }
        });
        title = findViewById(R.id.title);
        // viewpager开始添加view

        adapter = new MyViewPagerAdapter();
        container = findViewById(R.id.container);
        container.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                index = position;
                // Shows a 1-based position, e.g. position 0 of 5 reads "1/5".
                title.setText(String.format(Locale.getDefault(), "%d/%d", (position + 1), dataList.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        container.setAdapter(adapter);
        // Moves to the requested start image once the adapter is set, since the pager has no items
        // before that.
        container.setCurrentItem(index);
        title.setText(String.format(Locale.getDefault(), "%d/%d", (index + 1), dataList.size()));
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
    }

    /**
     * Decodes every file up front; a path BitmapFactory cannot decode gives a null bitmap and an
     * empty page.
     */
    private void initDatas() {
        for (int i = 0; i < dataList.size(); i++) {
            PinchImageView full_image = new PinchImageView(this);
            full_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All images share the one showMenu flag, so a tap on any page toggles the
                    // same menu.
                    showMenu = !showMenu;
                    if (showMenu) {
                        bottomMenu.setVisibility(View.VISIBLE);
                        // Offsets are fractions of the menu's own height: showing slides up from 1
                        // (one height below) to 0, hiding slides back down from 0 to 1.
                        bottomMenu.setAnimation(moveViewInY(1F, 0F));
                    } else {
                        bottomMenu.setVisibility(View.INVISIBLE);
                        bottomMenu.setAnimation(moveViewInY(0F, 1F));
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            full_image.setLayoutParams(params);
            full_image.setScaleType(ImageView.ScaleType.FIT_XY);
            full_image.setImageBitmap(BitmapFactory.decodeFile(dataList.get(i)));
            viewList.add(full_image);
        }

    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {

    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {

    }

    /**
     * Builds a 300 ms vertical slide whose from and to values are fractions of the view's own
     * height; the x offset stays 0.
     */
    private TranslateAnimation moveViewInY(float fromYValue, float toYValue) {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromYValue, Animation.RELATIVE_TO_SELF, toYValue);
        translateAnimation.setDuration(300);
        return translateAnimation;
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar up arrow both close through finishPage so the page fades out.
        finishPage();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishPage();
        return super.onSupportNavigateUp();
    }

    private void finishPage() {
        finish();
        // Called right after finish so the fade replaces the default exit transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Uses the prebuilt views in viewList as the page objects, so instantiateItem only attaches
     * the stored view and isViewFromObject compares by identity.
     */
    class MyViewPagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // A view still in the list reports its current slot; a removed one returns
            // POSITION_NONE so the pager drops it.
            int index = viewList.indexOf(object);
            if (index == -1) {
                return POSITION_NONE;
            } else {
                return index;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = viewList.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches by position; the view stays in viewList for reuse.
            container.removeView(viewList.get(position));
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Detaches the adapter so the pager lets go of its attached pages, drops the view, then
         * reattaches so the pager rebuilds from the shorter list. The index is returned unchanged
         * for the caller to clamp.
         */
        int removeView(ViewPager pager, int index) {
            pager.setAdapter(null);
            viewList.remove(index);
            pager.setAdapter(this);
            return index;
        }
    }
}
