/*
 * Collects a username, password and city for a new account, registers it, and then logs in. The
 * city comes from a location fix that is reverse-geocoded or from LocationSelActivity. Both paths
 * write the addrdetail entry of the shared params map and post that map to look up userGpsCityId.
 * Submitting checks the fields, shows a progress dialog and posts the register request with the
 * looked-up city ids. On success it posts a login, saves the returned token and closes the screen,
 * while onStop and onDestroy cancel every request tagged with this activity.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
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
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.Login;
import com.valradex.kj.model.Register;
import com.valradex.kj.model.UserGpsCityId;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Needed because the action bar view in initView is inflated with a null root, which is the usual
 * case for a custom ActionBar view.
 */
@SuppressLint("InflateParams")
public class RegistrationActivity extends BaseActivity implements View.OnClickListener,OnGetGeoCoderResultListener{
	
	public static final String TAG = "RegistrationActivity";
	
	ActionBar actionBar;
	Button backBtn;
	TextView titleTv;
	LocationClient mLocClient;
	EditText userNameEditText;
	EditText passwordEditText;
	EditText confirmPasswordEditText;
	TextView citySelHintText;
	RelativeLayout citySelLayout;
	Button commitRegistrationBtn;
	/**
	 * Receives the fixes from mLocClient, where onCreate registers it before starting the client.
	 */
	MyLocationListenner myListener = new MyLocationListenner();
	GeoCoder mSearch = null;
	RequestQueue requestQueue;
	ProgressDialog dialog;
	/**
	 * Shared request body. The geocode and picker paths set addrdetail, and submitting adds
	 * username, password, city and city2. The same map goes to both the city-id lookup and the
	 * register post, so an entry added for one request stays in place for later ones.
	 */
	Map<String, String> params = new HashMap<String, String>();
	/**
	 * Null until a lookup response has been parsed. Submitting is refused while it is null, and
	 * commitRegistration reads its city ids.
	 */
	UserGpsCityId userGpsCityId;
	/**
	 * Text of the last fix's latitude and longitude, null before the first fix arrives. Every
	 * addrdetail is built from these.
	 */
	String latString;
	String lngString;
	
	/**
	 * Set by geocoding or by the picker. The city row opens the picker only while both province
	 * and city are null.
	 */
	String province;
	String city;
	/**
	 * Set only from the picker's result, and reset to null when the result has no district.
	 */
	String district;
	
