package com.baidu.location;

/**
 * Stand-in (Baidu location): what a LocationClient asks for. Coordinates are not handed on, so
 * the coordinate type is only kept.
 */
public class LocationClientOption {
	boolean openGps;
	boolean isNeedAddress;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between fixes; below 1000 gives one fix only. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
