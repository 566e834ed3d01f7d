package com.baidu.location;

/**
 * Stand-in (Baidu location): receives each fix of a LocationClient, on the main thread.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
