/*
 * Feeds a ListView with the message history of one Chat, drawing each message as either a user
 * bubble or a doctor bubble that also carries the doctor's avatar. The constructor passes the chat
 * through CommonUtil.addInfoToHistory and keeps what it returns, and every later call reads the
 * history list from that stored object. getItemViewType picks the bubble by comparing each sender
 * with the doctor id. getView uses that type both to inflate the matching layout and to decide
 * whether to load the avatar through the shared Volley ImageLoader.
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
import com.valradex.kj.model.Chat;
import com.valradex.kj.model.ChatData;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.json.JsonUtil;

@SuppressLint("InflateParams")
public class ChatAdapter extends BaseAdapter {
	public static final String TAG = "ChatAdapter";

	private static final int TYPE_USER = 0;
	private static final int TYPE_DOCTOR = 1;
	/**
	 * There are two row layouts, and ListView requires getItemViewType to return values from 0 to
	 * TYPE_MAX_COUNT - 1, so this comes to 2.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_DOCTOR + 1;

	LayoutInflater mInflater;
	Context context;
	Chat chat;
	ImageLoader mImageLoader;

	public ChatAdapter(Context context, Chat chat) {
		super();
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.chat = CommonUtil.addInfoToHistory(chat);
		mImageLoader = MyVolley.getImageLoader();
	}

	@Override
	public int getCount() {
		return chat.getMsg().getHistory().getMsg().size();
	}

	@Override
	public Object getItem(int position) {
		return chat.getMsg().getHistory().getMsg().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		String type = chat.getMsg().getHistory().getMsg().get(position)
				.getFrom();
		// The sender is parsed as an int, so every message's from value must be numeric or this
		// throws NumberFormatException. With doctor id 17, from "17" gives TYPE_DOCTOR and from
		// "5" gives TYPE_USER.
		if (chat.getMsg().getDoctorinfo().getId() == Integer.parseInt(type)) {
			return TYPE_DOCTOR;
		} else {
			return TYPE_USER;
		}
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder mHolder;
		// ListView only hands back a convertView of the same view type, so the holder read from
		// its tag always matches the layout inflated for this type.
		if (convertView == null) {
			mHolder = new ViewHolder();
			switch (type) {
			case TYPE_USER:
				convertView = mInflater.inflate(
						R.layout.consultation_details_item_user_layout, null);
				mHolder.chatText = (TextView) convertView
						.findViewById(R.id.user_chat_text);
				break;

			case TYPE_DOCTOR:
				convertView = mInflater.inflate(
						R.layout.consultation_details_item_doctor_layout, null);
				mHolder.chatText = (TextView) convertView
						.findViewById(R.id.doctor_chat_text);
				mHolder.doctorImage = (NetworkImageView) convertView
						.findViewById(R.id.doctor_image);
				break;
			}
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// The stored message body is JSON text, and only the text field parsed from it is shown.
		ChatData chatDataUser = JsonUtil
				.parseChatDataFromJson(chat.getMsg().getHistory().getMsg()
						.get(position).getData());
		mHolder.chatText.setText(chatDataUser.getText());
		switch (type) {
		case TYPE_DOCTOR:
			String doctorImageKey = chat.getMsg().getDoctorinfo().getPic();
			if (doctorImageKey != null) {
				// With key "abc" the URL is URL_IMAGE + "?key=abc&type=90" followed by
				// GET_IMAGE_VERSION_CODE.
				String doctorAvatarUrl = ValraDexURL.URL_IMAGE + "?key="
						+ doctorImageKey + "&type=" + 90
						+ ValraDexURL.GET_IMAGE_VERSION_CODE;
				mHolder.doctorImage.setImageUrl(doctorAvatarUrl, mImageLoader);
			}
			break;

		case TYPE_USER:
			break;
		}
		return convertView;
	}

	class ViewHolder {
		TextView chatText;
		/**
		 * This stays null in user rows and is read only in the TYPE_DOCTOR branch.
		 */
		NetworkImageView doctorImage;
	}

}
