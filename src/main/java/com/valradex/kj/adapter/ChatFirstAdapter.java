/*
 * Renders a chat's message history as user and doctor bubbles, and tells them apart by the
 * signed-in user rather than by the doctor. The constructor stores the Chat returned by
 * CommonUtil.addInfoToHistory, takes the shared Volley ImageLoader and logs the chat as JSON. A
 * message counts as the user's when its from value equals the stored user token, ignoring case,
 * and every other sender is drawn as the doctor. getView inflates the layout for that type, sets
 * the text parsed from the message's JSON data, and loads the doctor avatar only on doctor rows.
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
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.Chat;
import com.valradex.kj.model.ChatData;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.json.ToJsonUtil;
import com.valradex.kj.utils.log.IWLog;

@SuppressLint("InflateParams")
public class ChatFirstAdapter extends BaseAdapter {

	public static final String TAG = "ChatFirstAdapter";
	private static final int TYPE_USER = 0;
	private static final int TYPE_DOCTOR = 1;
	/**
	 * getItemViewType must stay within 0 to TYPE_MAX_COUNT - 1 for ListView's recycler, which
	 * keeps one pool per type.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_DOCTOR + 1;

	LayoutInflater mInflater;
	Context context;
	Chat chat;
	ImageLoader mImageLoader;

	public ChatFirstAdapter(Context context, Chat chat) {
		super();
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.chat = CommonUtil.addInfoToHistory(chat);
		mImageLoader = MyVolley.getImageLoader();
		// This serialises the constructor argument, not the value returned by addInfoToHistory
		// that the adapter keeps.
		IWLog.i(TAG, ToJsonUtil.chatToJson(chat));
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
		// The stored token is the receiver of the call, so it must be non-null here, and a null
		// from gives false, which makes a doctor row. Token "AbC" with from "abc" gives TYPE_USER.
		if (ValraDexPreference.getUserToken(context).equalsIgnoreCase(type)) {
			return TYPE_USER;
		} else {
			return TYPE_DOCTOR;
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
		// A recycled view always has the same type as this position, so its tagged holder fits the
		// branch below.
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
		// The text comes from the message's JSON data and not from the message object itself.
		ChatData chatDataUser = JsonUtil
				.parseChatDataFromJson(chat.getMsg().getHistory().getMsg()
						.get(position).getData());
		mHolder.chatText.setText(chatDataUser.getText());
		switch (type) {
		case TYPE_DOCTOR:
			String doctorImageKey = chat.getMsg().getDoctorinfo().getPic();
			if (doctorImageKey != null) {
				// Key "abc" gives URL_IMAGE + "?key=abc&type=90" + GET_IMAGE_VERSION_CODE.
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
		 * This is null for user rows, since only the doctor layout has an image view.
		 */
		NetworkImageView doctorImage;
	}

}
