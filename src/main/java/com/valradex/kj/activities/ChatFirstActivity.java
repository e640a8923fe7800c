/*
 * Shows a one-to-one chat for one question. It starts from a placeholder conversation built from
 * the launching intent and switches to the server's conversation once a reply exists. A reply
 * check runs at once and then every 10 s on a Timer. When it finds a chat id, chatInfo loads that
 * chat, swaps in a new adapter and starts SimpleChatThread, which long-polls a notice URL and
 * calls chatPoll whenever a notice names the open chat. chatPoll and chatPost append messages to
 * the chat's history list, and requests are tagged with the activity so onStop can cancel them
 * along with the timer task and the polling thread.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valradex.kj.R;
import com.valradex.kj.adapter.ChatFirstAdapter;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.Chat;
import com.valradex.kj.model.ChatCome;
import com.valradex.kj.model.ChatData;
import com.valradex.kj.model.ChatDetails;
import com.valradex.kj.model.ChatDetailsHistory;
import com.valradex.kj.model.ChatDetailsHistoryItem;
import com.valradex.kj.model.ChatDetailsInfoItem;
import com.valradex.kj.model.MyQuestionListNewReply;
import com.valradex.kj.model.NewQuestion;
import com.valradex.kj.model.QuestionIdsItem;
import com.valradex.kj.model.QuestionIdsItemChatModel;
import com.valradex.kj.model.ResponseMessage;
import com.valradex.kj.model.UserChatListItem;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.https.HttpUtil;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.json.ToJsonUtil;
import com.valradex.kj.utils.log.IWLog;
import com.valradex.kj.views.circularprogressbar.CircularProgressDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 聊天界面（一对一）
 * 
 */
