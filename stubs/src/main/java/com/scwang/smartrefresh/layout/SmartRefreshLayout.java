package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

/**
 * Replacement for the pull-to-refresh library's layout. It wraps one content view (a
 * RecyclerView or ListView). Pulling down at the top refreshes: that gesture and its spinner are
 * the support library's SwipeRefreshLayout. Pulling up at the end of the content loads more.
 * The header and footer from the default creators show at the top while refreshing and at the
 * bottom while loading.
 */
public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {
	private static DefaultRefreshHeaderCreator sHeaderCreator;
	private static DefaultRefreshFooterCreator sFooterCreator;

	private OnRefreshLoadMoreListener mListener;
	private RefreshHeader mHeader;
	private RefreshFooter mFooter;
	private View mContent;
	private boolean mEnableLoadMore = true;
	private boolean mNoMoreData;
	private boolean mLoading;
	private float mDownY;
	private final int mTouchSlop;

	public SmartRefreshLayout(Context context) {
		this(context, null);
	}

	public SmartRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				startRefresh();
			}
		});
	}

	public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
		sHeaderCreator = creator;
	}

	public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
		sFooterCreator = creator;
	}

	/**
	 * The content is the one child of the layout's XML, added after SwipeRefreshLayout's own
	 * spinner; header and footer go after it so that SwipeRefreshLayout keeps the content as its
	 * target.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContent = getChildAt(getChildCount() - 1);
		mHeader = sHeaderCreator != null ? sHeaderCreator.createRefreshHeader(getContext(), this) : new ClassicsHeader(getContext());
		mFooter = sFooterCreator != null ? sFooterCreator.createRefreshFooter(getContext(), this) : new ClassicsFooter(getContext());
		addView(mHeader.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mFooter.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeader != null) {
			int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
			int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
			mHeader.getView().measure(width, height);
			mFooter.getView().measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHeader != null) {
			View header = mHeader.getView();
			View footer = mFooter.getView();
			int height = getMeasuredHeight();
			header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
			footer.layout(0, height - footer.getMeasuredHeight(), footer.getMeasuredWidth(), height);
		}
	}

	/**
	 * Watches for an upward drag while the content cannot scroll further down; the touch goes on
	 * as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDownY - ev.getY() > mTouchSlop && mContent != null && !canScroll(mContent, 1)) {
					startLoadMore();
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The content may be a plain layout around the list (a CoordinatorLayout): the pull starts a
	 * refresh only when no view inside can scroll up either.
	 */
	@Override
	public boolean canChildScrollUp() {
		return mContent != null ? canScroll(mContent, -1) : super.canChildScrollUp();
	}

	private static boolean canScroll(View view, int direction) {
		// Only containers count: a TextView whose text is taller than its box also answers canScrollVertically.
		if (!(view instanceof ViewGroup)) {
			return false;
		}
		if (view.canScrollVertically(direction)) {
			return true;
		}
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getVisibility() == VISIBLE && canScroll(child, direction)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
		mListener = listener;
	}

	@Override
	public void autoRefresh() {
		if (!isRefreshing()) {
			setRefreshing(true);
			post(new Runnable() {
				@Override
				public void run() {
					startRefresh();
				}
			});
		}
	}

	private void startRefresh() {
		if (mHeader != null) {
			mHeader.onRefreshState(true, false);
		}
		if (mListener != null) {
			mListener.onRefresh(this);
		}
	}

	private void startLoadMore() {
		if (!mEnableLoadMore || mNoMoreData || mLoading || isRefreshing() || mListener == null) {
			return;
		}
		mLoading = true;
		if (mFooter != null) {
			mFooter.onLoadState(true);
		}
		mListener.onLoadMore(this);
	}

	@Override
	public void finishRefresh() {
		finishRefresh(true);
	}

	@Override
	public void finishRefresh(boolean success) {
		setRefreshing(false);
		if (mHeader != null) {
			mHeader.onRefreshState(false, success);
		}
	}

	@Override
	public void finishLoadMore() {
		finishLoadMore(true);
	}

	@Override
	public void finishLoadMore(boolean success) {
		mLoading = false;
		if (mFooter != null) {
			mFooter.onLoadState(false);
		}
	}

	@Override
	public void setEnableLoadMore(boolean enabled) {
		mEnableLoadMore = enabled;
	}

	@Override
	public void setNoMoreData(boolean noMoreData) {
		mNoMoreData = noMoreData;
	}

	/**
	 * The footer shows only while loading, so there is no finished footer to follow the content.
	 */
	@Override
	public void setEnableFooterFollowWhenLoadFinished(boolean enabled) {
	}
}