	/**
	 * Request code for the picker. onActivityResult does not compare it because no other activity
	 * is started for a result.
	 */
	public static final int LOC_SEL_FLAG = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_layout);
		
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll"); 
		// Asks for a fix every 1000 ms. The client runs until onDestroy, so each fix starts
		// another reverse geocode and another city-id lookup.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		// Reverse-geocode results arrive in onGetReverseGeoCodeResult on this activity.
		mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
		initView();
	}
	
	@Override
	protected void onDestroy() {
		// Location and the geocoder are released here, matching their creation in onCreate.
		mLocClient.stop();
		mSearch.destroy();
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onDestroy();
	}

	private void initView() {
		actionBar = getActionBar();
		
		actionBar.setDisplayShowHomeEnabled(false);//隐藏logo
		actionBar.setDisplayShowTitleEnabled(false);//隐藏文字标题
		actionBar.setDisplayShowCustomEnabled(true);//返回键以及标签
		
		// A color resource is used as a plain white background drawable for the bar.
		Drawable myDrawable = getResources().getDrawable(R.color.white); 
		actionBar.setBackgroundDrawable(myDrawable);
		
		// The bar's content is replaced by this inflated layout.
		View viewTitleBar = LayoutInflater.from(this).inflate(R.layout.public_actionbar_layout, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		actionBar.setCustomView(viewTitleBar,lp);
    	
		// The back button and the title belong to the custom action bar view, so they are looked
		// up there and not in the content layout.
		backBtn = (Button) (actionBar.getCustomView()).findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		
		titleTv = (TextView) (actionBar.getCustomView()).findViewById(R.id.title);
		titleTv.setText(getResources().getString(R.string.registration));
		
		userNameEditText = (EditText) findViewById(R.id.username_edit);
		passwordEditText = (EditText) findViewById(R.id.password_edit);
		confirmPasswordEditText = (EditText) findViewById(R.id.confirm_password_edit);
		citySelHintText = (TextView) findViewById(R.id.city_sel_hint_text);
		citySelLayout = (RelativeLayout) findViewById(R.id.city_sel_layout);
		citySelLayout.setOnClickListener(this);
		commitRegistrationBtn = (Button) findViewById(R.id.commit_registration_btn);
		commitRegistrationBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			finish();
			break;
		case R.id.commit_registration_btn:
			String userNameString = userNameEditText.getText().toString();
			String passwordString = passwordEditText.getText().toString();
			String confirmPasswordString = confirmPasswordEditText.getText().toString();
			// Checks stop at the first failure, in this order: any empty field, no city id looked
			// up yet, then passwords that differ.
			if(TextUtils.isEmpty(userNameString) || TextUtils.isEmpty(passwordString) || TextUtils.isEmpty(confirmPasswordString)) {
				Toast.makeText(this, getResources().getString(R.string.input_error), Toast.LENGTH_SHORT).show();
			} else if (userGpsCityId == null) {
				Toast.makeText(this, getResources().getString(R.string.location_sel_please), Toast.LENGTH_SHORT).show();
			} else if (!passwordString.equals(confirmPasswordString)) {
				Toast.makeText(this, getResources().getString(R.string.confirm_password_error), Toast.LENGTH_SHORT).show();
			} else {
				// The dialog stays up through both the register and the login request. The login
				// response closes it, and so do a refused register and a network error.
				dialog = new ProgressDialog(this);
		        dialog.setTitle(getResources().getString(R.string.login));
		        dialog.setMessage(getResources().getString(R.string.loading));
		        dialog.setIndeterminate(true);
		        dialog.setCancelable(true);
		        
		        dialog.show();
		        
		        commitRegistration(userNameString, passwordString);
			}
			break;
			
		case R.id.city_sel_layout:
			// Once geocoding or an earlier pick has set province or city, a tap on the row does
			// nothing.
			if (province == null && city == null) {
				Intent goLocSelIntent = new Intent(this, LocationSelActivity.class);
				startActivityForResult(goLocSelIntent, LOC_SEL_FLAG);
			}
			break;
			
		}
	}
	
	public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }
           
            // Only logged, and the values are appended with no separators between them.
            StringBuffer sb = new StringBuffer(256);
            sb.append(location.getLocType())
                .append(location.getCityCode())
                .append(location.getProvince())
                .append(location.getCity())
                .append(location.getLatitude())
                .append(location.getLongitude());
            IWLog.i(TAG, "location:" + sb.toString());
            
            // Kept as text so the later addrdetail can be built from the fix that started the
            // geocode.
            latString = String.valueOf(location.getLatitude());
            
            lngString = String.valueOf(location.getLongitude());
            
            //Reverse-geocode the current position
            LatLng ptCenter = new LatLng(location.getLatitude(), location.getLongitude());
            mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                    .location(ptCenter));

        }

        public void onReceivePoi(BDLocation poiLocation) {
        	
        }
    }

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		AddressComponent addr = result.getAddressDetail();
		// Without address components the hint and the city stay as they are.
		if (addr == null) {
			return;
		}
		// Example: province "A" with city "B" shows "A.B". When both names are equal, only one is
		// shown.
		if (!addr.province.equalsIgnoreCase(addr.city)) {
			citySelHintText.setText(addr.province + "." + addr.city);
		} else {
			citySelHintText.setText(addr.province);
		}
		// Fixes keep arriving every second, so these values overwrite a city picked earlier.
		province = addr.province;
		city = addr.city;
		String addrDetail = CommonUtil.pinAddrdetail(latString, lngString, addr.streetNumber, addr.street, addr.district, city, province);
		params.put("addrdetail", addrDetail);
		// Every geocode result triggers a fresh lookup with the new addrdetail.
		userGpsCityId();
	}
	
	private void userGpsCityId() {
		
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_GET_USER_GPS_CITY_ID;
		
		// Every request is tagged with this activity (setTag below) so cancelAll in onStop/onDestroy
		// can drop it.
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response" + response.toString());
						// Each response replaces the previous ids. An error leaves the old value
						// in place, which may still be null.
						userGpsCityId = JsonUtil.parseUserGpsCityIdFromJson(response.toString());
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				},params);
		request.setTag(this);
		requestQueue.add(request);
	}
	
	private void commitRegistration(final String userNameString, final String passwordString) {
		
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_REGISTER;
		params.put("username", userNameString);
		params.put("password", passwordString);
		// onClick submits only when userGpsCityId is non-null, and both ids are sent as text.
		params.put("city", String.valueOf(userGpsCityId.getMsg().getCityid()));
		params.put("city2", String.valueOf(userGpsCityId.getMsg().getCity2id()));
		
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response" + response.toString());
						Register register = JsonUtil.parseRegisterFromJson(response.toString());
						// The dialog stays open, and the login reuses the credentials just
						// registered.
						if(register.isResult()) {
							userLogin(userNameString, passwordString);
						} else {
							dialog.cancel();
							Toast.makeText(RegistrationActivity.this, register.getMsg().toString(), Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
						dialog.cancel();
					}
				},params);
		request.setTag(this);
		requestQueue.add(request);
	}
	
	private void userLogin(String userNameString, String passwordString) {
		
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_LOGIN;
		
		Map<String, String> paramsLogin = new HashMap<String, String>();
		paramsLogin.put("username", userNameString);
		paramsLogin.put("password", passwordString);
		// No queue is fetched here. requestQueue was set by commitRegistration, and its success
		// response is the only caller.
		Request<JSONObject> request = new NormalPostRequest(this, url,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// the response carries the user token, so it is not logged
						IWLog.i(TAG, "response received");
						dialog.cancel();
						Login login = JsonUtil.parseLoginFromJson(response.toString());
						if(!login.isResult()) {
							Toast.makeText(RegistrationActivity.this, login.getMsg().toString(), Toast.LENGTH_SHORT).show();
						} else if(login.isResult()){
							// The login flag is saved before the token.
							ValraDexPreference.setLoginFlag(getApplicationContext(), true);
							// Splits at dots and keeps the part before the first one. For example,
							// "abc.123" stores "abc", and a message with no dot is stored whole.
							String[] strs = login.getMsg().toString().split("[.]");
							ValraDexPreference.setUserToken(getApplicationContext(), strs[0]);
							finish();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
						dialog.cancel();
					}
				},paramsLogin);
		request.setTag(this);
		requestQueue.add(request);
	}
	
	@Override
	protected void onStop() {
		// Leaving the screen drops pending lookups as well as any register or login in flight.
		// They match because every request sets this activity as its tag.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled picker leaves the current selection unchanged.
		if(resultCode == RESULT_OK) {
			Bundle bundle;
			if (null != (bundle = data.getExtras())) {
				this.province = bundle.getString("province");
				this.city = bundle.getString("city");
				
				String hintText = "";
				// With a district, only the province is shown. Without one, the hint shows
				// "province.city".
				if(bundle.containsKey("district")) {
					district = bundle.getString("district");
					hintText = this.province;
					citySelHintText.setText(hintText);
				} else {
					district = null;
					hintText = this.province + "." + this.city;
					citySelHintText.setText(hintText);
				}
				
				// Street number and street are null because the picker supplies none. Latitude and
				// longitude come from the last fix, or are null if no fix has arrived.
				String addrDetail = CommonUtil.pinAddrdetail(latString, lngString, null, null, this.district, this.city, this.province);
				params.put("addrdetail", addrDetail);
				
				// The picked city goes through the same id lookup as a geocoded one.
				userGpsCityId();
			}
		}
	}
}
