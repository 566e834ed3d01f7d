package com.tencent.android.tpush;

/**
 * Stand-in (XG push): receives each push message before it would be shown.
 */
public interface XGPushNotifactionCallback {
	void handleNotify(XGNotifaction notifaction);
}
