package com.dratelor.base;

/**
 * Receives a native event on the UI thread, after BaseActivity.MyHandler has passed it on.
 */
public interface IHandlerNotify {
	void onHandler(int what, int arg1, int arg2, Object obj);
}
