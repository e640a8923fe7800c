/*
 * Stand-in for the Baidu location SDK's LocationClientOption: the options LocationClient reads.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	int scanSpan = 1000;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** The stand-in hands on the host's coordinates as they are, whatever system is named. */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
