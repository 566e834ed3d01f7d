package com.scwang.smartrefresh.layout.api;

import android.view.View;

/**
 * Replacement (pull-to-refresh library): the view a refresh layout shows at its bottom while it
 * loads more.
 */
public interface RefreshFooter {
	View getView();

	void onLoadState(boolean loading);
}
