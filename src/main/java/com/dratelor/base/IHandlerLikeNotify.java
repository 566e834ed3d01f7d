package com.dratelor.base;

/**
 * Receives a native event on the thread that reported it (MainApplication.onJniNotify).
 */
public interface IHandlerLikeNotify {
	void onNotify(int what, int arg1, int arg2, Object obj);
}
