/*
 * Feeds a grid with at most nine office entries taken from an Offices object, each cell showing
 * the entry's name and an icon. getCount caps the count, so getItem and getView are only asked for
 * the first nine positions. getView inflates a cell once, keeps its two child views in a
 * ViewHolder stored as the view's tag, and refills recycled cells on later calls. The icon comes
 * from matching the entry's numeric id against a fixed table of drawables.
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
import com.valradex.kj.model.Offices;

@SuppressLint("InflateParams")
public class HotOfficesGridAdapter extends BaseAdapter {
	public static final String TAG = HotOfficesGridAdapter.class.getSimpleName();
	/**
	 * Created once from the constructor's context and reused for every inflated cell.
	 */
	LayoutInflater mInflater;
	Context context;
	Offices offices;

	public HotOfficesGridAdapter(Context context, Offices offices) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.offices = offices;
	}

	@Override
	public int getCount() {
		// Returns the smaller of the list size and nine: 12 entries give 9 cells, 5 entries give
		// 5.
		return offices.getMsg().size() < 9 ? offices.getMsg().size() : 9;
	}

	@Override
	public Object getItem(int position) {
		// Has no bounds check of its own, because the grid only asks for positions below getCount,
		// which stays within the first nine entries.
		return offices.getMsg().get(position);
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
			// Inflated with a null parent, so the layout root's layout params are not applied; the
			// matching lint warning is suppressed on the class.
			convertView = mInflater.inflate(R.layout.hot_office_grid_item_layout, null);
			mHolder.hotOfficeName = (TextView) convertView.findViewById(R.id.hot_office_name);
			mHolder.hotOfficeImage = (ImageView) convertView.findViewById(R.id.hot_office_image);
			// The holder travels with the view as its tag, so a recycled cell skips the
			// findViewById lookups.
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.hotOfficeName.setText(offices.getMsg().get(position).getName());
		// pick the icon by parent office id
		switch (offices.getMsg().get(position).getId()) {
		// Each case maps one exact id to one drawable; there are no ranges.
		case 10:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_weizhengxing);
			break;
		case 11:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_fuke);
			break;
		case 12:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_chanke);
			break;
		case 13:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_pifuke);
			break;
		case 14:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_yanke);
			break;
		case 16:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_kouqiang);
			break;
		case 17:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_nanke);
			break;
		case 18:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_gangchang);
			break;
		case 19:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_qianliexian);
			break;
		case 20:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_jiakang);
			break;
		case 21:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_ganbing);
			break;
		case 23:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_gutou);
			break;
		case 24:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_dianxian);
			break;
		case 25:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_buyunbuyu);
			break;
		case 26:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_xinzang);
			break;
		case 27:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_shenjing);
			break;
		case 28:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_erbihou);
			break;
		case 29:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_weichang);
			break;
		case 30:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_tangniaobing);
			break;
		case 31:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_zhongliu);
			break;
		case 1347:
			mHolder.hotOfficeImage.setImageResource(R.drawable.office_yechou);
			break;
		default:
			break;
		}

		return convertView;
	}

	/**
	 * Holds the two child views of one cell, one instance per inflated cell.
	 */
	class ViewHolder {
		TextView hotOfficeName;
		ImageView hotOfficeImage;
	}
}
