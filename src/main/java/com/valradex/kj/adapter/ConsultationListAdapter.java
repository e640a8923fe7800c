/*
 * Backs the consultation list, one row per Question in a QuestionList, showing the question title
 * next to details from its first reply. The constructor keeps the QuestionList as given and takes
 * the shared Volley ImageLoader. getCount and getItem read its msg list directly, while getView
 * fills a new or recycled row through a ViewHolder. The doctor name, title, hospital text, reply,
 * time and avatar all come from getReplys().get(0).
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
import com.valradex.kj.model.Question;
import com.valradex.kj.model.QuestionList;
import com.valradex.kj.utils.time.MyTimeUtil;

@SuppressLint("InflateParams")
public class ConsultationListAdapter extends BaseAdapter {

	public static final String TAG = "ConsultationListAdapter";
	LayoutInflater mInflater;
	Context context;

	ImageLoader mImageLoader;
	QuestionList questionList;

	public ConsultationListAdapter(Context context, QuestionList questionList) {
		super();
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.questionList = questionList;
		mImageLoader = MyVolley.getImageLoader();
	}

	@Override
	public int getCount() {
		return questionList.getMsg().size();
	}

	@Override
	public Object getItem(int position) {
		return questionList.getMsg().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// Each child view is looked up once per inflated row and cached in the tag, so recycled
		// rows skip findViewById.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.consultation_item_layout,
					null);
			mHolder.consultationText = (TextView) convertView
					.findViewById(R.id.consultation_text);
			mHolder.doctorAvatar = (NetworkImageView) convertView
					.findViewById(R.id.doctor_avatar);
			mHolder.doctorNameText = (TextView) convertView
					.findViewById(R.id.doctor_name_text);
			mHolder.doctorTitleText = (TextView) convertView
					.findViewById(R.id.doctor_title_text);
			mHolder.doctorHosText = (TextView) convertView
					.findViewById(R.id.doctor_hos_text);
			mHolder.doctorReplyContentText = (TextView) convertView
					.findViewById(R.id.doctor_reply_content_text);
			mHolder.consultationTimeText = (TextView) convertView
					.findViewById(R.id.consultation_time_text);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// Every question must have at least one reply, since each field below reads index 0 of
		// getReplys() and an empty list throws IndexOutOfBoundsException.
		Question question = questionList.getMsg().get(position);
		mHolder.consultationText.setText(question.getTitle());
		mHolder.doctorNameText.setText(question.getReplys().get(0).getDname());
		mHolder.doctorTitleText
				.setText(question.getReplys().get(0).getDtitle());
		// The two names are joined with no separator, so "A" and "B" show as "AB".
		mHolder.doctorHosText.setText(question.getReplys().get(0).getHname()
				+ question.getReplys().get(0).getOname());
		mHolder.doctorReplyContentText.setText(question.getReplys().get(0)
				.getReply());
		// The reply's getDateadd() value is turned into display text by MyTimeUtil.TimeStamp2Date.
		mHolder.consultationTimeText.setText(MyTimeUtil
				.TimeStamp2Date(question.getReplys().get(0).getDateadd()));
		String doctorImageKey = question.getReplys().get(0).getDpic();
		// With a null picture key the avatar is not requested, and a recycled row's avatar is cleared.
		if (doctorImageKey != null) {
			// Key "abc" gives URL_IMAGE + "?key=abc&type=90" + GET_IMAGE_VERSION_CODE.
			String doctorAvatarUrl = ValraDexURL.URL_IMAGE + "?key="
					+ doctorImageKey + "&type=" + 90
					+ ValraDexURL.GET_IMAGE_VERSION_CODE;
			mHolder.doctorAvatar.setImageUrl(doctorAvatarUrl, mImageLoader);
		} else {
			mHolder.doctorAvatar.setImageUrl(null, mImageLoader);
		}
		return convertView;
	}

	class ViewHolder {
		/**
		 * All six text views are set on every getView call, so a recycled row never keeps stale
		 * text.
		 */
		private TextView consultationText, doctorNameText, doctorTitleText,
				doctorHosText, doctorReplyContentText, consultationTimeText;
		private NetworkImageView doctorAvatar;
	}
}