@SuppressLint("InflateParams")
public class ChatFirstActivity extends BaseActivity implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Log tag used by every IWLog call in this activity.
	 */
	public static final String TAG = "ChatFirstActivity";
	
	ActionBar actionBar;
	Button backBtn;
	ListView consultationDetailsList;
	ProgressBar pb;
	SwipeRefreshLayout mSwipeLayout;
	/**
	 * Fetched again from MyVolley before each request; onStop cancels everything in it that is
	 * tagged with this activity.
	 */
	RequestQueue requestQueue;
	EditText chatEdit;
	Button chatSendBtn;

	ChatFirstAdapter chatFirstAdapter;
	/**
	 * The current long-polling thread; chatInfo and onRestart start a new one and onStop
	 * interrupts it.
	 */
	SimpleChatThread simpleChatThread;
	/**
	 * Starts as the local placeholder, which has no doctor info, and is replaced by the server's
	 * chat in chatInfo; a null doctor info is how onRestart and onClick tell the two apart.
	 */
	Chat chat;
	UserChatListItem userChatListItem;

	/**
	 * One Timer for the activity's whole life; reply-check tasks are scheduled on it and onDestroy
	 * cancels it.
	 */
	Timer timer = new Timer();
	/**
	 * The reply-check task now scheduled, if any; it is cancelled when a reply chat is found and
	 * when the activity stops.
	 */
	MyTimerTask task;
	/**
	 * Id of the question this chat belongs to, taken from the intent and sent with every reply
	 * check.
	 */
	String questionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_first_layout);
		// Builds the views, shows the placeholder chat and starts the reply check.
		initView();
	}

	/**
	 * Activity 退出时要cancel掉请求队列，相对应的，线程要中断掉，
	 * 同时，把 task 给cancel掉
	 */
	@Override
	public void onStop() {
		// Stops further reply checks while the Timer itself stays usable for onRestart.
		if (task != null) {
			task.cancel();
		}
		// Drops pending and in-flight requests tagged with this activity, so their listeners do
		// not run after the stop.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		if (simpleChatThread != null) {
			simpleChatThread.interrupt();
		}
		// HttpUtil keeps its connection in a static field and it is disconnected here on the main
		// thread; a NetworkOnMainThreadException from that is only logged, so the stop still
		// completes.
		if (HttpUtil.conn != null) {
			try {
				HttpUtil.conn.disconnect();
			} catch (NetworkOnMainThreadException e) {
				IWLog.i(TAG, "android.os.NetworkOnMainThreadException");
			}
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The stop ended the reply check or the poll, so whichever was running starts again.
		if (chat.getMsg().getDoctorinfo() == null) {
			task = new MyTimerTask();
			timer.schedule(task, 10 * 1000, 10 * 1000);
		} else {
			simpleChatThread = new SimpleChatThread();
			simpleChatThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		// Timer.cancel ends the Timer's thread and discards any task still scheduled on it.
		timer.cancel();
		super.onDestroy();
	}

	private void initView() {
		// Replaces the action bar content with a custom layout on a white background, whose back
		// button closes the chat.
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		Resources r = getResources();
		Drawable myDrawable = r.getDrawable(R.color.white);
		actionBar.setBackgroundDrawable(myDrawable);
		View viewTitleBar = LayoutInflater.from(this).inflate(
				R.layout.public_actionbar_layout, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		actionBar.setCustomView(viewTitleBar, lp);
		backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		consultationDetailsList = (ListView) findViewById(R.id.consultation_details_list);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setIndeterminateDrawable(new CircularProgressDrawable.Builder(this)
				.colors(getResources().getIntArray(R.array.gplus_colors))
				.sweepSpeed(1f).strokeWidth(10f)
				.style(CircularProgressDrawable.Style.ROUNDED).build());
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		chatEdit = (EditText) findViewById(R.id.chat_edit);
		chatSendBtn = (Button) findViewById(R.id.chat_send_btn);
		chatSendBtn.setOnClickListener(this);

		// The placeholder has an empty history list and one info item holding the question or last
		// message, so the list shows something before the server's chat is loaded.
		chat = new Chat();
		chat.setResult(true);
		ChatDetailsInfoItem chatDetailsInfoItem = new ChatDetailsInfoItem();
		
		// judge if question is new
		if (getIntent().getExtras().containsKey("new_question")) {
			// A new question arrives as a NewQuestion whose msg holds the question id, with the
			// typed text under "question_text"; this item gets no time.
			NewQuestion newQuestion = (NewQuestion) getIntent().getExtras()
					.get("new_question");
			questionId = newQuestion.getMsg().toString();
			String questionText = getIntent().getExtras().getString(
					"question_text");
			chatDetailsInfoItem.setData(questionText);
			chatDetailsInfoItem.setFrom(ValraDexPreference
					.getUserToken(getApplicationContext()));
		} else {
			// Otherwise the intent must carry a UserChatListItem; its lastmsg is JSON parsed into
			// ChatData for the text, and its lasttime becomes the item's time.
			userChatListItem = (UserChatListItem) getIntent().getExtras().get(
					"user_chat_list_item");
			questionId = String.valueOf(userChatListItem.getQuestionid());
			ChatData chatDataUser = JsonUtil
					.parseChatDataFromJson(userChatListItem.getLastmsg());
			chatDetailsInfoItem.setData(chatDataUser.getText());
			chatDetailsInfoItem.setFrom(ValraDexPreference
					.getUserToken(getApplicationContext()));
			chatDetailsInfoItem.setTime(userChatListItem.getLasttime());
		}
		ChatDetails chatDetails = new ChatDetails();
		ChatDetailsHistory chatDetailsHistory = new ChatDetailsHistory();
		List<ChatDetailsHistoryItem> chatDetailsHistoryItemList = new ArrayList<ChatDetailsHistoryItem>();
		chatDetailsHistory.setMsg(chatDetailsHistoryItemList);
		chatDetails.setHistory(chatDetailsHistory);
		List<ChatDetailsInfoItem> chatDetailsInfoItemList = new ArrayList<ChatDetailsInfoItem>();
		chatDetailsInfoItemList.add(chatDetailsInfoItem);
		chatDetails.setInfo(chatDetailsInfoItemList);
		chat.setMsg(chatDetails);
		// Logs the placeholder chat as JSON.
		IWLog.i(TAG, ToJsonUtil.chatToJson(chat));
		chatFirstAdapter = new ChatFirstAdapter(this, chat);
		consultationDetailsList.setAdapter(chatFirstAdapter);
		// The placeholder is already on screen, so the spinner is hidden without waiting for the
		// network.
		pb.setVisibility(View.GONE);
		// The first reply check runs at once; the timer below repeats it.
		myQuestionListNewReply();

		//启动定时器
		task = new MyTimerTask();
		// First check runs 10 s after opening, then every 10 s, on the Timer's own thread. It
		// stops once a reply chat is found or the activity stops. A cancelled TimerTask cannot be
		// scheduled again, so onRestart schedules a new one.
		timer.schedule(task, 10 * 1000, 10 * 1000);
	}

	/**
	 * detect if new chat for the question asked
	 */
	private void myQuestionListNewReply() {
		// Asks the server whether this question has a chat with a reply; sent from initView and
		// then from each MyTimerTask run.
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST
				+ ValraDexURL.REQUEST_MY_QUESTION_LIST_NEW_REPLY;

		Map<String, String> apiMyQuestionListNewReplyParmas = new HashMap<String, String>();
		apiMyQuestionListNewReplyParmas.put("userid",
				ValraDexPreference.getUserToken(this));
		// Only one id is sent, so the first questionids entry in the response is read as this
		// question's.
		apiMyQuestionListNewReplyParmas.put("questionids", questionId);
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response -> " + response.toString());
						MyQuestionListNewReply myQuestionListNewReply = JsonUtil
								.parseMyQuestionListNewReplyFromJson(response
										.toString());
						// Only the first chat of that entry is used; an empty chats list means no
						// reply yet, and the next timer run checks again.
						if (myQuestionListNewReply.getMsg().getQuestionids()
								.get(0).getChats().size() > 0) {
							String chatId = String
									.valueOf(myQuestionListNewReply.getMsg()
											.getQuestionids().get(0).getChats()
											.get(0).getChatid());
							// Loads the found chat, then cancels the reply check, because from
							// here on new messages arrive through the polling thread.
							chatInfo(chatId);
							//去掉定时器
							if (task != null) {
								task.cancel();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				}, apiMyQuestionListNewReplyParmas);
		// The tag lets onStop cancel this request through requestQueue.cancelAll(this).
		request.setTag(this);
		requestQueue.add(request);
	}

	/**
	 * chat info
	 * 
	 * @param chatId
	 */
	private void chatInfo(String chatId) {
		// Fetches the full conversation for chatId, including doctor info and history, with
		// chatsource fixed to "mylist".
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST
				+ ValraDexURL.REQUEST_CHATINFO;

		Map<String, String> apiChatInfoParmas = new HashMap<String, String>();
		apiChatInfoParmas.put("userid",
				ValraDexPreference.getUserToken(getApplicationContext()));
		apiChatInfoParmas.put("chatid", chatId);
		apiChatInfoParmas.put("chatsource", "mylist");
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response -> " + response.toString());
						// The server's chat replaces the placeholder, and a new adapter is set
						// because the old one was built on the placeholder object.
						chat = JsonUtil.parseChatFromJson(response.toString());
						chatFirstAdapter = new ChatFirstAdapter(
								ChatFirstActivity.this, chat);
						consultationDetailsList.setAdapter(chatFirstAdapter);
						// Polling starts only now, since each notice is compared with this chat's
						// id.
						simpleChatThread = new SimpleChatThread();
						simpleChatThread.start();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				}, apiChatInfoParmas);
		request.setTag(this);
		requestQueue.add(request);
	}

	/**
	 * chat poll
	 */
	private void chatPoll() {
		// Fetches pending messages of the open chat, sent with the user's token as owner;
		// SimpleChatThread calls it whenever a notice names this chat.
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST_MSG
				+ ValraDexURL.REQUEST_CHAT_PULL;

		Map<String, String> apiChatPollParmas = new HashMap<String, String>();
		apiChatPollParmas.put("owner",
				ValraDexPreference.getUserToken(getApplicationContext()));
		apiChatPollParmas.put("chatid", String.valueOf(chat.getMsg().getChatid()));
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response -> " + response.toString());
						ChatCome chatCome = JsonUtil
								.parseChatComeFromJson(response.toString());
						// Each returned item is appended in order to the chat's history and the
						// list is redrawn; an empty reply changes nothing.
						if (chatCome.getMsg().size() != 0) {
							for (int i = 0; i < chatCome.getMsg().size(); i++) {
								ChatDetailsHistoryItem chatDetailsHistoryItem = chatCome
										.getMsg().get(i);
								chat.getMsg().getHistory().getMsg()
										.add(chatDetailsHistoryItem);
							}

							if (chatFirstAdapter != null) {
								IWLog.i(TAG, "chatAdapter != null");
								chatFirstAdapter.notifyDataSetChanged();
							} else {
								IWLog.i(TAG, "chatAdapter == null");
								chatFirstAdapter = new ChatFirstAdapter(
										getApplicationContext(), chat);
							}
							// Moves the list to its end so the newest messages are visible.
							consultationDetailsList.setSelection(chat.getMsg()
									.getHistory().getMsg().size());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				}, apiChatPollParmas);
		request.setTag(this);
		requestQueue.add(request);
	}

	/**
	 * chat post
	 */
	private void chatPost() {
		// Sends the text in chatEdit to the open chat, with the hospital id from doctor info, so
		// it needs the chat loaded by chatInfo, which onClick checks.
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST_MSG
				+ ValraDexURL.REQUEST_CHAT_POST;

		Map<String, String> apiChatPostParmas = new HashMap<String, String>();
		apiChatPostParmas.put("hospitalid", String.valueOf(chat.getMsg()
				.getDoctorinfo().getHid()));
		apiChatPostParmas.put("fromid",
				ValraDexPreference.getUserToken(getApplicationContext()));
		apiChatPostParmas.put("chatid", String.valueOf(chat.getMsg().getChatid()));
		// Read once, so the text stored in the local history is the text that was sent even if the
		// field changes before the response.
		final String msg = chatEdit.getText().toString();
		apiChatPostParmas.put("msg", msg);
		apiChatPostParmas.put("img", "");
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response -> " + response.toString());
						ResponseMessage responseMessage = JsonUtil
								.parseResponseMessageFromJson(response
										.toString());
						// On success the message is added locally instead of waiting for a poll,
						// and the server's reply msg is used as its time.
						if (responseMessage.isResult()) {
							ChatDetailsHistoryItem chatNew = new ChatDetailsHistoryItem();
							// The local item is built like a server history item: this chat's id,
							// the user's token as sender and an empty recipient.
							chatNew.setChat_id(String.valueOf(chat.getMsg().getChatid()));
							chatNew.setFrom(ValraDexPreference
									.getUserToken(getApplicationContext()));
							chatNew.setTime(responseMessage.getMsg());
							chatNew.setTo("");
							// The message is stored in the same JSON form as history items, with
							// the text that was sent and an empty image.
							String data = ToJsonUtil.chatDataToJson(msg, "");
							chatNew.setData(data);
							chat.getMsg().getHistory().getMsg().add(chatNew);
							chatFirstAdapter.notifyDataSetChanged();
							consultationDetailsList.setSelection(chat.getMsg()
									.getHistory().getMsg().size() + 2);
							// Input is cleared only on success; on failure the text stays so the
							// user can send it again.
							chatEdit.getText().clear();
						} else {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.chat_post_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				}, apiChatPostParmas);
		request.setTag(this);
		requestQueue.add(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_send_btn:
			// The server call needs non-empty text and the chat loaded from the server (the
			// placeholder has no doctor yet); otherwise the user is only prompted.
			if (TextUtils.isEmpty(chatEdit.getText().toString())
					|| chat.getMsg().getDoctorinfo() == null) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.input_question_please),
						Toast.LENGTH_SHORT).show();
			} else {
				chatPost();
			}
			break;
		case R.id.back_btn:
			// The back button in the custom action bar closes the chat.
			finish();
			break;
		default:
			break;
		}	
	}

	/**
	 * chat polling
	 */
	class SimpleChatThread extends Thread {

		/**
		 * Long-polls for new-message notices for this user and calls chatPoll when one names the
		 * open chat.
		 */
		@Override
		public void run() {
			// Loops until this thread is interrupted, which onStop does; a thread that onRestart
			// replaced ends while the new one runs.
			while (!isInterrupted()) {
				// Without a network connection the loop goes straight to its next pass.
				if (CommonUtil.isNetworkConnected(getApplicationContext())) {
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String imei = telephonyManager.getDeviceId();
					// Falls back to "v" if the app's own package info cannot be read.
					String version = "v";
					try {
						version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					String result;
					try {
						// The polling URL carries the user token, platform "android", a fresh
						// value from CommonUtil.getRandom(), the app version name and the device
						// id; the call returns the server's text.
						result = HttpUtil.sendPollingGet(CommonUtil.getSimpleChatPollingUrl(ValraDexPreference.getUserToken(getApplicationContext()), "android",
								CommonUtil.getRandom(), version, imei), null, ChatFirstActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
						// a failed poll is tried again after a pause; the stop's interrupt ends it
						try {
							Thread.sleep(3000);
						} catch (InterruptedException stopped) {
							return;
						}
						continue;
					}
					// Pulls the id out of text such as chat_id="42": splitting on the marker gives
					// 42" and the rest as the second part, and splitting that on the quote leaves
					// 42, which is compared with the open chat's id ignoring case.
					if (result.contains("chat_id=\"")) {
						String[] chatIdSplit = result.split("chat_id=\"");
						if (chatIdSplit.length > 1) {
							String[] quoteSplit = chatIdSplit[1].split("\"");
							if (quoteSplit[0].equalsIgnoreCase(String
									.valueOf(chat.getMsg().getChatid()))) {
								chatPoll();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the Timer's thread and repeats the reply check; a TimerTask can be scheduled only
	 * once, so every scheduling needs a new instance.
	 */
	class MyTimerTask extends TimerTask {  
	    @Override  
	    public void run() {  
	    	myQuestionListNewReply();
    	}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads nothing; the spinner is stopped right away.
		mSwipeLayout.setRefreshing(false);
	}
}
