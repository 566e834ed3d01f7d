package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu map SDK's start-up: the app shows no map, so it keeps the context and
 * the coordinate type and does nothing else.
 */
public class SDKInitializer {
	private static Context context;
	private static CoordType coordType = CoordType.BD09LL;

	public static void initialize(Context context) {
		SDKInitializer.context = context.getApplicationContext();
	}

	public static void setCoordType(CoordType coordType) {
		SDKInitializer.coordType = coordType;
	}
}
