package com.tencent.android.tpush;

import android.content.Intent;

/**
 * Stand-in (XG push): a push notification the user tapped. XGPushManager.onActivityStarted
 * never hands one out (no push server), so this only lets the app's code compile and run.
 */
public class XGPushClickedResult {
	private String customContent;

	public String getCustomContent() {
		return customContent;
	}

	public void parseIntent(Intent intent) {
	}
}
