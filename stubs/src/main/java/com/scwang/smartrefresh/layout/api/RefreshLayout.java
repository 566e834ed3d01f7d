package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

/**
 * Replacement (pull-to-refresh library): what the pages ask of a refresh layout.
 */
public interface RefreshLayout {
	void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener);

	/** Starts a refresh as if the user had pulled: the spinner shows and onRefresh is called. */
	void autoRefresh();

	void finishRefresh();

	void finishRefresh(boolean success);

	void finishLoadMore();

	void finishLoadMore(boolean success);

	void setEnableLoadMore(boolean enabled);

	/** While true, pulling up at the end of the list loads nothing more. */
	void setNoMoreData(boolean noMoreData);

	void setEnableFooterFollowWhenLoadFinished(boolean enabled);
}
