/*
 * Handles push broadcasts chosen by an integer "action" extra: a data payload becomes a chat
 * notification, and a client id is saved to preferences. For chat pushes, the payload is parsed
 * into a MedPush and an Intent for ChatActivity is built. A POST then fetches that chat's list
 * entry, and the notification is posted from inside the Volley callback only when an entry comes
 * back. The steps therefore run as parse, request, response, notify, and the requestQueue and
 * userChatList fields are set along the way.
 */
package com.valradex.kj.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valradex.kj.R;
import com.valradex.kj.activities.ChatActivity;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.MedPush;
import com.valradex.kj.model.UserChatList;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushMedReceiver extends BroadcastReceiver {

	public static final String TAG = "PushMedReceiver";

	RequestQueue requestQueue;
	UserChatList userChatList;

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		// An action other than 10001 or 10002 matches no case and is ignored.
		switch (bundle.getInt("action")) {

		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				// No charset is passed, so the bytes are decoded with the platform default.
				String data = new String(payload);
				IWLog.i(TAG, "data:" + data);

				MedPush medPush = JsonUtil.parseMedPushFromJson(data);

				initNotification(context, intent, medPush);
			}

			break;

		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			IWLog.i(TAG, "cid:" + cid);

			// cid is null when the extra is absent, and it is stored as returned.
			ValraDexPreference.setClientId(context, cid);

			break;
		}
	}

	private void initNotification(Context context, Intent intent,
			MedPush medPush) {

		Intent notificationIntent = new Intent();

		// The type is compared ignoring case, so "Chat" also qualifies; other types build the
		// Intent but nothing further happens.
		if (medPush != null
				&& medPush.getData().getType().equalsIgnoreCase("chat")) {
			// If ChatActivity is already in the task, the activities above it are closed when the
			// notification is opened.
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			notificationIntent.setClass(context, ChatActivity.class);
			initUserChatListItem(context, notificationIntent, medPush);

		}
	}

	private void initNotify(Context context, Intent notificationIntent,
			MedPush medPush) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_launcher;
		// The request code is this receiver's current broadcast result code. FLAG_CANCEL_CURRENT
		// cancels any earlier pending intent that has the same code and an equal Intent (extras
		// are not compared), so the new extras are the ones delivered.
		@SuppressWarnings("deprecation")
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				getResultCode(), notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Notification noti = new Notification.Builder(context)
				.setContentTitle(
						context.getResources().getString(
								R.string.new_notification))
				.setContentText(medPush.getMsg())
				.setContentIntent(contentIntent).setSmallIcon(icon)
				.build();

		// Tapping dismisses the notification, and the default sound and vibration play when it is
		// posted.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.defaults |= Notification.DEFAULT_VIBRATE;
		// Each call uses a fresh random id, so a new notification is added rather than replacing
		// an earlier one.
		mNotificationManager.notify(CommonUtil.getRandomInt(), noti);
	}

	private void initUserChatListItem(Context context,
			Intent notificationIntent, MedPush medPush) {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST
				+ ValraDexURL.REQUEST_USERCHATLIST;

		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", ValraDexPreference.getUserToken(context));
		params.put("chatid", String.valueOf(medPush.getData().getId()));

		requestQueue = MyVolley.getRequestQueue();

		Request<JSONObject> request = new NormalPostRequest(context, url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						IWLog.i(TAG, "response -> " + response.toString());
						userChatList = JsonUtil
								.parseUserChatListFromJson(response.toString());

						// Only the first item of msg reaches ChatActivity, under the key
						// "user_chat_list_item". No item (the chat is not this user's, e.g. after
						// log out): no chat to open, so no notification.
						if (!userChatList.getMsg().isEmpty()) {
							notificationIntent.putExtra("user_chat_list_item",
									userChatList.getMsg().get(0));
							initNotify(context, notificationIntent, medPush);
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are only logged, so this push produces no notification.
						IWLog.i(TAG, "error" + error.getMessage());
					}

				}, params);

		request.setTag(PushMedReceiver.this);
		requestQueue.add(request);
	}

}
