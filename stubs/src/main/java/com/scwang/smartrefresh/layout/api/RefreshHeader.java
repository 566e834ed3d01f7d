package com.scwang.smartrefresh.layout.api;

import android.view.View;

/**
 * Replacement (pull-to-refresh library): the view a refresh layout shows at its top while it
 * refreshes.
 */
public interface RefreshHeader {
	View getView();

	/** A refresh starts (true) or ends (false); success tells how it ended. */
	void onRefreshState(boolean refreshing, boolean success);
}
