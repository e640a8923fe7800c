/*
 * Lists the home menu. Each row pairs the label at its position in the array given to the
 * constructor with the icon at the same index in mMenuIconArray. Rows are inflated from
 * home_menu_list_item and recycled through a ViewHolder.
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

public class HomeMenuAdapter extends BaseAdapter {
	public static final String TAG = "HomeMenuAdapter";

	LayoutInflater mInflater;
	String[] mMenuArray;
	/**
	 * Icons are matched to labels by position, so menuArray must hold at most six entries, or a
	 * seventh row would index past this array.
	 */
	int[] mMenuIconArray = { R.drawable.icon_order, R.drawable.icon_chat,
			R.drawable.icon_pw, R.drawable.icon_app, R.drawable.icon_updata,
			R.drawable.icon_exit };
	Context context;

	public HomeMenuAdapter(Context context, String[] menuArray) {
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
		// This returns the position itself, boxed to an Integer, rather than the label.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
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
		// Both views are set on every call, so a recycled row never keeps the previous icon or
		// label.
		mHolder.mIcon.setImageResource(mMenuIconArray[position]);
		mHolder.mName.setText(mMenuArray[position]);
		return convertView;
	}

	class ViewHolder {
		private ImageView mIcon;
		private TextView mName;
	}

}
