/*
 * Stand-in for the Baidu map SDK's GeoCoder. The geocoding server is replaced by the host's
 * android.location.Geocoder: the first address for the point, looked up off the main thread; the
 * result reaches the listener on the main thread, with a null address detail when nothing is found.
 */
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.io.IOException;
import java.util.List;

public class GeoCoder {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** Ends this searcher: a lookup still running reaches no listener. */
	public void destroy() {
		listener = null;
	}

	public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
		new Thread() {
			@Override
			public void run() {
				ReverseGeoCodeResult.AddressComponent detail = null;
				try {
					List<Address> addresses = SDKInitializer.getGeocoder().getFromLocation(option.location.latitude, option.location.longitude, 1);
					if (addresses != null && !addresses.isEmpty()) {
						detail = new ReverseGeoCodeResult.AddressComponent(addresses.get(0));
					}
				} catch (IOException e) {
					// no answer from the geocoder: the result carries no address
				}
				final ReverseGeoCodeResult result = new ReverseGeoCodeResult(detail);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onGetReverseGeoCodeResult(result);
						}
					}
				});
			}
		}.start();
		return true;
	}
}
