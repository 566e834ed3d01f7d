package com.scwang.smartrefresh.layout.api;

import android.content.Context;

/**
 * Replacement (pull-to-refresh library): makes the footer of each new refresh layout.
 */
public interface DefaultRefreshFooterCreator {
	RefreshFooter createRefreshFooter(Context context, RefreshLayout layout);
}
