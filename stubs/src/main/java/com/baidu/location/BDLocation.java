package com.baidu.location;

/**
 * Stand-in (Baidu location): one fix; the app reads only its province.
 */
public class BDLocation {
	private final String province;

	BDLocation(String province) {
		this.province = province;
	}

	public String getProvince() {
		return province;
	}
}
