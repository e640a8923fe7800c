/*
 * Shows an array of strings as a list, one text row per entry, and reuses rows through a
 * ViewHolder kept in each view's tag.
 */
package com.valradex.kj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valradex.kj.R;

public class OverFlowListAdapter extends BaseAdapter {
	public static final String TAG = OverFlowListAdapter.class.getSimpleName();
	LayoutInflater mInflater;
	Context context;
	String[] appNewsQTypeStrings;

	public OverFlowListAdapter(Context context, String[] appNewsQTypeStrings) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.appNewsQTypeStrings = appNewsQTypeStrings;
	}

	@Override
	public int getCount() {
		// The constructor keeps the array reference, and the length is read on every call.
		return appNewsQTypeStrings.length;
	}

	@Override
	public Object getItem(int position) {
		return appNewsQTypeStrings[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			// Inflated with a null parent, so the item layout root's layout params are not
			// applied.
			convertView = mInflater.inflate(R.layout.jkzx_overflow_item_layout, null);
			mHolder.jkzxOverflowListItemText = (TextView) convertView.findViewById(R.id.jkzx_overflow_list_item_text);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// Set on every call, so a recycled row does not keep the text of the position it showed
		// before.
		mHolder.jkzxOverflowListItemText.setText(appNewsQTypeStrings[position]);

		return convertView;
	}

	class ViewHolder {
		TextView jkzxOverflowListItemText;
	}
}
