package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Tencent XG push (no push server can be had): it keeps the registered account,
 * the tags and the notification callback. Nothing arrives by itself; a run or a test hands a
 * message to getNotifactionCallback().handleNotify(...).
 */
public class XGPushManager {
	private static XGPushNotifactionCallback notifactionCallback;
	private static String account;
	private static final Set<String> tags = new HashSet<String>();

	public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
		notifactionCallback = callback;
	}

	public static XGPushNotifactionCallback getNotifactionCallback() {
		return notifactionCallback;
	}

	public static synchronized void registerPush(Context context, String account) {
		XGPushManager.account = account;
	}

	public static synchronized void unregisterPush(Context context) {
		account = null;
		tags.clear();
	}

	public static synchronized void setTag(Context context, String tag) {
		tags.add(tag);
	}

	/** The account registered now, null when none. */
	public static synchronized String getAccount() {
		return account;
	}

	public static synchronized Set<String> getTags() {
		return new HashSet<String>(tags);
	}

	/**
	 * The push notification that opened activity; with no push server none ever does: null.
	 */
	public static XGPushClickedResult onActivityStarted(Activity activity) {
		return null;
	}
}
