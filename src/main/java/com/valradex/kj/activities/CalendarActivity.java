/*
 * Builds a list of consecutive days starting at today's local midnight, shows them in a
 * single-choice list and returns the tapped day to the caller. onCreate fills days and the shown
 * names in step, so a list position indexes both, and the click listener reads days to build the
 * result.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valradex.kj.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Picks a day from today on, within "days_of_select" days; "order_day" (yyyyMMdd) is the day
 * picked before, shown checked. Returns RESULT_OK with "order_day", the picked day as shown, and
 * "order_time_in_millis", that day's start in milliseconds since 1970 as text.
 */
@SuppressLint("SimpleDateFormat")
public class CalendarActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "CalendarActivity";

	/**
	 * Midnight calendars in list order: position i is today plus i days.
	 */
	List<Calendar> days = new ArrayList<Calendar>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_layout);
		View actionBarView = initCustomActionBar(R.layout.public_actionbar_layout);
		actionBarView.findViewById(R.id.back_btn).setOnClickListener(this);
		((TextView) actionBarView.findViewById(R.id.title)).setText(R.string.date_sel);

		// Defaults to 30 when the caller sets no extra; zero or a negative value gives an empty
		// list.
		int daysOfSelect = getIntent().getIntExtra("days_of_select", 30);
		String orderDay = getIntent().getStringExtra("order_day");
		final SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat compact = new SimpleDateFormat("yyyyMMdd");
		// Cleared to midnight so each entry's millis is the start of that day.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		List<String> names = new ArrayList<String>();
		int checked = -1;
		for (int i = 0; i < daysOfSelect; i++) {
			// Cloned because day is advanced in place after each pass.
			days.add((Calendar) day.clone());
			names.add(shown.format(day.getTime()));
			// Compared in the compact form because order_day arrives as yyyyMMdd while the list
			// shows yyyy-MM-dd; a null orderDay matches nothing, so no row is checked.
			if (compact.format(day.getTime()).equals(orderDay)) {
				checked = i;
			}
			// Adding to DAY_OF_MONTH rolls over into the next month and year.
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		ListView dayList = (ListView) findViewById(R.id.day_list);
		dayList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dayList.setAdapter(new ArrayAdapter<String>(this, R.layout.office_tree_child_item_layout, names));
		if (checked >= 0) {
			dayList.setItemChecked(checked, true);
		}
		dayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("order_day", shown.format(days.get(position).getTime()));
				// Sent as a decimal string, so the caller reads it with getStringExtra.
				data.putExtra("order_time_in_millis", String.valueOf(days.get(position).getTimeInMillis()));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_btn) {
			finish();
		}
	}
}
