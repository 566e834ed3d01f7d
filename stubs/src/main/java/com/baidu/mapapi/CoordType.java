package com.baidu.mapapi;

/**
 * Stand-in (Baidu map SDK): the coordinate systems.
 */
public enum CoordType {
	BD09LL, GCJ02
}
