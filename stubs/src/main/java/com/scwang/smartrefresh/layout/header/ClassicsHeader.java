/*
 * Shows only while refreshing and stamps the time after each successful refresh, unlike the
 * library header, which changes its title as the user pulls and releases.
 */
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

import java.text.DateFormat;
import java.util.Date;

/**
 * Replacement (pull-to-refresh library): a header of two lines, "正在刷新..." and the time of the
 * last refresh that succeeded, written with the time format given.
 */
public class ClassicsHeader extends LinearLayout implements RefreshHeader {
	private final TextView mTitle;
	private final TextView mTime;
	private DateFormat mTimeFormat;
	private Date mLastTime;

	public ClassicsHeader(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xEEFFFFFF);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		mTitle = new TextView(context);
		mTitle.setTextColor(Color.DKGRAY);
		mTitle.setText("正在刷新...");
		mTime = new TextView(context);
		mTime.setTextColor(Color.GRAY);
		mTime.setVisibility(GONE);
		addView(mTitle);
		addView(mTime);
		setVisibility(GONE);
	}

	public ClassicsHeader setTimeFormat(DateFormat format) {
		mTimeFormat = format;
		return this;
	}

	public ClassicsHeader setTextSizeTime(float size) {
		mTime.setTextSize(size);
		return this;
	}

	public ClassicsHeader setTextSizeTitle(float size) {
		mTitle.setTextSize(size);
		return this;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void onRefreshState(boolean refreshing, boolean success) {
		if (!refreshing && success) {
			mLastTime = new Date();
		}
		if (mLastTime != null) {
			mTime.setText(mTimeFormat != null ? mTimeFormat.format(mLastTime) : DateFormat.getTimeInstance().format(mLastTime));
			mTime.setVisibility(VISIBLE);
		}
		setVisibility(refreshing ? VISIBLE : GONE);
	}
}
