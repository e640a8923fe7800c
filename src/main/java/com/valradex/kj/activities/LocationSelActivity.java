/*
 * Walks three levels in one list, all parsed once from the provinces.json asset. The province and
 * city fields record how far the user has gone, and each tap either fills the next field and
 * reloads the list or finishes. If the chosen city has a null or empty district list, the walk
 * ends on the second tap; otherwise the third tap picks the district.
 */
package com.valradex.kj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valradex.kj.R;
import com.valradex.kj.model.Provinces;
import com.valradex.kj.utils.json.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Picks a province, then a city, then a district where the city has any. Returns RESULT_OK with
 * "province", "city" and, when one was picked, "district".
 */
public class LocationSelActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "LocationSelActivity";

	ListView locationList;
	Provinces provinces;
	/**
	 * Null until the first tap; together with city it tells onItemClick which level the list is
	 * showing.
	 */
	Provinces.Province province;
	Provinces.City city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_sel_layout);
		View actionBarView = initCustomActionBar(R.layout.public_actionbar_layout);
		actionBarView.findViewById(R.id.back_btn).setOnClickListener(this);
		((TextView) actionBarView.findViewById(R.id.title)).setText(R.string.location_sel);

		try {
			InputStream in = getAssets().open("provinces.json");
			// The \A delimiter makes next() return the whole stream as a single string, decoded as
			// UTF-8.
			provinces = JsonUtil.parseProvincesFromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
		} catch (IOException e) {
			// A missing or unreadable asset is rethrown unchecked, so onCreate fails instead of
			// showing an empty picker.
			throw new IllegalStateException(e);
		}
		locationList = (ListView) findViewById(R.id.location_list);
		locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes whichever list is showing, so the level is decided by which
				// selections are still null.
				if (province == null) {
					province = provinces.getProvinces().get(position);
					List<String> names = new ArrayList<String>();
					for (Provinces.City c : province.getCities()) {
						names.add(c.getName());
					}
					show(names);
				} else if (city == null) {
					city = province.getCities().get(position);
					if (city.getDistricts() == null || city.getDistricts().isEmpty()) {
						finishWith(null);
					} else {
						show(city.getDistricts());
					}
				} else {
					// Only reached once city is set and its districts are on screen.
					finishWith(city.getDistricts().get(position));
				}
			}
		});
		List<String> names = new ArrayList<String>();
		for (Provinces.Province p : provinces.getProvinces()) {
			names.add(p.getName());
		}
		show(names);
	}

	private void show(List<String> names) {
		locationList.setAdapter(new ArrayAdapter<String>(this, R.layout.office_tree_child_item_layout, names));
	}

	/**
	 * province and city are always set by now; district is null when the city has none, and the
	 * extra is then left out.
	 */
	private void finishWith(String district) {
		Intent data = new Intent();
		data.putExtra("province", province.getName());
		data.putExtra("city", city.getName());
		if (district != null) {
			data.putExtra("district", district);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_btn) {
			finish();
		}
	}
}
