/*
 * Lets a signed-in user change their password. On create, the screen swaps the action bar for a
 * custom title bar and wires up the form fields. When the change button is tapped, the form is
 * checked locally, a progress dialog is shown, and the old and new passwords are posted through
 * the shared Volley queue. Either response listener closes the dialog and may show a toast.
 * Requests are tagged with the activity so onStop can cancel any still pending. initView must run
 * before any click, because every view and the dialog field is assigned there.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.valradex.kj.R;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.log.IWLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The action bar layout is inflated with a null parent, and this suppresses the lint warning about
 * that.
 */
@SuppressLint("InflateParams")
public class ChangePasswordActivity extends BaseActivity implements OnClickListener{

	public static final String TAG = "ChangePasswordActivity";

	ActionBar actionBar;

	Button backBtn;

	TextView titleTv;

	EditText oldPasswordEdit;

	EditText newPasswordEdit;

	EditText confirmPasswordEdit;

	ProgressDialog dialog;

	Button changePasswordBtn;

	/**
	 * Stays null until the first send, which is why onStop checks it before cancelling.
	 */
	RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_layout);
		initView();
	}

	private void initView() {
		actionBar = getActionBar();
		// Hiding the home icon and the title leaves only the inflated custom layout visible in the
		// bar.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// A color resource is loaded as a drawable so the bar background becomes plain white.
		Drawable myDrawable = getResources().getDrawable(R.color.white);
		actionBar.setBackgroundDrawable(myDrawable);
		View viewTitleBar = LayoutInflater.from(this).inflate(
				R.layout.public_actionbar_layout, null);
		// The custom view fills the whole bar, with its content centered.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.CENTER);
		actionBar.setCustomView(viewTitleBar, lp);
		backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.title);
		titleTv.setText(getResources().getString(R.string.change_password));
		
		oldPasswordEdit = (EditText) findViewById(R.id.old_password_edit);
		newPasswordEdit = (EditText) findViewById(R.id.new_password_edit);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirm_password_edit);
		
		changePasswordBtn = (Button) findViewById(R.id.change_password_btn) ;
		changePasswordBtn.setOnClickListener(this);
		
		// One dialog is built here and reused for every attempt. Because it is cancelable, the
		// user can dismiss it while the request keeps running.
		dialog = new ProgressDialog(this);
		dialog.setTitle(getResources().getString(R.string.change_password));
		dialog.setMessage(getResources().getString(R.string.loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
	}

	private void changePassword() {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST
				+ ValraDexURL.REQUEST_CHANGE_PASSWORD2;
		Map<String, String> params = new HashMap<String, String>();
		// The "userid" parameter is filled with the stored user token.
		params.put("userid", ValraDexPreference.getUserToken(getApplicationContext()));
		// The confirmation field is never sent, because onClick has already checked that it
		// matches.
		params.put("oldpassword", oldPasswordEdit.getText().toString());
		params.put("password", newPasswordEdit.getText().toString());
		
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> jsonObjectRequest = new NormalPostRequest(this, url, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				IWLog.i(TAG, "response" + response.toString());
				// Success is judged by the substring "true" anywhere in the JSON text. A response
				// without it just closes the dialog and shows no message.
				if (response.toString().contains("true")) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.change_password_success), Toast.LENGTH_SHORT).show();
				}
				dialog.cancel();
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				IWLog.i(TAG, "error" + error.getMessage());
				dialog.cancel();
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.request_error),
						Toast.LENGTH_SHORT).show();
			}

		}, params);
		// The activity is the tag that onStop passes to cancelAll, so only this screen's requests
		// are dropped.
		jsonObjectRequest.setTag(this);
		requestQueue.add(jsonObjectRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.change_password_btn:
			// Checks run in order and only the first failure is reported. For example, new "abc"
			// with confirm "abd" passes all three empty checks and then fails the equality check.
			if (TextUtils.isEmpty(oldPasswordEdit.getText())) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.old_password_null), Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(newPasswordEdit.getText())) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.new_password_null), Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(confirmPasswordEdit.getText())) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.confirm_password_null), Toast.LENGTH_SHORT).show();
			} else if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.new_confirm_password_equle), Toast.LENGTH_SHORT).show();
			} else {
				// Shown before sending; either listener closes it.
				dialog.show();
				changePassword();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onStop() {
		// Cancelling stops Volley from delivering results, so the listeners do not touch the
		// dialog once the screen has stopped.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onStop();
	}
}
