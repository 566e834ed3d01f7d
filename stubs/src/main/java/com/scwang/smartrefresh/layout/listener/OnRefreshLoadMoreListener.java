package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * Replacement (pull-to-refresh library): told when the user pulls to refresh or to load more.
 */
public interface OnRefreshLoadMoreListener {
	void onRefresh(RefreshLayout refreshLayout);

	void onLoadMore(RefreshLayout refreshLayout);
}
