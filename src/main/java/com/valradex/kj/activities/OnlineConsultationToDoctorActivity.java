/*
 * Lets the user post a question addressed to one doctor, passed in as the "hot_doctor" extra.
 * initView shows that doctor's name as the title and getKeshi() in the office label. On send,
 * onClick requires non-empty question text. It then posts through sendQuestionToDoctor or, without
 * a stored login flag, first runs createUserData, whose success callback stores the token and
 * calls sendQuestionToDoctor. Both requests share the params map.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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
import com.valradex.kj.model.HotDoctor;
import com.valradex.kj.model.NewQuestion;
import com.valradex.kj.model.ResponseMessage;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class OnlineConsultationToDoctorActivity extends BaseActivity implements OnClickListener {
	public static final String TAG = "OnlineConsultationToDoctorActivity";
	
	ActionBar actionBar;
	
	Button backBtn;
	
	TextView titleTv;
	
	TextView officesSelText;
	
	EditText questionEdit;
	
	Button sendQuestionBtn;
	
	RequestQueue requestQueue;
	
	HotDoctor hotDoctor;
	
	/**
	 * Fields for both POSTs; entries are only added, so the create-user request carries whatever
	 * an earlier send attempt put here.
	 */
	Map<String, String> params = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_consultation_to_doctor_layout);
		initView();
	}
	
	private void initView() {
		// Requires launch extras holding "hot_doctor"; getExtras() is used without a null check,
		// so a launch without extras fails here.
		hotDoctor = (HotDoctor) this.getIntent().getExtras().get("hot_doctor");
		
		actionBar = this.getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		Drawable myDrawable = getResources().getDrawable(R.color.white);
		actionBar.setBackgroundDrawable(myDrawable);
		View viewTitleBar = LayoutInflater.from(this).inflate(
				R.layout.public_actionbar_layout, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		actionBar.setCustomView(viewTitleBar, lp);
		backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.title);
		titleTv.setText(hotDoctor.getName());
		
		officesSelText = (TextView) this.findViewById(R.id.offices_sel);
		officesSelText.setText(hotDoctor.getKeshi());
		questionEdit = (EditText) this.findViewById(R.id.question_edit);
		sendQuestionBtn = (Button) this.findViewById(R.id.send_question_btn);
		sendQuestionBtn.setOnClickListener(this);
	}
	
	/**
	 * Creates user data on the server. On a true result it stores the returned msg as the user
	 * token, sets the login flag and sends the question. A false result or a network error only
	 * reaches the log, with no toast.
	 */
	private void createUserData() {		
		String valraDexUrl = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_CREATE_USER_DATA;
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> jsonRequest = new NormalPostRequest(this, valraDexUrl,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG,"response" + response.toString());
						ResponseMessage responseMessage = JsonUtil
								.parseResponseMessageFromJson(response
										.toString());
						if (responseMessage.isResult()) {
							ValraDexPreference.setLoginFlag(OnlineConsultationToDoctorActivity.this.getApplicationContext(), true);
							ValraDexPreference.setUserToken(OnlineConsultationToDoctorActivity.this.getApplicationContext(), responseMessage.getMsg());
							OnlineConsultationToDoctorActivity.this.sendQuestionToDoctor();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG,"error" + error.getMessage());
					}
				}, params);
		jsonRequest.setTag(this);
		requestQueue.add(jsonRequest);
	}
	
	/**
	 * Adds doctor id, question text and user token; the token is read from preferences, so after
	 * createUserData it is the one just stored.
	 */
	private void sendQuestionToDoctor() {
		String valraDexUrl = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_POST_QUESTION_TO_DOCTOR;
		params.put("doctorid", hotDoctor.getId());
		params.put("question", questionEdit.getText().toString());
		params.put("userid", ValraDexPreference.getUserToken(this.getApplicationContext()));
		
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> jsonRequest = new NormalPostRequest(this, valraDexUrl,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG,"response" + response.toString());
						NewQuestion newQuestion = JsonUtil
								.parseNewQuestionFromJson(response.toString());
						if (newQuestion.isResult()) {
							// Same hour rule as the general form: hours 8 to 22 give the normal
							// success text, any other hour the long one; either way the screen
							// then finishes.
							int hours= CommonUtil.conversionHours(new Date());
							if ((8<=hours)&&(hours<23))
							{
								Toast.makeText(OnlineConsultationToDoctorActivity.this.getApplicationContext(),
										OnlineConsultationToDoctorActivity.this.getResources().getString(R.string.send_question_success), Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(OnlineConsultationToDoctorActivity.this.getApplicationContext(),
										OnlineConsultationToDoctorActivity.this.getResources().getString(R.string.send_question_success_long), Toast.LENGTH_SHORT).show();
							}
							OnlineConsultationToDoctorActivity.this.finish();
						} else {
							// A false result shows the server's msg and keeps the text for a
							// retry.
							Toast.makeText(OnlineConsultationToDoctorActivity.this.getApplicationContext(),
									newQuestion.getMsg().toString(), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors are only logged; the user sees nothing and can tap send
						// again.
						IWLog.i(TAG,"error" + error.getMessage());
					}
				}, params);
		jsonRequest.setTag(this);
		requestQueue.add(jsonRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			this.finish();
			break;
		case R.id.send_question_btn:
			if (TextUtils.isEmpty(questionEdit.getText().toString())) {
				Toast.makeText(getApplicationContext(),this.getResources().getString(R.string.input_question_please),
								Toast.LENGTH_SHORT).show();
				break;
			}
			// The stored login flag decides whether a user must be created before the question
			// goes out.
			if (ValraDexPreference.getLoginFlag(this.getApplicationContext())) {
				this.sendQuestionToDoctor();
			} else {
				this.createUserData();
			}
			break;
		default:
			break;
		}
	}
}
