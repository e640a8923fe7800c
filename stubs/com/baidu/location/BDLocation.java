/*
 * Stand-in for the Baidu location SDK's BDLocation: one fix taken from the host's location. The
 * stand-in resolves no address, so city code, province and city are null.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {

	/** Location type of a satellite fix. */
	public static final int TypeGpsLocation = 61;
	/** Location type of a network fix. */
	public static final int TypeNetWorkLocation = 161;

	private final Location location;
	private final int locType;

	BDLocation(Location location, boolean gps) {
		this.location = location;
		this.locType = gps ? TypeGpsLocation : TypeNetWorkLocation;
	}

	public int getLocType() {
		return locType;
	}

	public String getCityCode() {
		return null;
	}

	public String getProvince() {
		return null;
	}

	public String getCity() {
		return null;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}
}
