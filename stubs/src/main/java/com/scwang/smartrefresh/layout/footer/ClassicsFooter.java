/*
 * Shows one fixed line only while loading; the library footer's text instead follows the pull
 * state.
 */
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;

/**
 * Replacement (pull-to-refresh library): a footer line "正在加载..." shown while more loads.
 */
public class ClassicsFooter extends TextView implements RefreshFooter {
	public ClassicsFooter(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xEEFFFFFF);
		setTextColor(Color.DKGRAY);
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		setText("正在加载...");
		setVisibility(GONE);
	}

	public ClassicsFooter setTextSizeTitle(float size) {
		setTextSize(size);
		return this;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void onLoadState(boolean loading) {
		setVisibility(loading ? VISIBLE : GONE);
	}
}
