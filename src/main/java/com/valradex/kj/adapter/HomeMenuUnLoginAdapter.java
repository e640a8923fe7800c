/*
 * Lists the menu shown when not logged in, pairing each label from the array given to the
 * constructor with the icon at the same index. Rows come from home_menu_list_item and are reused
 * through a ViewHolder kept in the view tag.
 */
package com.valradex.kj.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valradex.kj.R;

@SuppressLint("InflateParams")
public class HomeMenuUnLoginAdapter extends BaseAdapter {
	public static final String TAG = "HomeMenuUnLoginAdapter";

	LayoutInflater mInflater;
	String[] mMenuArray;
	/**
	 * Both entries are icon_exit, and since labels are matched by index, menuArray must have at
	 * most two entries or getView indexes past this array.
	 */
	int[] mMenuIconArray = { R.drawable.icon_exit, R.drawable.icon_exit };
	Context context;

	public HomeMenuUnLoginAdapter(Context context, String[] menuArray) {
		super();
		this.context = context;
		this.mMenuArray = menuArray;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mMenuArray.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the boxed position, not the label text.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// The child views are looked up once when the row is inflated, and recycled rows reuse
		// them from the tag.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.home_menu_list_item, null);
			mHolder.mIcon = (ImageView) convertView
					.findViewById(R.id.menu_icon);
			mHolder.mName = (TextView) convertView.findViewById(R.id.menu_name);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// The icon and label are both reset on every call, so reused rows show this position's
		// values.
		mHolder.mIcon.setImageResource(mMenuIconArray[position]);
		mHolder.mName.setText(mMenuArray[position]);
		return convertView;
	}

	class ViewHolder {
		private ImageView mIcon;
		private TextView mName;
	}
}
