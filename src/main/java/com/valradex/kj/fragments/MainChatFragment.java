/*
 * Shows the signed-in user's consultation chats and checks for new replies every 10 seconds while
 * the page is visible and resumed. initMyConsultationListData loads the chat list, builds the
 * adapter, and records up to five question ids in questionids and chatCount.
 * myQuestionListNewReply sends those ids and copies unread count, chat id and doctor id from each
 * matching reply into the rows, reloading the list when a row lacks doctor info. It runs once in
 * onResume and then from MyTimerTask, which schedulePoll replaces each time; onStop and
 * setUserVisibleHint cancel the task, and onDestroy ends the timer.
 */
package com.valradex.kj.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valradex.kj.R;
import com.valradex.kj.activities.ChatActivity;
import com.valradex.kj.activities.ChatFirstActivity;
import com.valradex.kj.adapter.MyConsultationListAdapter;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.MyQuestionListNewReply;
import com.valradex.kj.model.QuestionIdsItemChatModel;
import com.valradex.kj.model.UserChatList;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;
import com.valradex.kj.views.circularprogressbar.CircularProgressDrawable;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainChatFragment extends Fragment {
	public static final String TAG = "MainChatFragment";

	// View
	ProgressBar pb;

	/**
	 * Null until the first chat-list response; item clicks and poll responses read it.
	 */
	UserChatList userChatList;
	/**
	 * Number of leading rows, at most 5, whose ids are in questionids; the poll loop checks only
	 * these rows.
	 */
	int chatCount;
	/**
	 * Comma-joined question ids of the first chatCount rows; null before the first chat-list
	 * response.
	 */
	String questionids;
	MyConsultationListAdapter myConsultationListAdapter;
	ListView myConsultationList;

	/**
	 * One Timer for the fragment's whole life; tasks are replaced on it, and it is cancelled only
	 * in onDestroy, after which it accepts no more tasks.
	 */
	Timer timer = new Timer();
	MyTimerTask task;

	// Volley
	RequestQueue requestQueue;

	public static MainChatFragment newInstance(int num, Context mContext) {
		MainChatFragment f = new MainChatFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Polling stops while the page is not visible to the user, and starts again when it is.
		if (!isVisibleToUser) {
			if (null != task) {
				task.cancel();
			}
		} else if (isResumed()) {
			// Only when resumed; before that, onResume schedules the poll itself.
			schedulePoll();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_chat_layout, container, false);
		initView(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// An immediate check, since the timer's first run is 10 seconds away.
		myQuestionListNewReply();
		schedulePoll();
	}

	/**
	 * A TimerTask can be scheduled only once, so the old task (which a pause without a stop left
	 * running) is cancelled and a new one created. The first run comes 10000 ms later, then one
	 * every 10000 ms.
	 */
	private void schedulePoll() {
		if (null != task) {
			task.cancel();
		}
		task = new MyTimerTask();
		timer.schedule(task, 10000, 10000); // 延时10000ms后执行，每10000ms执行一次
	}

	@Override
	public void onStop() {
		if (null != task) {
			task.cancel();
		}
		// Cancelling by tag stops responses arriving after the stop, which would update the list
		// and could start a reload.
		if (null != requestQueue) {
			requestQueue.cancelAll(this);
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Timer.cancel ends the timer's thread; nothing can be scheduled on it afterwards.
		timer.cancel();
		super.onDestroy();
	}

	private void initView(View v) {
		// View
		pb = (ProgressBar) v.findViewById(R.id.progressBar);
		pb.setIndeterminateDrawable(new CircularProgressDrawable.Builder(
				getActivity())
				.colors(getResources().getIntArray(R.array.gplus_colors))
				.sweepSpeed(1f).strokeWidth(10f)
				.style(CircularProgressDrawable.Style.ROUNDED).build());

		// Logged-out users get no list: the progress bar is hidden, myConsultationList stays null,
		// and chatCount stays 0 so polls change nothing.
		if (ValraDexPreference.getLoginFlag(getActivity())) {
			myConsultationList = (ListView) v
					.findViewById(R.id.my_consultation_list);
			initMyConsultationListData();
			myConsultationList.setOnItemClickListener(mListOnItemClick);
		} else {
			pb.setVisibility(View.INVISIBLE);
		}
	}

	AdapterView.OnItemClickListener mListOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 有新回答的
			if (userChatList.getMsg().get(position).getChatid() != 0) {
				// A nonzero chatid, from the list or copied in by a poll, opens ChatActivity; a
				// zero one opens ChatFirstActivity and shows a toast saying there is no answer
				// yet.
				Intent goChatIntent = new Intent(getActivity(),
						ChatActivity.class);
				goChatIntent.putExtra("user_chat_list_item",
						userChatList.getMsg().get(position));
				startActivity(goChatIntent);
			} else {
				Intent goChatFirstIntent = new Intent(getActivity(),
						ChatFirstActivity.class);
				goChatFirstIntent.putExtra("user_chat_list_item",
						userChatList.getMsg().get(position));
				startActivity(goChatFirstIntent);
				Toast.makeText(getActivity(),
						getResources().getString(R.string.consultation_no_answer),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's own thread and only builds and queues a request.
			IWLog.i(TAG, "MyTimerTask run");
			myQuestionListNewReply();
		}

	}

	// 调用有新回复的API
	private void myQuestionListNewReply() {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST
				+ ValraDexURL.REQUEST_MY_QUESTION_LIST_NEW_REPLY;
		Map<String, String> apiMyQuestionListNewReplyParmas = new HashMap<String, String>();
		apiMyQuestionListNewReplyParmas.put("userid",
				ValraDexPreference.getUserToken(getActivity()));
		// Sends the ids built by the most recent chat-list response.
		apiMyQuestionListNewReplyParmas.put("questionids", questionids);
		IWLog.i(TAG, "questionids:" + questionids);

		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(getActivity(), url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response -> " + response.toString());
						// 有新回复 的集合
						MyQuestionListNewReply myQuestionListNewReply = JsonUtil
								.parseMyQuestionListNewReplyFromJson(response
										.toString());
						// Until the chat list arrives chatCount is 0, so nothing is read from the
						// null userChatList. Matching is by question id, and only the first chat
						// of a match is copied into the row. A row that had no answer has no doctor
						// yet, so the list is then reloaded with it.
						boolean reload = false;
						for (int i = 0; i < chatCount; i++) {
							for (int j = 0; j < myQuestionListNewReply.getMsg()
									.getQuestionids().size(); j++) {
								if (userChatList.getMsg().get(i)
										.getQuestionid() == myQuestionListNewReply
										.getMsg().getQuestionids().get(j)
										.getQuestionid()) {
									if (myQuestionListNewReply.getMsg()
											.getQuestionids().get(j).getChats()
											.size() > 0) {
										QuestionIdsItemChatModel questionIdsItemChatModel = myQuestionListNewReply
												.getMsg().getQuestionids()
												.get(j).getChats().get(0);
										userChatList.getMsg().get(i)
												.setUnreadnum(questionIdsItemChatModel
														.getUnread());
										userChatList.getMsg().get(i)
												.setChatid(questionIdsItemChatModel
														.getChatid());
										userChatList.getMsg().get(i)
												.setDoctorid(questionIdsItemChatModel
														.getDoctorid());
										reload |= userChatList.getMsg().get(i)
												.getDoctorinfo() == null;
									}
								}
							}
						}
						// Skips the refresh when a poll answers before the chat list and its
						// adapter exist.
						if (null != myConsultationListAdapter
								&& null != userChatList) {
							myConsultationListAdapter.notifyDataSetChanged();
						}
						if (reload) {
							initMyConsultationListData();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				}, apiMyQuestionListNewReplyParmas);

		request.setTag(this);
		requestQueue.add(request);

	}

	// 调用我的咨询列表接口
	private void initMyConsultationListData() {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST
				+ ValraDexURL.REQUEST_USERCHATLIST;
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", ValraDexPreference.getUserToken(getActivity())); // 用户id
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(getActivity(), url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response -> " + response.toString());
						// Hidden before parsing, so the spinner goes away whatever the response
						// holds.
						pb.setVisibility(View.INVISIBLE);
						userChatList = JsonUtil
								.parseUserChatListFromJson(response.toString());
						myConsultationListAdapter = new MyConsultationListAdapter(
								getActivity(), userChatList);
						myConsultationList
								.setAdapter(myConsultationListAdapter);
						// Capped at 5; for example 12 chats gives chatCount 5, so only the first
						// five rows are polled.
						chatCount = userChatList.getMsg().size();
						if (chatCount > 5) {
							chatCount = 5;
						}
						// Rebuilt from scratch on every load; for example ids 7, 9 and 12 give
						// "7,9,12".
						questionids = "";
						boolean firstFlag = true;
						for (int i = 0; i < chatCount; i++) {
							if (firstFlag) {
								questionids += String
										.valueOf(userChatList.getMsg().get(i)
												.getQuestionid());
								firstFlag = false;
							} else {
								questionids += ","
										+ String.valueOf(userChatList.getMsg()
												.get(i).getQuestionid());
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
						// On failure only the spinner is hidden; userChatList, chatCount and
						// questionids keep their previous values.
						pb.setVisibility(View.INVISIBLE);
					}
				}, params);

		request.setTag(this);
		requestQueue.add(request);
	}
}
