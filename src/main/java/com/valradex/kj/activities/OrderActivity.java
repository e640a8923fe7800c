/*
 * Collects a patient's name, age, visit date, phone and message for a booking at the hospital
 * passed in the launching intent, given either directly or through a doctor, and posts them to the
 * booking endpoint. initView reads the intent extras to set dataFrom, which later picks where both
 * the shown hospital name and the posted hospital id come from. The date comes back from
 * CalendarActivity through onActivityResult, which fills both the visible date and the millisecond
 * value sent as bookingday. onClick validates the form before commitOrder queues a Volley request
 * tagged with this activity, so onStop can cancel it. A successful reply opens the booking detail
 * page in MyBrowserActivity and closes this screen.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valradex.kj.R;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.DataCenter;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.DoctorInfo;
import com.valradex.kj.model.HospitalInfo;
import com.valradex.kj.model.ResponseMessageInteger;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 预约下单
 * 发送post请求
 * userid:user token
 * hospitalid:医院id
 * truename:就医人名字
 * age:就医人年龄
 * tel:就医人电话号码
 * bookingday:就医日期（以1970到现在的毫秒数的格式来传值）
 * memo:留言
 *
 * 返回值
 * true:成功
 * msg:成功的话就是bookingid，用于下一步请求
 *
 */

@SuppressLint("InflateParams")
public class OrderActivity extends BaseActivity implements View.OnClickListener {
	ActionBar actionBar;
	Button backBtn;
	TextView titleTv;
	TextView hospitalNameText;
	EditText userNameEdit;
	Button cleanBtn;
	EditText userAgeEdit;
	RelativeLayout dateLayout;
	TextView dateText;
	EditText userTelEdit;
	EditText userMomoEdit;
	Button orderCommitBtn;
	
	/**
	 * Millisecond timestamp string of the chosen day, set only by onActivityResult from the
	 * calendar result and sent unchanged as bookingday; it stays null until a date is picked.
	 */
	String bookingdayUnixTimes;
	
	/**
	 * Shown by onClick right before commitOrder. Because setCancelable(true) is used, the user can
	 * dismiss it while the request keeps running.
	 */
	ProgressDialog dialog;
	
	public static final String TAG = "OrderActivity";
	
	/**
	 * Kept as a field so onStop can cancel the requests tagged with this activity; it is null
	 * until commitOrder runs, which the null check in onStop covers.
	 */
	RequestQueue requestQueue;
	
