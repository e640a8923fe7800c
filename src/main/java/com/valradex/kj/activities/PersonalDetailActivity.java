/*
 * Edits the signed-in user's profile. On creation, initUserInfo fetches the current values and
 * fills the form, and the commit button posts the edited name, nickname, age, phone and area codes
 * back. Choosing an area opens LocationSelActivity; its result becomes a readable label and goes
 * to convertCityCodeFromCityName, whose reply stores the numeric city and city2 codes that the
 * next commit sends. All three requests go on the shared MyVolley queue tagged with this activity,
 * so onStop cancels any that are still pending. One ProgressDialog is reused by the commit and the
 * area lookup.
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
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.ResponseMessage;
import com.valradex.kj.model.UserGpsCityId;
import com.valradex.kj.model.UserInfo;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**个人资料填写设置界面
 * 选择地区后根据地区名称获取对应的编码
 * city城市的编码
 * city2地区的编码
 *
 */
@SuppressLint("InflateParams")
public class PersonalDetailActivity  extends BaseActivity implements View.OnClickListener{
	ActionBar actionBar;
	Button backBtn;
	TextView titleTv;
	EditText userNameEdit,nickNameEdit,ageEdit,phoneEdit;
	TextView citySelText;
	RelativeLayout citySelLayout;
	Button commitPersonalDetailBtn;
	
	/**
	 * Shown before a commit or an area lookup and cancelled by that request's listeners;
	 * initUserInfo does not use it.
	 */
	ProgressDialog dialog;
	
	RequestQueue requestQueue;
	
	public static final String TAG = "PersonalDetailActivity";
	
	/**
	 * The request code of the location picker, matched again in onActivityResult.
	 */
	public static final int LOC_SEL_FLAG = 0;
	
