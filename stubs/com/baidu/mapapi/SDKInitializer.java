/*
 * Stand-in for the Baidu map SDK's initializer. It sets up the host's android.location.Geocoder,
 * which the GeoCoder stand-in hands its look-ups on to.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

public class SDKInitializer {

	private static Geocoder geocoder;

	public static void initialize(Context context) {
		geocoder = new Geocoder(context.getApplicationContext());
	}

	public static Geocoder getGeocoder() {
		return geocoder;
	}
}
