/*
 * Takes a username and password, posts them to the login endpoint and, on success, stores the
 * login flag and user token in ValraDexPreference and closes. Empty fields are rejected locally
 * with a toast before any request is sent. A refused login shows the server's msg as a toast and
 * leaves the screen open; a network error is only logged. The request is tagged with this activity
 * and cancelled in onStop, so no response is handled after the screen stops.
 */
package com.valradex.kj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valradex.kj.R;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.Login;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "LoginActivity";

	Button backBtn;
	TextView titleTv;
	EditText userNameEditText;
	EditText passwordEditText;
	/**
	 * Null until the first login attempt; onStop checks for that.
	 */
	RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		View actionBarView = initCustomActionBar(R.layout.public_actionbar_layout);
		backBtn = (Button) actionBarView.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		titleTv = (TextView) actionBarView.findViewById(R.id.title);
		titleTv.setText(getResources().getString(R.string.login));

		userNameEditText = (EditText) findViewById(R.id.username_edit);
		passwordEditText = (EditText) findViewById(R.id.password_edit);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.go_registration_btn).setOnClickListener(this);
	}

	@Override
	protected void onStop() {
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.login_btn:
			String userNameString = userNameEditText.getText().toString();
			String passwordString = passwordEditText.getText().toString();
			// A field holding only spaces counts as filled and is sent as typed.
			if (TextUtils.isEmpty(userNameString) || TextUtils.isEmpty(passwordString)) {
				Toast.makeText(this, getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
			} else {
				userLogin(userNameString, passwordString);
			}
			break;
		case R.id.go_registration_btn:
			// Finishes after starting registration, so going back from there does not return to
			// this screen.
			startActivity(new Intent(this, RegistrationActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	private void userLogin(String userNameString, String passwordString) {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_LOGIN;
		Map<String, String> paramsLogin = new HashMap<String, String>();
		paramsLogin.put("username", userNameString);
		paramsLogin.put("password", passwordString);
		// Returns the queue MyVolley.init created; it is null if init has not run yet.
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// the response carries the user token, so it is not logged
				IWLog.i(TAG, "response received");
				Login login = JsonUtil.parseLoginFromJson(response.toString());
				// On failure msg holds the reason, shown as is.
				if (!login.isResult()) {
					Toast.makeText(LoginActivity.this, login.getMsg(), Toast.LENGTH_SHORT).show();
				} else {
					// The flag is set before the token. MainActivity.onResume reads this flag when
					// this screen finishes and, if it is set, sends the stored token with its
					// unread-count request.
					ValraDexPreference.setLoginFlag(getApplicationContext(), true);
					// the token is the message up to the first dot, as RegistrationActivity keeps it
					ValraDexPreference.setUserToken(getApplicationContext(), login.getMsg().split("[.]")[0]);
					finish();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				IWLog.i(TAG, "error" + error.getMessage());
			}
		}, paramsLogin);
		request.setTag(this);
		requestQueue.add(request);
	}
}
