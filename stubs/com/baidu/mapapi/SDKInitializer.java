/*
 * Stand-in for the Baidu map SDK's initializer. It keeps the application context, which the
 * GeoCoder stand-in hands to the host's android.location.Geocoder.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context context;

	public static void initialize(Context context) {
		SDKInitializer.context = context.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
