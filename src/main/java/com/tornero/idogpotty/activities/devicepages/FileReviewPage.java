/*
 * Shows the device's photos and videos as two tabs of a ViewPager, each a FileListPage built with
 * "photo" or "video". The adapter keeps photoListPage and videoListPage pointing at the fragments
 * the pager shows. A page change ends edit mode in both lists, and back or up leaves edit mode one
 * list at a time, closing the page only when neither list is editing.
 */
package com.tornero.idogpotty.activities.devicepages;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.tornero.idogpotty.R;
import com.tornero.idogpotty.fragments.FileListPage;
import com.dratelor.base.BaseActivity;

public class FileReviewPage extends BaseActivity {

	/**
	 * getCount and getPageTitle read this array, so its two entries fix the pager at two tabs:
	 * photos at 0 and videos at 1.
	 */
	public String[] tabTitles;
	private FileListPage photoListPage;
	private FileListPage videoListPage;

	@Override
	protected void initSettings() {
		tabTitles = new String[] {
				this.getResources().getString(R.string.title_photos),
				this.getResources().getString(R.string.title_videos) };
	}

	@Override
	protected void initUi() {
		setContentView(R.layout.page_review);
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.setTitle("");
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

		ViewPageAdapter myAdapter = new ViewPageAdapter(
				getSupportFragmentManager());
		viewPager.setAdapter(myAdapter);
		tabLayout.setupWithViewPager(viewPager);

		// Opens on the photos tab.
		viewPager.setCurrentItem(0);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// Switching tabs ends edit mode in both lists. instantiateItem has set both fields.
				videoListPage.setEditing(false);
				photoListPage.setEditing(false);

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	class ViewPageAdapter extends FragmentPagerAdapter {

		ViewPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After recreation the fragment manager gives back the restored pages without calling
			// getItem, so the fields are taken from what the pager really shows.
			FileListPage page = (FileListPage) super.instantiateItem(container, position);
			// Any position other than 1 counts as the photo page, matching getItem's default.
			if (position == 1) {
				videoListPage = page;
			} else {
				photoListPage = page;
			}
			return page;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				photoListPage = FileListPage.newInstance("photo");
				return photoListPage;
			case 1:
				videoListPage = FileListPage.newInstance("video");
				return videoListPage;
			// getCount returns 2, so only positions 0 and 1 reach this switch.
			default:
				photoListPage = FileListPage.newInstance("photo");
				return photoListPage;
			}
		}
	}

	@Override
	public void onNotify(int what, int arg1, int arg2, Object obj) {
	}

	@Override
	public void onHandler(int what, int arg1, int arg2, Object obj) {
	}

	@Override
	protected void saveSettings() {
	}

	@Override
	protected void freeMe() {

	}

	@Override
	public boolean onSupportNavigateUp() {
		finishPage();
		return super.onSupportNavigateUp();
	}

	@Override
	public void onBackPressed() {
		// Back does not call super; finishPage either ends editing or calls finish itself.
		finishPage();
	}

	/**
	 * Each back press undoes one step: photo edit mode first, then video edit mode, and only then
	 * the page closes.
	 */
	private void finishPage() {
		if (photoListPage.isEditing()) {
			photoListPage.setEditing(false);
		} else if (videoListPage.isEditing()) {
			videoListPage.setEditing(false);
		} else {
			finish();
		}
	}
}
