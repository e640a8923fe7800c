/*
 * Stand-in for the Baidu location SDK's LocationClient (the SDK is not served by any registry).
 * While started it hands its listener a fix every scan span, on the main thread, taken from the
 * host's android.location.LocationManager (its last known location). No location known, no fix.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BDLocationListener listener;
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			Location last = lastKnownLocation();
			if (last != null && listener != null) {
				listener.onReceiveLocation(new BDLocation(last, LocationManager.GPS_PROVIDER.equals(last.getProvider())));
			}
			handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		if (option.openGps) {
			location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
}
