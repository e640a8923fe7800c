/*
 * Fills a grid with popular doctors, one cell per entry in the HotDoctors msg list. The
 * constructor keeps that list as given and takes the shared Volley ImageLoader. getView inflates
 * or reuses a cell, sets the office and name text, then either loads the avatar from a URL built
 * from the picture key or clears it.
 */
package com.valradex.kj.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valradex.kj.R;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.HotDoctors;

@SuppressLint("InflateParams")
public class HotDoctorsGridAdapter extends BaseAdapter {

	public static final String TAG = "HotDoctorsGridAdapter";
	LayoutInflater mInflater;
	Context context;

	HotDoctors hotDoctors;
	ImageLoader mImageLoader;

	public HotDoctorsGridAdapter(Context context, HotDoctors hotDoctors) {
		super();
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.hotDoctors = hotDoctors;
		mImageLoader = MyVolley.getImageLoader();
	}

	@Override
	public int getCount() {
		return hotDoctors.getMsg().size();
	}

	@Override
	public Object getItem(int position) {
		return hotDoctors.getMsg().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// Child views are found once per new cell and cached in its tag, so recycled cells skip
		// findViewById.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.hot_doctor_grid_item_layout, null);
			mHolder.hotDoctorImage = (NetworkImageView) convertView
					.findViewById(R.id.doctor_image);
			mHolder.hotDoctorOffice = (TextView) convertView
					.findViewById(R.id.doctor_office);
			mHolder.hotDoctorName = (TextView) convertView
					.findViewById(R.id.doctor_name);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// The office line shows the doctor's getKeshi() value, and the line below shows getName().
		mHolder.hotDoctorOffice.setText(hotDoctors.getMsg().get(position)
				.getKeshi());
		mHolder.hotDoctorName
				.setText(hotDoctors.getMsg().get(position).getName());
		String doctorImageKey = hotDoctors.getMsg().get(position).getPic();
		// With a null picture key no request is made for this cell, and a recycled cell's avatar is cleared.
		if (doctorImageKey != null) {
			// Key "abc" gives URL_IMAGE + "?key=abc&type=90" + GET_IMAGE_VERSION_CODE, which the
			// NetworkImageView loads through the shared loader.
			String doctorAvatarUrl = ValraDexURL.URL_IMAGE + "?key="
					+ doctorImageKey + "&type=" + 90
					+ ValraDexURL.GET_IMAGE_VERSION_CODE;
			mHolder.hotDoctorImage.setImageUrl(doctorAvatarUrl, mImageLoader);
		} else {
			mHolder.hotDoctorImage.setImageUrl(null, mImageLoader);
		}
		return convertView;
	}

	class ViewHolder {
		/**
		 * Every field here is written on every getView call, so nothing carries over from the
		 * entry a reused cell showed before.
		 */
		NetworkImageView hotDoctorImage;
		TextView hotDoctorOffice;
		TextView hotDoctorName;

	}
}
