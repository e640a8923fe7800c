/*
 * Stand-in for the Getui push SDK's PushManager (a push service). initialize gives this install a
 * client id, kept in the stand-in's own preferences, and delivers it to the app as the service
 * would: a broadcast of ACTION with int extra "action" 10002 and "clientid". Pushed payloads
 * (action 10001 with byte[] "payload") come from the push server, so a run or test sends them.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	public static final String ACTION = "com.igexin.sdk.action.PUSH_MESSAGE";

	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		SharedPreferences settings = context.getSharedPreferences("push_client", Context.MODE_PRIVATE);
		String clientId = settings.getString("clientid", null);
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
			settings.edit().putString("clientid", clientId).commit();
		}
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}
}