	/**
	 * Codes for the city and the district, held as strings and filled only by a successful area
	 * lookup. Until then they are null when commitPersonalDetail puts them into its parameters.
	 */
	String city,city2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_detail_layout);

		initView();
	}

	private void initView() {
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
		titleTv.setText(getResources().getString(R.string.personal_detail));
		
		userNameEdit = (EditText) findViewById(R.id.user_name_edit);
		nickNameEdit =  (EditText) findViewById(R.id.nick_name_edit);
		ageEdit =  (EditText) findViewById(R.id.age_edit);
		phoneEdit =  (EditText) findViewById(R.id.phone_edit);
		citySelText =  (TextView) findViewById(R.id.city_sel_text);
		citySelLayout =  (RelativeLayout) findViewById(R.id.area_layout);
		citySelLayout.setOnClickListener(this);
		commitPersonalDetailBtn = (Button) findViewById(R.id.commit_personal_detail_btn);
		commitPersonalDetailBtn.setOnClickListener(this);
		
		  dialog = new ProgressDialog(this);
		  dialog.setTitle(getResources().getString(R.string.prompt));
		  dialog.setMessage(getResources().getString(R.string.loading));
		  dialog.setIndeterminate(true);
		  dialog.setCancelable(true);
		  
		  // Called last, after every view field is assigned, because its success listener writes
		  // into those fields.
		  initUserInfo();
	}
	
	/**
	 * Posts the user token and, when the parsed reply reports success, copies username, name, age,
	 * mobile and the two area names into the form. A failure is only logged, leaving the fields
	 * empty. The city and city2 codes are not set here, so they stay null unless an area is picked
	 * again.
	 */
	private void initUserInfo() {
		String url = ValraDexURL.URL_NAMESPACE+ValraDexURL.URL_POST+ValraDexURL.REQUEST_GETUSERINFO;
		Map<String, String> apiParmasGetUserInfo = new HashMap<String, String>();
		apiParmasGetUserInfo.put("userid", ValraDexPreference.getUserToken(getApplicationContext()));
		requestQueue = MyVolley.getRequestQueue();
		NormalPostRequest normalPostRequest = new NormalPostRequest(this, url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response"  + response.toString());	
						UserInfo userInfo = JsonUtil.parseUserInfoFromJson(response.toString());
						if (userInfo.isResult()) {
							userNameEdit.setText(userInfo.getMsg().getUsername());
							nickNameEdit.setText(userInfo.getMsg().getName());
							ageEdit.setText(String.valueOf(userInfo.getMsg().getAge()));
							phoneEdit.setText(userInfo.getMsg().getMobile());
							// Area names are joined by a dot, the same format onActivityResult
							// uses for a province and city pair.
							citySelText.setText(userInfo.getMsg().getCityname()+"."+userInfo.getMsg().getCity2name());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error"  + error.getMessage());		
					}
				}, apiParmasGetUserInfo);
		normalPostRequest.setTag(this);
		requestQueue.add(normalPostRequest);
	}


	/**
	 * Builds the update parameters from the four checked strings plus the area codes held in
	 * fields. The parsed result is reported as a success or failure toast, and a network error
	 * gives the same failure toast. The argument order differs from the order of the map keys, so
	 * callers must pass nickname, age, phone, then username.
	 */
	private void commitPersonalDetail(String nickNameString,
			String ageString, String phoneString,String userNameString) {
		String url = ValraDexURL.URL_NAMESPACE+ValraDexURL.URL_POST+ValraDexURL.REQUEST_UPDUSERINFO;
		Map<String, String> apiParmasUpdateUserInfo = new HashMap<String, String>();
		apiParmasUpdateUserInfo.put("userid", ValraDexPreference.getUserToken(getApplicationContext()));
		apiParmasUpdateUserInfo.put("username", userNameString);
		apiParmasUpdateUserInfo.put("name", nickNameString);
		apiParmasUpdateUserInfo.put("age", ageString);
		apiParmasUpdateUserInfo.put("mobile", phoneString);
		apiParmasUpdateUserInfo.put("city", city);
		apiParmasUpdateUserInfo.put("city2", city2);
		requestQueue = MyVolley.getRequestQueue();
		NormalPostRequest normalPostRequest = new NormalPostRequest(this, url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response"  + response.toString());	
						ResponseMessage responseMessage = JsonUtil.parseResponseMessageFromJson(response.toString());
						dialog.cancel();
						if (responseMessage.isResult()) {
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.commit_success),
									Toast.LENGTH_SHORT).show();	
						} else {
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.commit_fail),
									Toast.LENGTH_SHORT).show();	
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error"  + error.getMessage());
						dialog.cancel();
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.commit_fail),
								Toast.LENGTH_SHORT).show();
					}
				}, apiParmasUpdateUserInfo);
		normalPostRequest.setTag(this);
		requestQueue.add(normalPostRequest);
	}

	/**
	 * Packs the chosen names with CommonUtil.pinAddrdetail, leaving its first four slots null, and
	 * stores the city and district ids from a successful reply. An unsuccessful reply leaves the
	 * earlier codes in place without telling the user.
	 */
	private void convertCityCodeFromCityName(String provinceString,String cityString,String districtString) {
		String url = ValraDexURL.URL_NAMESPACE+ValraDexURL.URL_POST+ValraDexURL.REQUEST_GET_USER_GPS_CITY_ID;
		Map<String, String> apiCityCodeParams = new HashMap<String, String>();
		apiCityCodeParams.put("addrdetail", CommonUtil.pinAddrdetail(null, null, null, null, districtString, cityString, provinceString));
		requestQueue = MyVolley.getRequestQueue();
		// The request is built with the application context, but its tag is still this activity,
		// so onStop's cancelAll covers it.
		NormalPostRequest normalPostRequest = new NormalPostRequest(getApplicationContext(), url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response"  + response.toString());				
						dialog.cancel();
						UserGpsCityId userGpsCityId = JsonUtil.parseUserGpsCityIdFromJson(response.toString());
						
						if(userGpsCityId.isResult()) {
							city = String.valueOf(userGpsCityId.getMsg().getCityid());
							city2 = String.valueOf(userGpsCityId.getMsg().getCity2id());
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
				}, apiCityCodeParams);
		normalPostRequest.setTag(this);
		requestQueue.add(normalPostRequest);
	}

	
	@Override
	protected void onStop() {
		// Cancels by the activity tag, which all three request methods here set.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			this.finish();
			break;
		case R.id.commit_personal_detail_btn:
			String userNameString = userNameEdit.getText().toString();
			String nickNameString = nickNameEdit.getText().toString();
			String ageString = ageEdit.getText().toString();
			String phoneString = phoneEdit.getText().toString();
			// All four text fields must be non-empty. An area is not required, so city and city2
			// may still be null when the commit is sent.
			if (TextUtils.isEmpty(nickNameString) || TextUtils.isEmpty(ageString) || TextUtils.isEmpty(phoneString) || TextUtils.isEmpty(userNameString)) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.personal_detail_null),
						Toast.LENGTH_SHORT).show();	
			} else {
			  dialog.show();
			  commitPersonalDetail(nickNameString,ageString,phoneString,userNameString);
			}
			break;
		case R.id.area_layout :
			Intent goLocationSelIntent = new Intent(PersonalDetailActivity.this, LocationSelActivity.class);
			startActivityForResult(goLocationSelIntent,LOC_SEL_FLAG);
			break;	
	    default:break;
		}	
	}
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    	super.onActivityResult(requestCode, resultCode, data);
	    	switch (requestCode) {
			case LOC_SEL_FLAG:
				// Only an OK result that carries extras starts a lookup; a cancelled picker leaves
				// the label and codes as they were.
				if (resultCode == RESULT_OK) {
					Bundle pcdZone = data.getExtras();
					if (pcdZone != null) {
						String provinceStr = pcdZone.getString("province");
						String cityStr = pcdZone.getString("city");
						// Shown before the label changes, and cancelled by either listener of
						// convertCityCodeFromCityName.
						dialog.show();	
						String districtStr = null;
						// The district key is optional. Without it, districtStr stays null and the
						// lookup is sent with only the province and city.
						if (pcdZone.containsKey("district")) {
							districtStr = pcdZone.getString("district");			
							citySelText.setText(provinceStr);
						} else {
							citySelText.setText(provinceStr+"."+cityStr);
						}
						
						IWLog.i(TAG, "province:" + provinceStr);
						IWLog.i(TAG, "city:" + cityStr);
						IWLog.i(TAG, "district:" + districtStr);
						convertCityCodeFromCityName(provinceStr, cityStr, districtStr);
					}		
				}
				break;	
				
			default:break;
			}

	    }

}
