/*
 * Collects a phone number, SMS verification code, location and department, then posts a
 * consultation question to the server. The location comes from the location client, whose fixes
 * are turned into province and city by reverse geocoding, or from LocationSelActivity. The
 * department comes from OfficeSelActivity through onActivityResult. Both location paths write an
 * "addrdetail" entry into the shared params map that sendQuestion later posts. If the login flag
 * is unset, either button first calls createUserData, whose success stores a token and requests
 * the SMS code. A sent code starts a 60-second Timer countdown, relayed through the handler, that
 * blocks new code requests.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.valradex.kj.R;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.NewQuestion;
import com.valradex.kj.model.ParentOffice;
import com.valradex.kj.model.ResponseMessage;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 热线咨询界面
 * 
 */
@SuppressLint("InflateParams") 
public class HotlineConsultationActivity extends BaseActivity implements View.OnClickListener,
		OnGetGeoCoderResultListener {

	public static final String TAG = "HotlineConsultationActivity";
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * the two pickers' results apart.
	 */
	public static final int LOC_SEL_FLAG = 0;
	public static final int OFFICE_SEL_FLAG = 1;
	
	ActionBar actionBar;
	Button backBtn;
	EditText phoneEditText;
	Button getConfirmationCodeBtn;
	EditText confirmationCodeEditText;
	TextView officesSelText;
	TextView locationText;
	TextView timeShowText;
	Button sendPhoneBtn;

	// 自动定位
	LocationClient mLocClient;
	/**
	 * Inner-class listener, so each fix it receives can write latString and lngString and start a
	 * reverse geocode on mSearch.
	 */
	MyLocationListenner myListener = new MyLocationListenner();
	GeoCoder mSearch = null;
	
	/**
	 * Coordinates of the latest fix as strings, fed to pinAddrdetail; they stay null until the
	 * first fix arrives, including when the location is chosen by hand.
	 */
	String latString;
	String lngString;
	/**
	 * Set by reverse geocoding or the location picker; province and city both null means no
	 * location yet, which opens the picker on tap and blocks sending.
	 */
	String province;
	String city;
	String district;
	
	ParentOffice parentOffices;
	/**
	 * Index into parentOffices.getChilds() for the chosen child department; -1 until a choice
	 * comes back from OfficeSelActivity.
	 */
	int position = -1;
	
	/**
	 * The SMS request has its own map, while params is shared by createUserData and sendQuestion
	 * and also carries addrdetail set by the location callbacks.
	 */
	Map<String, String> parmasSendMobilemsg = new HashMap<String, String>();
	Map<String, String> params = new HashMap<String, String>();
	RequestQueue requestQueue;
	
	/**
	 * Cleared as soon as a code request starts, and set again on a failed send or when the
	 * countdown reaches zero.
	 */
	boolean getAuthCodeBtnFlag = true;// true表示可以点击，false表示禁用
	
	/**
	 * Decremented on the Timer thread and read by the handler on the main thread.
	 */
	private int recLen = 60;//定义时间变量60s
	/**
	 * One Timer serves the whole activity; onDestroy cancels it, and a cancelled Timer accepts no
	 * further tasks.
	 */
	Timer timer = new Timer();//定义定时器
	private MyTimerTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotline_consultation_layout);
		initView();
	}

	@Override
	protected void onDestroy() {
		// Stops location updates, releases the geocoder, stops the countdown and cancels requests
		// tagged with this activity, so no callback reaches the destroyed views.
		mLocClient.stop();
		mSearch.destroy();
		timer.cancel();
		if (requestQueue != null) {
			// requestQueue is only assigned once a request has been made, so it can still be null
			// here.
			requestQueue.cancelAll(this);
		}
		super.onDestroy();
	}
	
	private void initView() {
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// 设置ActionBar的背景
		Drawable myDrawable = getResources().getDrawable(R.color.white);
		actionBar.setBackgroundDrawable(myDrawable);

		// 自定义ActionBar布局
		View viewTitleBar = LayoutInflater.from(this).inflate(
				R.layout.online_consultation_actionbar_layout, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		actionBar.setCustomView(viewTitleBar, lp);

		backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		
		phoneEditText = (EditText) findViewById(R.id.phone_edit);
		
		getConfirmationCodeBtn = (Button) findViewById(R.id.get_confirmation_code_btn);
		getConfirmationCodeBtn.setOnClickListener(this);
		
		confirmationCodeEditText = (EditText) findViewById(R.id.confirmation_code_edit);
		
		officesSelText = (TextView) findViewById(R.id.offices_sel);
		officesSelText.setOnClickListener(this);
		
		// The location label sits in the custom action bar view, not in the content layout, hence
		// the lookup through getCustomView().
		locationText = (TextView)actionBar.getCustomView().findViewById(R.id.location_text);
		locationText.setOnClickListener(this);
		
		timeShowText = (TextView) findViewById(R.id.time_show_text);
		
		sendPhoneBtn = (Button) findViewById(R.id.send_phone_btn);
		sendPhoneBtn.setOnClickListener(this);
		
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A 1000 ms scan span gives repeated fixes about every second; each one triggers a reverse
		// geocode that refreshes the label, province, city and addrdetail.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		// Reverse-geocode results arrive in onGetReverseGeoCodeResult on this activity.
		mSearch.setOnGetGeoCodeResultListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.location_text:
				// The picker opens only while no location is known; once a fix or manual choice
				// sets province or city, taps on the label do nothing.
				if (province == null && city == null) {
					Intent goLocSelIntent = new Intent(this, LocationSelActivity.class);
					startActivityForResult(goLocSelIntent, LOC_SEL_FLAG);
				}
				break;
			case R.id.offices_sel:
				Intent goOfficeSelIntent = new Intent(this, OfficeSelActivity.class);
				// Passes the current choice so the picker can show it; on first open these are
				// null and -1.
				goOfficeSelIntent.putExtra("parent_office", parentOffices);
				goOfficeSelIntent.putExtra("position", position);
				startActivityForResult(goOfficeSelIntent, OFFICE_SEL_FLAG);
				break;
			case R.id.get_confirmation_code_btn:
				String phoneNum = phoneEditText.getText().toString();
				// The number must be non-empty and pass CommonUtil.isMobileNO before any request
				// is made.
				if (!TextUtils.isEmpty(phoneNum) && CommonUtil.isMobileNO(phoneNum)) {
					// Without a login flag a user record is created first, and its success handler
					// requests the code instead of this branch.
					if (!ValraDexPreference.getLoginFlag(getApplicationContext())) {
						createUserData();
					} else {
						if (getAuthCodeBtnFlag) {
							sendAuthCode(phoneNum);
						} else {
							Toast.makeText(getApplicationContext(), 
									getResources().getString(R.string.auth_code_retry_error), Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.input_phone_num_please), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.send_phone_btn:
				// Checks run in order: location, department, phone, code; the first missing item
				// shows its toast and stops. Here the phone is only checked for emptiness.
				if (province == null && city == null) {
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.location_sel_please), Toast.LENGTH_SHORT).show();
				} else if (parentOffices == null && position == -1) {
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.office_sel_please), Toast.LENGTH_SHORT).show();
				} else if(TextUtils.isEmpty(phoneEditText.getText().toString())) {
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.input_phone_num_please), Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(confirmationCodeEditText.getText().toString())) {
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.auth_code_input_please), Toast.LENGTH_SHORT).show();
				} else if (!ValraDexPreference.getLoginFlag(getApplicationContext())) {
					// This path only creates the user and requests a code; the question is sent on
					// a later tap once the login flag is set.
					createUserData();
				} else {
					sendQuestion();
				}
				break;

			default:
				break;
		}
	}

	private void sendQuestion() {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_POSTQUESTION;
		// The question text is the phone number with fixed text added on each side.
		params.put("question", "\ufffd?" + phoneEditText.getText().toString() + "\ufffd?"); //问题
		params.put("phonenumber", phoneEditText.getText().toString()); //手机号码
		params.put("phoneverificationcode",confirmationCodeEditText.getText().toString());//手机验证码
		params.put("userid", ValraDexPreference.getUserToken(getApplicationContext()));//用户id
		// Depends on parentOffices and position having been set by onActivityResult;
		// getChilds().get(position) selects the child department.
		params.put("type", String.valueOf(parentOffices.getId()));//父科室ID
		params.put("typechild", String.valueOf(parentOffices.getChilds().get(position).getId()));//子科室ID
		
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				IWLog.i(TAG, "response" + response.toString());
				NewQuestion resultObj = JsonUtil.parseNewQuestionFromJson(response.toString());
				if (resultObj.isResult()) {//返回结果为true的时候
					// The success message depends on the hour: 8 up to 22 shows the short message,
					// while 23 through 7 shows the long one, e.g. hour 22 gives short and hour 7
					// gives long.
					int hours = CommonUtil.conversionHours(new Date());
					if (8<=hours && hours<23) {
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.send_question_success), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.send_question_success_long), Toast.LENGTH_SHORT).show();
					}
					// The activity closes only on a true result; a false result keeps the form and
					// shows the server's message.
					finish();
				} else {
					Toast.makeText(getApplicationContext(), resultObj.getMsg().toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				IWLog.i(TAG, "error" + error.getMessage());
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.request_error),
						Toast.LENGTH_SHORT).show();
			}
		},params);
		// The tag lets cancelAll(this) in onDestroy drop this request.
		request.setTag(this);
		requestQueue.add(request);
	
	}

	/**
	 * 创建一条新的User（仅用于未登录时）
	 */
	private void createUserData() {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_CREATE_USER_DATA;
		
		requestQueue = MyVolley.getRequestQueue();
		// Posts the same shared params map that sendQuestion uses, so it carries whatever entries
		// have been put there so far.
		Request<JSONObject> request = new NormalPostRequest(this, url, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				IWLog.i(TAG, "createUserData response" + response.toString());
				ResponseMessage responseMessage = JsonUtil.parseResponseMessageFromJson(response.toString());

				// The returned msg becomes the user token, sent later as userid by sendAuthCode
				// and sendQuestion; a false result shows nothing.
				if (responseMessage.isResult()) {
					ValraDexPreference.setLoginFlag(getApplicationContext(), true);
					ValraDexPreference.setUserToken(getApplicationContext(), responseMessage.getMsg());
					//发送短信
					if (getAuthCodeBtnFlag) {
						sendAuthCode(phoneEditText.getText().toString());
					} else {
						Toast.makeText(getApplicationContext(), 
								getResources().getString(R.string.auth_code_retry_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				IWLog.i(TAG, "error" + error.getMessage());
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.request_error),
						Toast.LENGTH_SHORT).show();
			}
		},params);
		request.setTag(this);
		requestQueue.add(request);
	}

	/**
	 * 发送验证码
	 * @param phoneNum
	 */
	private void sendAuthCode(String phoneNum) {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_SEND_MOBILE_MSG;
		// Cleared before the request so further taps get the retry toast while it is in flight.
		getAuthCodeBtnFlag = false;
		parmasSendMobilemsg.put("userid", ValraDexPreference.getUserToken(getApplicationContext()));//UserId
		parmasSendMobilemsg.put("phonenumber", phoneNum);//手机号码
		
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				IWLog.i(TAG, "response" + response.toString());
				// Success is judged by the substring "true" anywhere in the response text.
				if (response.toString().contains("true")) {//返回内容包含true表示发送成功
					// Any running countdown is cancelled first so two tasks never decrement recLen
					// together.
					if (task != null) {
						task.cancel();
					}
					getAuthCodeBtnFlag = false;
					recLen = 60;
					task = new MyTimerTask();
					// First tick after one second, then one per second, so 60 ticks take about 60
					// seconds from a recLen of 60.
					timer.schedule(task, 1000, 1000);//开始倒计时
					timeShowText.setVisibility(View.VISIBLE);
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.auth_code_success), Toast.LENGTH_SHORT).show();
				} else {
					getAuthCodeBtnFlag = true;
					Toast.makeText(getApplicationContext(), 
							getResources().getString(R.string.auth_code_error), Toast.LENGTH_SHORT).show();
				}
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				IWLog.i(TAG, "error" + error.getMessage());
				getAuthCodeBtnFlag = true;
				Toast.makeText(getApplicationContext(), 
						getResources().getString(R.string.auth_code_error), Toast.LENGTH_SHORT).show();
			}
		},parmasSendMobilemsg);
		request.setTag(this);
		requestQueue.add(request);
	}
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		ReverseGeoCodeResult.AddressComponent addr = result.getAddressDetail();
        // With no address detail, the label, province, city and addrdetail all keep their previous
        // values.
        if (addr != null) {
        	// A province with the same name as its city is shown once; otherwise the label reads
        	// "province.city".
        	if (addr.province.equalsIgnoreCase(addr.city)) {
				locationText.setText(addr.province);
			} else {
				locationText.setText(addr.province + "." + addr.city);
			}
			province = addr.province;
			city = addr.city;
			// Rebuilt on every geocode result, so a later fix overwrites an addrdetail set from a
			// manual location choice.
			params.put("addrdetail", 
					CommonUtil.pinAddrdetail(latString, lngString, addr.streetNumber, addr.street, addr.district, city, province));
		}
	}
	
	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored, leaving the previous coordinates and address untouched.
			if (location == null)
				return;

			StringBuffer sb = new StringBuffer(256);
			sb.append(location.getLocType());
			sb.append(location.getCityCode());
			sb.append(location.getProvince());
			sb.append(location.getCity());
			sb.append(location.getLatitude());
			sb.append(location.getLongitude());

			IWLog.i(TAG, "location:" + sb.toString());

			// Stored before the reverse geocode starts, so the result callback builds addrdetail
			// from the coordinates of the latest fix.
			latString = String.valueOf(location.getLatitude());
			lngString = String.valueOf(location.getLongitude());
			
			LatLng ptCenter = new LatLng((location.getLatitude()), (location
					.getLongitude()));
			// 反Geo搜索
			mSearch.reverseGeoCode(new ReverseGeoCodeOption()
					.location(ptCenter));
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case LOC_SEL_FLAG:
				if (resultCode == RESULT_OK) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						// Locals shadow the fields of the same name and are copied into them
						// below.
						String province = bundle.getString("province");
						String city = bundle.getString("city");
						String district = null;
						// When a district is returned only the province is shown; otherwise the
						// label reads "province.city".
						if (bundle.containsKey("district")) {
							district = bundle.getString("district");
							locationText.setText(province);
						} else {
							locationText.setText(province + "." + city);
						}
						this.province = province;
						this.city = city;
						this.district = district;
						// A manual choice has no street data, so nulls are passed for street
						// number and street, and the coordinates may still be null.
						params.put("addrdetail", 
								CommonUtil.pinAddrdetail(latString, lngString, null, null, this.district, this.city, this.province));
					}
				}
				break;
			case OFFICE_SEL_FLAG:
				if (resultCode == RESULT_OK) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						parentOffices = (ParentOffice) bundle.getSerializable("parent_office");
						// The returned position indexes this parentOffices' children, giving a
						// label such as "parent-child".
						position = bundle.getInt("position");
						officesSelText.setText(parentOffices.getName() + "-" + parentOffices.getChilds().get(position).getName());
					}
				}
				break;
	
			default:
				break;
		}
	}
	
	class MyTimerTask extends TimerTask {
		
		@Override
		public void run() {
			// Runs on the Timer thread, so it only decrements the counter and posts to the
			// handler. UI changes happen in handleMessage on the main thread. Counting from 60,
			// the first tick posts 2 with 59 and the 60th tick posts 1 at zero and ends the task.
			recLen--;
			if(recLen == 0) {
				// the countdown is over, so this task ends here
				cancel();
				// 以下是执行定时任务
				Message message = new Message();     
				message.what = 1;     
				handler.sendMessage(message);
			} else if(recLen > 0) {
				Message message = new Message();     
				message.what = 2;     
				handler.sendMessage(message);
			}
		}
	}
	
	/**
	 * Created as a field of the activity, so it handles messages on the main thread, where the
	 * views may be changed.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {   
				case 1:     
					// Message 1 marks the end of the countdown: code requests are allowed again
					// and the counter is hidden.
					getAuthCodeBtnFlag = true;
					timeShowText.setVisibility(View.INVISIBLE);
					break;     
				case 2:
					// Shows recLen as read when the message is handled, which may already be lower
					// than when it was posted.
					timeShowText.setText(String.valueOf(recLen));
					break;
				default:
					break;
			}     
		}
		
	};
}
