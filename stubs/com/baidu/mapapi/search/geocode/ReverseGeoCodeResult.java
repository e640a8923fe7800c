/*
 * Stand-in for the Baidu map SDK's ReverseGeoCodeResult: the address found for a point.
 */
package com.baidu.mapapi.search.geocode;

import android.location.Address;

public class ReverseGeoCodeResult {

	private final AddressComponent addressDetail;

	ReverseGeoCodeResult(AddressComponent addressDetail) {
		this.addressDetail = addressDetail;
	}

	/** Null when no address was found. */
	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	public static class AddressComponent {
		public String streetNumber;
		public String street;
		public String district;
		public String city;
		public String province;

		AddressComponent(Address address) {
			streetNumber = address.getSubThoroughfare();
			street = address.getThoroughfare();
			district = address.getSubLocality();
			city = address.getLocality();
			province = address.getAdminArea();
		}
	}
}
