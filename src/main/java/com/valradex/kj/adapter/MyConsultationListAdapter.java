/*
 * Lists a user's consultations from a UserChatList and draws each row with one of three layouts,
 * picked by the row's state. getItemViewType and getViewTypeCount let the list keep a separate
 * recycle pool per type, so getView only receives a convertView built for the same type, and its
 * ViewHolder holds the views that layout filled in. On each call getView parses the item's last
 * message JSON into ChatData, sets an unread badge, and then fills the fields for that type.
 * Doctor rows also get the doctor's details, a formatted last time and an avatar loaded through
 * Volley's shared ImageLoader.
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
import com.valradex.kj.model.ChatData;
import com.valradex.kj.model.UserChatList;
import com.valradex.kj.model.UserChatListItem;
import com.valradex.kj.model.UserChatListItemDoctorInfo;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.time.MyTimeUtil;

@SuppressLint("InflateParams")
public class MyConsultationListAdapter extends BaseAdapter {
	public static final String TAG = MyConsultationListAdapter.class.getSimpleName();
	LayoutInflater mInflater;
	Context context;
	ImageLoader mImageLoader;
	UserChatList userChatList;

	private static final int TYPE_NO_ANSWER = 0;
	private static final int TYPE_LAST_USER = 1;
	private static final int TYPE_LAST_DOCTOR = 2;
	/**
	 * There are three types, so getItemViewType must return 0, 1 or 2 to stay below this count.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_LAST_DOCTOR + 1;

	public MyConsultationListAdapter(Context context, UserChatList userChatList) {
		this.context = context;
		this.userChatList = userChatList;
		mInflater = LayoutInflater.from(context);
		// Shared loader from MyVolley, used for every avatar in the list.
		mImageLoader = MyVolley.getImageLoader();
	}

	@Override
	public int getCount() {
		return userChatList.getMsg().size();
	}

	@Override
	public Object getItem(int position) {
		return userChatList.getMsg().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// The chatid test comes first, so getType is only read for rows that have a chat. For
		// example, chatid 7 with type "Doctor" yields TYPE_LAST_DOCTOR, because the match ignores
		// case.
		UserChatListItem userChatListItem = userChatList.getMsg().get(position);
		// no chat yet, last message from the user, or last message from the doctor
		return userChatListItem.getChatid() == 0 ? TYPE_NO_ANSWER : userChatListItem.getType()
				.equalsIgnoreCase("user") ? TYPE_LAST_USER : userChatListItem.getType()
				.equalsIgnoreCase("doctor") ? TYPE_LAST_DOCTOR : super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Computed again here, so the inflate branch and the fill branch agree with the type the
		// list used to pick convertView.
		int type = getItemViewType(position);
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			switch (type) {
			case TYPE_NO_ANSWER:
				convertView = mInflater.inflate(R.layout.my_consultation_list_no_answer_item_layout, null);
				mHolder.consultationText = (TextView) convertView.findViewById(R.id.consultation_text);
				mHolder.unRead = (TextView) convertView.findViewById(R.id.consultation_count_text);
				break;
			case TYPE_LAST_USER:
				convertView = mInflater.inflate(R.layout.my_consultation_list_user_item_layout, null);
				mHolder.consultationText = (TextView) convertView.findViewById(R.id.consultation_text);
				mHolder.unRead = (TextView) convertView.findViewById(R.id.consultation_count_text);
				break;
			case TYPE_LAST_DOCTOR:
				convertView = mInflater.inflate(R.layout.my_consultation_list_doctor_item_layout, null);
				mHolder.doctorAvatar = (NetworkImageView) convertView.findViewById(R.id.doctor_avatar);
				mHolder.doctorNameText = (TextView) convertView.findViewById(R.id.doctor_name_text);
				mHolder.doctorTitleText = (TextView) convertView.findViewById(R.id.doctor_title_text);
				mHolder.doctorHosText = (TextView) convertView.findViewById(R.id.doctor_hos_text);
				mHolder.doctorReplyContentText = (TextView) convertView.findViewById(R.id.doctor_reply_content_text);
				mHolder.consultationTimeText = (TextView) convertView.findViewById(R.id.consultation_time_text);
				mHolder.unRead = (TextView) convertView.findViewById(R.id.consultation_count_text);
				break;
			}
			// Only the views of the chosen layout are set in the holder; the others stay null and
			// are not used by the fill switch below for that type.
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		UserChatListItem userChatListItem = userChatList.getMsg().get(position);
		// The last message is held as JSON text and is parsed on every bind, including for
		// recycled rows.
		ChatData chatData = JsonUtil.parseChatDataFromJson(userChatListItem.getLastmsg());
		UserChatListItemDoctorInfo userChatListItemDoctorInfo = userChatListItem.getDoctorinfo();
		
		// All three layouts have the count view, so this runs for every type. INVISIBLE rather
		// than GONE keeps the badge's space in the row.
		if(userChatListItem.getUnreadnum() > 0){
			mHolder.unRead.setVisibility(View.VISIBLE);
			mHolder.unRead.setText(String.valueOf(userChatListItem.getUnreadnum()));
		}else{
			mHolder.unRead.setVisibility(View.INVISIBLE);
		}
		switch (type) {
		case TYPE_NO_ANSWER:
			mHolder.consultationText.setText(chatData.getText());
			break;
		case TYPE_LAST_USER:
			mHolder.consultationText.setText(chatData.getText());
			break;
		case TYPE_LAST_DOCTOR:
			mHolder.doctorNameText.setText(userChatListItemDoctorInfo.getDname());
			mHolder.doctorTitleText.setText(userChatListItemDoctorInfo.getDtitle());
			mHolder.doctorHosText.setText(userChatListItemDoctorInfo.getHname());
			mHolder.doctorReplyContentText.setText(chatData.getText());
			// lasttime is passed to MyTimeUtil as its decimal string for display.
			mHolder.consultationTimeText.setText(MyTimeUtil.TimeStamp2Date(String.valueOf(userChatListItem
					.getLasttime())));
			String doctorImageKey = userChatListItemDoctorInfo.getDpic();
			// With no dpic the avatar is given no URL, which clears what a recycled row showed.
			if(doctorImageKey != null){
				// The URL is URL_IMAGE, then ?key= with the dpic key, then &type=90, then
				// GET_IMAGE_VERSION_CODE appended as is; a key of abc gives
				// URL_IMAGE?key=abc&type=90 followed by that code.
				String doctorAvatarUrl = new StringBuilder(ValraDexURL.URL_IMAGE).append("?key=").append(doctorImageKey)
						.append("&type=90").append(ValraDexURL.GET_IMAGE_VERSION_CODE).toString();
				mHolder.doctorAvatar.setImageUrl(doctorAvatarUrl, mImageLoader);
			} else {
				mHolder.doctorAvatar.setImageUrl(null, mImageLoader);
			}
			break;
		}

		return convertView;
	}

	/**
	 * Shared by all three layouts, and each type fills only its own fields.
	 */
	public static class ViewHolder {
		private NetworkImageView doctorAvatar;
		private TextView doctorNameText, doctorTitleText, doctorHosText, doctorReplyContentText, consultationTimeText,
				consultationText, unRead;
	}
}