	/**
	 * Only the object matching dataFrom is set and the other stays null, so every read goes
	 * through a dataFrom switch.
	 */
	HospitalInfo hospitalInfo;
	DoctorInfo doctorInfo;
	
//	标志数据来自医院信息(1)还是医生信息(2)
	int dataFrom = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_layout);
		
		initView();
	}

	private void initView() {
		// Assumes the launching intent carries extras. hospitalInfo wins if both keys are present.
		// With neither key, dataFrom stays 0, so no hospital name is shown and no hospitalid is
		// posted.
		if (getIntent().getExtras().containsKey("hospitalInfo")) {
			
			dataFrom = 1;
			hospitalInfo = (HospitalInfo) getIntent().getExtras().get("hospitalInfo");
		} else if (getIntent().getExtras().containsKey("doctorInfo")) {
			dataFrom = 2;
			doctorInfo = (DoctorInfo) getIntent().getExtras().get("doctorInfo");
		}
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		
		Drawable myDrawable = getResources().getDrawable(R.color.white);
		actionBar.setBackgroundDrawable(myDrawable);
		
		View viewTitleBar = LayoutInflater.from(this).inflate(R.layout.public_actionbar_layout, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT, Gravity.CENTER);
		actionBar.setCustomView(viewTitleBar, lp);

		backBtn = (Button)actionBar.getCustomView().findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		
		titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.title);
		titleTv.setText(getResources().getString(R.string.order));
		
		hospitalNameText = (TextView) findViewById(R.id.hospital_name_text);
		
		switch (dataFrom) {
		case 1:
			// Uses the first entry of the hospital's message list; commitOrder reads the id from
			// the same entry, so the shown name and the sent id refer to one hospital.
			hospitalNameText.setText(hospitalInfo.getMsg().get(0).getName());
			break;

		case 2:
			hospitalNameText.setText(doctorInfo.getHname());
			break;		
			
		default:
			break;
		}
		
		userNameEdit = (EditText) findViewById(R.id.user_name_edit);
	    cleanBtn = (Button)findViewById(R.id.clean_btn);
	    cleanBtn.setOnClickListener(this);
	    userAgeEdit = (EditText) findViewById(R.id.user_age_edit);
	    dateLayout = (RelativeLayout) findViewById(R.id.user_date_layout);
	    dateLayout.setOnClickListener(this);
	    dateText = (TextView) findViewById(R.id.user_date_text);
	    userTelEdit = (EditText) findViewById(R.id.user_tel_edit);
	    userMomoEdit = (EditText) findViewById(R.id.user_momo_edit);
	    orderCommitBtn = (Button) findViewById(R.id.order_commit_btn);
	    orderCommitBtn.setOnClickListener(this);
	    
	    dialog = new ProgressDialog(this);
		dialog.setTitle("??????...");
		dialog.setMessage("???\u8f7d\u4e2d\u8bf7\ufffd?????...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
	}
	
	

	@Override
	protected void onStop() {
		// cancelAll(this) removes every queued or running request whose tag is this activity,
		// which commitOrder sets, so no listener touches the views after the screen stops.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onStop();
	}

	/**
	 * Gathers the form text and the hospital id into POST parameters and queues the booking
	 * request on the shared MyVolley queue. Fields are sent as typed; onClick only checks that
	 * they are not empty.
	 */
	private void commitOrder() {
		String url = ValraDexURL.URL_NAMESPACE+ValraDexURL.URL_POST+ValraDexURL.REQUEST_BOOKING;
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("userid", ValraDexPreference.getUserToken(getApplicationContext()));
		params.put("truename", userNameEdit.getText().toString());
		params.put("tel", userTelEdit.getText().toString());
		params.put("age", userAgeEdit.getText().toString());
		params.put("bookingday", bookingdayUnixTimes);
		
		switch (dataFrom) {
		case 1:
			params.put("hospitalid", String.valueOf(hospitalInfo.getMsg().get(0).getId()));
			break;

		case 2:
			params.put("hospitalid", String.valueOf(doctorInfo.getHid()));
			break;		
			
		default:
			break;
		}

		params.put("memo", userMomoEdit.getText().toString());
		
		requestQueue = MyVolley.getRequestQueue();
		NormalPostRequest normalPostRequest = new NormalPostRequest(this, url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response"  + response.toString());						
						dialog.cancel();
						// Success is detected by the substring true anywhere in the raw JSON text.
						// Any other reply only closes the dialog, with no message to the user.
						if (response.toString().contains("true")) {
							ResponseMessageInteger responseMessageInteger = JsonUtil.parseResponseMessageIntegerFromJson(response.toString());
							Intent gotoBrowserIntent = new Intent(OrderActivity.this, MyBrowserActivity.class);
							// The msg field of a successful reply is the booking id. It is
							// appended after the device activation value, the user token and the
							// app id to build the detail page address; a reply whose msg is 42
							// ends the query with bookingid=42.
							gotoBrowserIntent.putExtra("html5_url", ValraDexURL.URL_NAMESPACE+"/MobileWeb_APP/view_hospital/bookingdetail.php?deviceid="+ValraDexPreference.getActivateValue(OrderActivity.this.getApplicationContext())+"&jsonfrom=yiyuan&guahao_userid=0&valradex_userid="+ValraDexPreference.getUserToken(OrderActivity.this.getApplicationContext())+"&appid="+DataCenter.APP_ID+"&bookingid="+responseMessageInteger.getMsg());
							startActivity(gotoBrowserIntent);
							// The toast uses the application context, so it still shows after
							// finish closes this activity.
							finish();	
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.order_success),
									Toast.LENGTH_SHORT).show();			
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error"  + error.getMessage());
						dialog.cancel();
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.request_error),
								Toast.LENGTH_SHORT).show();
					}
				}, params);
		normalPostRequest.setTag(this);
		requestQueue.add(normalPostRequest);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			this.finish();
			break;
		case R.id.clean_btn:
			userNameEdit.getText().clear();
			userAgeEdit.getText().clear();
			userTelEdit.getText().clear();
			userMomoEdit.getText().clear();
			break;
		case R.id.user_date_layout:
			// These two values go to CalendarActivity as days_of_select and order_day, and request
			// code 1 is matched again in onActivityResult.
			int days_of_select = 100;
			String order_info = "20150407";
			Intent goCalendar = new Intent(this,CalendarActivity.class);
			goCalendar.putExtra("days_of_select", days_of_select);
			goCalendar.putExtra("order_day", order_info);
			startActivityForResult(goCalendar, 1);
			break;	
		case R.id.order_commit_btn:

			// Checks run in the order name, age, date, phone, memo. The first empty field shows
			// its own toast and breaks out of the switch, so the dialog and request below are
			// reached only when all five are filled. The date has no editable field, so it is
			// checked through dateText, which only onActivityResult fills.
			if (TextUtils.isEmpty(userNameEdit.getText())) {
				userNameEdit.requestFocus();
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.user_name_input_error),
						Toast.LENGTH_SHORT).show();	
				break;	
				
			} 
			 else if (TextUtils.isEmpty(userAgeEdit.getText())) {
				userAgeEdit.requestFocus();
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.user_age_input_error),
						Toast.LENGTH_SHORT).show();	
				break;		
			} else if (TextUtils.isEmpty(dateText.getText())) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.user_date_input_error),
						Toast.LENGTH_SHORT).show();	
				break;				
			} else if (TextUtils.isEmpty(userTelEdit.getText())) {
				userTelEdit.requestFocus();
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.user_tel_input_error),
						Toast.LENGTH_SHORT).show();	
				break;								
			} else if (TextUtils.isEmpty(userMomoEdit.getText())) {
				userMomoEdit.requestFocus();
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.user_momo_input_error),
						Toast.LENGTH_SHORT).show();	
				break;								
			}
			// Either listener cancels this dialog.
			dialog.show();
			commitOrder();

			break;					
	    default:break;
		}	
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	super.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode) {
		case 1:
			// A cancelled picker keeps the earlier date and timestamp. Both are set together here,
			// so the shown date and the bookingday value come from the same picker result.
			if (resultCode == RESULT_OK) {
				String order_day = data.getStringExtra("order_day");
				bookingdayUnixTimes = data.getStringExtra("order_time_in_millis");
				dateText.setText(order_day);
			}
			break;	
		default:break;
		}

    }
}
