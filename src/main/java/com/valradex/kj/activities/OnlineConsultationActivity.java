/*
 * Lets the user write a consultation question, attach a location and an office choice, and post it
 * to the server. The location comes from one of two sources. One is Baidu location fixes, each
 * reverse geocoded into onGetReverseGeoCodeResult. The other is LocationSelActivity, read back in
 * onActivityResult. Both set province and city and store an "addrdetail" entry in params. The
 * office comes from the launching intent's extras or from OfficeSelActivity. On send, onClick
 * checks the inputs, then posts the question at once or, when no login flag is stored, first
 * creates user data and posts the question from that request's success callback.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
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
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult.AddressComponent;
import com.valradex.kj.R;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.DataCenter;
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

import org.json.JSONObject;

/**
 * The activity is itself the click listener for every button and text view and the result listener
 * for mSearch, so one instance receives all of these callbacks.
 */
@SuppressLint("InflateParams")
public class OnlineConsultationActivity extends BaseActivity implements
		OnClickListener, OnGetGeoCoderResultListener {
	public static final String TAG = "OnlineConsultationActivity";

	ActionBar actionBar;

	Button backBtn;

	EditText questionEdit;

	Button sendQuestionBtn;

	TextView locationText;

	TextView officeSelText;

	LocationClient mLocClient;

	/**
	 * Latitude and longitude of the latest fix as text; null until the first fix arrives, and
	 * passed to pinAddrdetail both after reverse geocoding and after a manual pick.
	 */
	String latString;

	String lngString;

	/**
	 * province and city act as the "location chosen" marker: onClick blocks sending, and allows
	 * opening LocationSelActivity, only while both are null.
	 */
	String province;

	String city;

	/**
	 * Set only from a manual pick that returns a district; reverse geocoding passes addr.district
	 * straight into addrdetail instead.
	 */
	String district;

	MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	public static final int LOC_SEL_FLAG = 0;

	public static final int OFFICE_SEL_FLAG = 1;

	GeoCoder mSearch = null;

	/**
	 * Together with position this is the chosen office: position indexes
	 * parentOffices.getChilds(), and -1 means nothing chosen yet.
	 */
	ParentOffice parentOffices;

	int position = -1;

	RequestQueue requestQueue;

	/**
	 * Form fields shared by both POST requests. Entries are only ever put, never removed, so
	 * "addrdetail" stays until overwritten and createUserData sends whatever has accumulated so
	 * far, including fields from an earlier send attempt.
	 */
	Map<String, String> params = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_consultation_layout);
		initView();
	}

	@Override
	protected void onDestroy() {
		// Stops location updates and geocoding and drops pending requests tagged with this activity.
		// requestQueue stays null until a send is attempted.
		mLocClient.stop();
		mSearch.destroy();
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onDestroy();
	}

	private void initView() {
		actionBar = this.getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		Drawable myDrawable = getResources().getDrawable(R.color.white);
		actionBar.setBackgroundDrawable(myDrawable);
		View viewTitleBar = LayoutInflater.from(this).inflate(
				R.layout.online_consultation_actionbar_layout, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		actionBar.setCustomView(viewTitleBar, lp);
		backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		questionEdit = (EditText) this.findViewById(R.id.question_edit);
		sendQuestionBtn = (Button) this.findViewById(R.id.send_question_btn);
		sendQuestionBtn.setOnClickListener(this);
		officeSelText = (TextView) this.findViewById(R.id.offices_sel);
		officeSelText.setOnClickListener(this);
		// With extras present, "parent_office" and "position" are both read; getInt gives 0 when
		// "position" is absent. The label reads "<parent>-<child>", e.g. parent "A" with child "B"
		// at that position shows "A-B".
		if (this.getIntent().getExtras() != null) {
			parentOffices = (ParentOffice) this.getIntent().getExtras()
					.get("parent_office");
			position = this.getIntent().getExtras().getInt("position");
			officeSelText.setText(parentOffices.getName() + "-"
					+ parentOffices.getChilds().get(position).getName());
		}

		// location
		locationText = (TextView) actionBar.getCustomView().findViewById(
				R.id.location_text);
		locationText.setOnClickListener(this);

		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		// GPS on, bd09ll coordinates for the Baidu map API, and a scan span of 1000 so fixes
		// repeat; each fix starts a new reverse geocode, so the label and addrdetail keep
		// refreshing while the activity runs.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();

		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		// Reverse geocode results arrive in onGetReverseGeoCodeResult on this activity.
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	/**
	 * Only reverse geocoding is ever requested, so forward results are ignored.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		AddressComponent addr = result.getAddressDetail();
		if (addr != null) {
			// A place whose city name equals its province name, ignoring case, is shown once;
			// otherwise as "province.city", e.g. "P" and "C" give "P.C".
			if (addr.province.equalsIgnoreCase(addr.city)) {
				locationText.setText(addr.province);
			} else {
				locationText.setText(addr.province + "." + addr.city);
			}
			province = addr.province;
			city = addr.city;
			// Replaces any addrdetail from an earlier fix or manual pick, using the lat/lng
			// strings stored just before this geocode was requested.
			params.put("addrdetail", CommonUtil.pinAddrdetail(latString, lngString, addr.streetNumber,
					addr.street, addr.district, city, province));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			this.finish();
			break;
		case R.id.location_text:
			// Manual picking is offered only while neither path has set a location yet.
			if (province == null && city == null) {
				Intent goLocSelIntent = new Intent(this, LocationSelActivity.class);
				this.startActivityForResult(goLocSelIntent, LOC_SEL_FLAG);
			}
			break;
		case R.id.offices_sel:
			Intent goOfficeSelIntent = new Intent(this, OfficeSelActivity.class);
			// Passes the current choice, possibly null and -1, so the picker can start from it.
			goOfficeSelIntent.putExtra("parent_office", parentOffices);
			goOfficeSelIntent.putExtra("position", position);
			this.startActivityForResult(goOfficeSelIntent, OFFICE_SEL_FLAG);
			break;
		case R.id.send_question_btn:
			// Checks run in the order location, office, question text; the first one that fails
			// shows its toast and stops the send.
			if (province == null && city == null) {
				Toast.makeText(this.getApplicationContext(),
						this.getResources().getString(R.string.location_sel_please),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Sending is blocked only while both office fields still hold their initial values.
			if (parentOffices == null && position == -1) {
				Toast.makeText(this.getApplicationContext(),
						this.getResources().getString(R.string.office_sel_please), Toast.LENGTH_SHORT).show();
				break;
			}
			if (TextUtils.isEmpty(questionEdit.getText().toString())) {
				Toast.makeText(getApplicationContext(),this.getResources().getString(R.string.input_question_please),
								Toast.LENGTH_SHORT).show();
				break;
			}
			// Without a stored login flag a user is created first, and its success callback then
			// calls sendQuestion.
			if (ValraDexPreference.getLoginFlag(this.getApplicationContext())) {
				this.sendQuestion();
			} else {
				this.createUserData();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts params to the create-user endpoint. On a true result the returned msg is stored as the
	 * user token and the login flag is set, and only then does sendQuestion run. A false result
	 * does nothing further and leaves the form open.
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
							ValraDexPreference.setLoginFlag(OnlineConsultationActivity.this.getApplicationContext(), true);
							ValraDexPreference.setUserToken(OnlineConsultationActivity.this.getApplicationContext(), responseMessage.getMsg());
							OnlineConsultationActivity.this.sendQuestion();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG,"error" + error.getMessage());
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.request_error),
								Toast.LENGTH_SHORT).show();
					}
				}, params);
		// The tag lets onDestroy cancel this request if the screen closes before a reply.
		jsonRequest.setTag(this);
		requestQueue.add(jsonRequest);
	}

	private void sendQuestion() {
		String valraDexUrl = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST
				+ ValraDexURL.REQUEST_POSTQUESTION;
		// Question, token, office ids and source join the shared map, so an addrdetail set earlier
		// by the location code is sent along.
		params.put("question", questionEdit.getText().toString());
		params.put("userid", ValraDexPreference.getUserToken(this.getApplicationContext()));
		// type is the parent office id and typechild the id of the child at position.
		params.put("type", String.valueOf(parentOffices.getId()));
		params.put("typechild", String.valueOf(parentOffices.getChilds().get(position).getId()));
		params.put("fromclick", String.valueOf(DataCenter.POST_QUESTION_FROM));
		
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> jsonRequest = new NormalPostRequest(this, valraDexUrl,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG,"response" + response.toString());
						NewQuestion newQuestion = JsonUtil
								.parseNewQuestionFromJson(response.toString());
						if (newQuestion.isResult()) {
							// Picks the success text by hour: 8 through 22 gives
							// send_question_success (e.g. 22 passes since 22<23), while 23 or 0
							// through 7 gives send_question_success_long.
							int hours= CommonUtil.conversionHours(new Date());
							if ((8<=hours)&&(hours<23))
							{
								Toast.makeText(OnlineConsultationActivity.this.getApplicationContext(),
										OnlineConsultationActivity.this.getResources().getString(
												R.string.send_question_success), Toast.LENGTH_SHORT).show();
							}
							else{
								Toast.makeText(OnlineConsultationActivity.this.getApplicationContext(),
										OnlineConsultationActivity.this.getResources().getString(
												R.string.send_question_success_long), Toast.LENGTH_SHORT).show();
							}
							// Opens the chat screen with the parsed question and the typed text,
							// then finishes so Back does not return to this form.
							Intent goChatFirstIntent = new Intent(OnlineConsultationActivity.this, ChatFirstActivity.class);
							goChatFirstIntent.putExtra("new_question", newQuestion);
							goChatFirstIntent.putExtra("question_text", questionEdit.getText().toString());
							OnlineConsultationActivity.this.startActivity(goChatFirstIntent);
							OnlineConsultationActivity.this.finish();
						} else {
							// A false result shows the server's msg and keeps the form filled for
							// another try.
							Toast.makeText(OnlineConsultationActivity.this.getApplicationContext(),
									newQuestion.getMsg().toString(), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// An error is told in a toast; the form stays open.
						IWLog.i(TAG,"error" + error.getMessage());
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.request_error),
								Toast.LENGTH_SHORT).show();
					}
				}, params);
		jsonRequest.setTag(this);
		requestQueue.add(jsonRequest);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case LOC_SEL_FLAG:
			// Any result other than RESULT_OK, such as a cancelled picker, leaves the current
			// choice untouched.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String province = bundle.getString("province");
					String city = bundle.getString("city");
					String district = null;
					// When a district is returned only the province is shown, otherwise
					// "province.city"; street number and street go to pinAddrdetail as null
					// because a manual pick has none.
					if (bundle.containsKey("district")) {
						district = bundle.getString("district");
						locationText.setText(province);
					} else {
						locationText.setText(province + "." + city);
					}
					// Stored in the fields so onClick treats the location as chosen; a later
					// reverse geocode result still overwrites province, city and addrdetail.
					this.province = province;
					this.city = city;
					this.district = district;
					params.put("addrdetail", CommonUtil.pinAddrdetail(latString, lngString, null,
							null, this.district, this.city, this.province));
				}
			}
			break;
		case OFFICE_SEL_FLAG:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					parentOffices = (ParentOffice) bundle
							.getSerializable("parent_office");
					position = bundle.getInt("position");
					// getInt gives 0 when "position" is absent, so the label then shows the first
					// child.
					officeSelText.setText(parentOffices.getName()
							+ "-"
							+ parentOffices.getChilds().get(position).getName());
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Gets each fix from mLocClient, logs it, stores lat/lng as strings and starts a reverse
	 * geocode of that point; a null fix is skipped.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(location.getLocType());
				sb.append(location.getCityCode());
				sb.append(location.getProvince());
				sb.append(location.getCity());
				sb.append(location.getLatitude());
				sb.append(location.getLongitude());
				String addrString = sb.toString();
				IWLog.i(TAG,"location:" + addrString);
				latString = String.valueOf(location.getLatitude());
				lngString = String.valueOf(location.getLongitude());

				LatLng ptCenter = new LatLng(location.getLatitude(),
						location.getLongitude());
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(ptCenter));
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

}
