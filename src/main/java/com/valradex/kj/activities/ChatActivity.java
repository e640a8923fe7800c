/*
 * Shows one chat between the user and a doctor. It loads the chat once with a POST request, lists
 * its messages, sends new ones and pulls in incoming ones. After the first load answers, a
 * background thread keeps sending polling GETs, and when a poll names this chat's id, a pull
 * request appends the new messages. Swiping down asks for older messages. Every request is tagged
 * with the activity so that onStop can cancel them, along with the poll thread and the open
 * polling connection, and onRestart restarts whichever step the stop cut off.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valradex.kj.R;
import com.valradex.kj.adapter.ChatAdapter;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.Chat;
import com.valradex.kj.model.ChatCome;
import com.valradex.kj.model.ChatDetailsHistory;
import com.valradex.kj.model.ChatDetailsHistoryItem;
import com.valradex.kj.model.ResponseMessage;
import com.valradex.kj.model.UserChatListItem;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.https.HttpUtil;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.json.ToJsonUtil;
import com.valradex.kj.utils.log.IWLog;
import com.valradex.kj.views.circularprogressbar.CircularProgressDrawable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ChatActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	public static final String TAG = "ChatActivity";
	ActionBar actionBar;
	Button backBtn;
	TextView titleTv;// 标题
	/**
	 * Comes from the launching intent and supplies the chat id and doctor name used before the
	 * full chat has loaded.
	 */
	UserChatListItem userChatListItem;
	ListView consultationDetailsList;
	ProgressBar pb;
	/**
	 * Reassigned to the shared MyVolley queue before each request, so it stays null until the
	 * first request is made.
	 */
	RequestQueue requestQueue;
	ChatAdapter chatAdapter;
	/**
	 * Stays null until the chat info response is parsed. The poll thread, the pull, post and
	 * history requests and the adapter all read or extend this one object.
	 */
	Chat chat;
	EditText chatEdit;
	Button chatSendBtn;
	/**
	 * Created in initView and again on each restart. It is started only from the chat info
	 * response or from onRestart.
	 */
	SimpleChatThread simpleChatThread;
	/**
	 * Set only when chat info has answered, so onRefresh can rely on chat being non-null once this
	 * is true.
	 */
	boolean canLoadingHistory = false;
	SwipeRefreshLayout mSwipeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_layout);
		initView();
	}

	@Override
	protected void onStop() {
		IWLog.i(TAG, "onStop()");
		if (requestQueue != null) {
			// Cancels every request added by this class, because each one is tagged with this
			// activity.
			requestQueue.cancelAll(this);
		}
		if (simpleChatThread != null) {
			// Ends the poll loop, which checks isInterrupted on every pass and returns if
			// interrupted while sleeping after a failed poll.
			simpleChatThread.interrupt();
		}
		if(HttpUtil.conn!=null){
			try {
				// Closes the polling connection shared through HttpUtil so that a blocked poll
				// returns. Because this runs on the main thread, a NetworkOnMainThreadException
				// from the platform is only logged.
				HttpUtil.conn.disconnect();
			} catch (NetworkOnMainThreadException e) {
				IWLog.i(TAG,"android.os.NetworkOnMainThreadException");
			}
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The stop cancelled the chat info request or ended the poll, so each starts again here.
		simpleChatThread = new SimpleChatThread();
		// If chat is still null, the first load never answered, and its response will start the
		// new thread.
		if (chat == null) {
			chatInfo();
		} else {
			simpleChatThread.start();
		}
	}

	/**
	 * init view
	 */
	@SuppressLint("InflateParams")
	private void initView() {
		// Throws if the intent has no extras, so every caller must pass the item under this key.
		userChatListItem = (UserChatListItem) getIntent().getExtras().get("user_chat_list_item");
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		Drawable myDrawable = getResources().getDrawable(R.color.white);
		actionBar.setBackgroundDrawable(myDrawable);
		View viewTitleBar = LayoutInflater.from(this).inflate(R.layout.public_actionbar_layout, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		actionBar.setCustomView(viewTitleBar, lp);
		backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.title);
		titleTv.setText(userChatListItem.getDoctorinfo().getDname());
		consultationDetailsList = (ListView) findViewById(R.id.consultation_details_list);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setIndeterminateDrawable(new CircularProgressDrawable.Builder(this)
				.colors(getResources().getIntArray(R.array.gplus_colors)).sweepSpeed(1f).strokeWidth(10f)
				.style(CircularProgressDrawable.Style.ROUNDED).build());
		chatEdit = (EditText) findViewById(R.id.chat_edit);
		chatSendBtn = (Button) findViewById(R.id.chat_send_btn);
		chatSendBtn.setOnClickListener(this);
		// Created here but left unstarted; chatInfo's response starts it.
		simpleChatThread = new SimpleChatThread();
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		chatInfo();
	}

	/**
	 * polling thread
	 */
	class SimpleChatThread extends Thread {

		@Override
		public void run() {
			// Loops until interrupted. While the network is down, a pass does nothing and goes
			// straight to the next check.
			while (!isInterrupted()) {
				if (CommonUtil.isNetworkConnected(getApplicationContext())) {
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// The device id and app version go into each polling URL, together with the
					// user token and a random value from CommonUtil.
					String imei = telephonyManager.getDeviceId();
					String version = "v";
					try {
						// If the package lookup fails, the placeholder "v" is sent as the version.
						version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					String result;
					try {
						// Blocks inside HttpUtil until the server answers, so each pass of the
						// loop waits for one poll response.
						result = HttpUtil.sendPollingGet(
								CommonUtil.getSimpleChatPollingUrl(ValraDexPreference.getUserToken(getApplicationContext()), "android", CommonUtil
										.getRandom(), version, imei), null,ChatActivity.this);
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
					// the polling response carries the id of the chat with new messages as chat_id="..."
					if (result.contains("chat_id=\"")) {
						// For example, a result of `x chat_id="42" y` splits into "x " and `42"
						// y`, and the second part split on the quote gives "42". This is compared
						// with the loaded chat id, and a match triggers chatPoll. Only the first
						// chat_id in the result is checked.
						String[] chatIdSplit = result.split("chat_id=\"");
						if (chatIdSplit.length > 1) {
							String[] quoteSplit = chatIdSplit[1].split("\"");
							if (quoteSplit[0].equalsIgnoreCase(String.valueOf(chat.getMsg().getChatid()))) {
								chatPoll();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * chat information. NOTICE: This method will run for once only, unless a stop cancelled it before it answered!
	 */
	private void chatInfo() {
		// Builds the chat info POST from the user token and the chat id in the list item; "mylist"
		// marks where the chat was opened from.
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_CHATINFO;
		Map<String, String> apiChatInfoParmas = new HashMap<String, String>();
		apiChatInfoParmas.put("userid", ValraDexPreference.getUserToken(getApplicationContext()));
		apiChatInfoParmas.put("chatid", String.valueOf(userChatListItem.getChatid()));
		apiChatInfoParmas.put("chatsource", "mylist");
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				IWLog.i(TAG, "response -> " + response.toString());
				// Hides the loading spinner and allows swipe-to-load history from now on.
				pb.setVisibility(View.GONE);
				canLoadingHistory = true;
				chat = JsonUtil.parseChatFromJson(response.toString());
				chatAdapter = new ChatAdapter(getApplicationContext(), chat);
				consultationDetailsList.setAdapter(chatAdapter);
				// Scrolls to the last message by selecting the position equal to the history size.
				consultationDetailsList.setSelection(chat.getMsg().getHistory().getMsg().size());
				if (chat.getMsg().getDoctorinfo().isOnline()) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.doctor_online),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.doctor_offline),
							Toast.LENGTH_SHORT).show();
				}
				// Polling starts only here, after chat, chatAdapter and the list are set up. The
				// Thread object can be started just once, which is why onRestart makes a new one
				// before it asks chatInfo again.
				simpleChatThread.start();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure, only a log line is written: the spinner stays, chat stays null and
				// polling never starts.
				IWLog.i(TAG, "error" + error.getMessage());
			}
		}, apiChatInfoParmas);
		request.setTag(this);
		requestQueue.add(request);
	}

	/**
	 * loading history chat
	 */
	private void chatLoadingHistory() {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_GETHISTORYMESSAGE;
		Map<String, String> apiChatLoadingHistoryParmas = new HashMap<String, String>();
		// Uses the time of the third history item as the upper bound for older messages, which is
		// why onRefresh requires more than two items.
		apiChatLoadingHistoryParmas.put("totime", chat.getMsg().getHistory().getMsg().get(2).getTime());
		apiChatLoadingHistoryParmas.put("chatid", String.valueOf(userChatListItem.getChatid()));
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Stops the swipe spinner whether or not more history came back.
				mSwipeLayout.setRefreshing(false);
				IWLog.i(TAG, "response -> " + response.toString());
				ChatDetailsHistory history = JsonUtil.parseChatDetailsHistoryFromJson(response.toString());
				// On the last page, a toast is shown and the chat is left unchanged. Otherwise
				// CommonUtil merges the older items into chat and the list redraws.
				if (history.isLastPage()) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.chat_loading_no_more_history),
							Toast.LENGTH_SHORT).show();
				} else {
					chat = CommonUtil.addMoreChatHistory(chat, history);
					chatAdapter.notifyDataSetChanged();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Clears the spinner on failure too, so the swipe can be retried.
				mSwipeLayout.setRefreshing(false);
				IWLog.i(TAG, "error" + error.getMessage());
			}
		}, apiChatLoadingHistoryParmas);
		request.setTag(this);
		requestQueue.add(request);
	}

	/**
	 * chat post
	 */
	private void chatPost() {
		// Posts the typed text with an empty image field to the chat, addressed by the doctor's
		// hospital id and the user token.
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST_MSG + ValraDexURL.REQUEST_CHAT_POST;
		Map<String, String> apiChatPostParmas = new HashMap<String, String>();
		apiChatPostParmas.put("hospitalid", String.valueOf(chat.getMsg().getDoctorinfo().getHid()));
		apiChatPostParmas.put("fromid", ValraDexPreference.getUserToken(getApplicationContext()));
		apiChatPostParmas.put("chatid", String.valueOf(chat.getMsg().getChatid()));
		// The text sent is the one the local copy shows. The input is cleared only on success, so a
		// failed message stays editable for a retry.
		final String msg = chatEdit.getText().toString();
		apiChatPostParmas.put("msg", msg);
		apiChatPostParmas.put("img", "");
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				IWLog.i(TAG, "response -> " + response.toString());
				ResponseMessage responseMessage = JsonUtil.parseResponseMessageFromJson(response.toString());
				// On success, a local copy of the sent message is appended, using the server's
				// reply text as its time and the user token as its sender, so it shows without
				// waiting for a poll.
				if (responseMessage.isResult()) {
					ChatDetailsHistoryItem chatNew = new ChatDetailsHistoryItem();
					chatNew.setChat_id(String.valueOf(chat.getMsg().getChatid()));
					chatNew.setFrom(ValraDexPreference.getUserToken(getApplicationContext()));
					chatNew.setTime(responseMessage.getMsg());
					chatNew.setTo("");
					String data = ToJsonUtil.chatDataToJson(msg, "");
					chatNew.setData(data);
					chat.getMsg().getHistory().getMsg().add(chatNew);
					chatAdapter.notifyDataSetChanged();
					consultationDetailsList.setSelection(chat.getMsg().getHistory().getMsg().size()+2);
					chatEdit.getText().clear();
				} else {
					// A false result shows an error toast. A transport error only logs, and in
					// both cases the text stays in the input.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.chat_post_error),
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

	/**
	 * chat poll
	 */
	private void chatPoll() {
		// Pulls the new messages of this chat for the current user. It runs after the poll thread
		// sees this chat id.
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST_MSG + ValraDexURL.REQUEST_CHAT_PULL;
		Map<String, String> apiChatPollParmas = new HashMap<String, String>();
		apiChatPollParmas.put("owner", ValraDexPreference.getUserToken(getApplicationContext()));
		apiChatPollParmas.put("chatid", String.valueOf(chat.getMsg().getChatid()));
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				IWLog.i(TAG, "response -> " + response.toString());
				ChatCome chatCome = JsonUtil.parseChatComeFromJson(response.toString());
				IWLog.i(TAG, "chat.getMsg().getHistory().getMsg().size() before:" + chat.getMsg().getHistory().getMsg().size());
				// An empty pull changes nothing. Otherwise items are appended in the order
				// received, and the list scrolls to the end.
				if (chatCome.getMsg().size() != 0) {
					for (int i = 0; i < chatCome.getMsg().size(); i++) {
						ChatDetailsHistoryItem chatDetailsHistoryItem = chatCome.getMsg().get(i);
						chat.getMsg().getHistory().getMsg().add(chatDetailsHistoryItem);
					}
					IWLog.i(TAG, "chat.getMsg().getHistory().getMsg().size() after:" + chat.getMsg().getHistory().getMsg().size());
					IWLog.i(TAG, "chat last msg" + chat.getMsg().getHistory().getMsg().get(chat.getMsg().getHistory().getMsg().size()-1).getData());
					if (chatAdapter != null) {
						IWLog.i(TAG, "chatAdapter != null");
						chatAdapter.notifyDataSetChanged();
					} else {
						IWLog.i(TAG, "chatAdapter == null");
						// Creates an adapter over chat if none exists yet, without attaching it to
						// the list.
						chatAdapter = new ChatAdapter(getApplicationContext(), chat);
					}
					consultationDetailsList.setSelection(chat.getMsg().getHistory().getMsg().size());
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_send_btn:
			// Sending is refused while the input is empty or the chat has not loaded, because
			// chatPost reads chat's doctor and id.
			if (TextUtils.isEmpty(chatEdit.getText().toString()) || chat == null) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_question_please),
						Toast.LENGTH_SHORT).show();
				return;
			}
			chatPost();
			break;
		case R.id.back_btn:
			finish();
			break;
		}
	}

	@Override
	public void onRefresh() {
		// The && stops evaluation before chat is read while it may still be null. With two or
		// fewer messages, there is no third item to use as the time bound, so the spinner is
		// simply cleared.
		if(canLoadingHistory&&chat.getMsg().getHistory().getMsg().size()>2){
			chatLoadingHistory();
		} else {
			mSwipeLayout.setRefreshing(false);
		}
	}
}
