package com.scwang.smartrefresh.layout.api;

import android.content.Context;

/**
 * Replacement (pull-to-refresh library): makes the header of each new refresh layout.
 */
public interface DefaultRefreshHeaderCreator {
	RefreshHeader createRefreshHeader(Context context, RefreshLayout layout);
}
