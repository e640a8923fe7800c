/*
 * Builds a home screen with three menu buttons, a banner image, a grid of hot offices and a
 * single-row grid of hot doctors, each filled from a POST request added to the Volley queue from
 * MyVolley. Offices are first drawn from JSON cached in ValraDexPreference. A version request then
 * fetches fresh offices only when the server's update number beats the cached version, and stores
 * the new JSON and version. Every request is tagged with the fragment so onStop can cancel those
 * still pending. Taps open other activities with intent extras, and the order button first asks
 * the server for a city id built from the stored address.
 */
package com.valradex.kj.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valradex.kj.R;
import com.valradex.kj.activities.HotlineConsultationActivity;
import com.valradex.kj.activities.MyBrowserActivity;
import com.valradex.kj.activities.OfficesConsultationActivity;
import com.valradex.kj.activities.OnlineConsultationActivity;
import com.valradex.kj.activities.OnlineConsultationToDoctorActivity;
import com.valradex.kj.adapter.HotDoctorsGridAdapter;
import com.valradex.kj.adapter.HotOfficesGridAdapter;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.DataCenter;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.AppNewsAdinfo;
import com.valradex.kj.model.ChildOffice;
import com.valradex.kj.model.HotDoctors;
import com.valradex.kj.model.Offices;
import com.valradex.kj.model.ParentOffice;
import com.valradex.kj.model.QTypeLastUpdTime;
import com.valradex.kj.model.UserGpsCityId;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainHomeFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = "MainHomeFragment";
	ImageButton topMenuOnlineBtn;
	ImageButton topMenuHotlineBtn;
	ImageButton topMenuOrderBtn;
	/**
	 * Reassigned by every request method just before it adds a request; it stays null until the
	 * first one, which is why onStop checks it.
	 */
	RequestQueue requestQueue;
	/**
	 * Set only by the doctors response; the doctors grid click listener indexes into its list by
	 * position.
	 */
	HotDoctors hotDoctors;
	/**
	 * Filled from the cached JSON or from a newer server response; the offices grid click listener
	 * reads it by position.
	 */
	Offices offices;
	HotOfficesGridAdapter hotOfficesGridAdapter;
	GridView hotOfficesGrid;
	GridView hotDoctorsGrid;
	NetworkImageView mainHomeJkzxImage;
	/**
	 * Null until the banner response is parsed, which the banner click handler checks before using
	 * it.
	 */
	AppNewsAdinfo appNewsAdinfo;
	TextView hotDoctorTv;
	/**
	 * Shown while the city-id request runs and cancelled in both of its callbacks.
	 */
	ProgressDialog dialog;

	/**
	 * The number is stored under "num" in the fragment arguments, so it survives the fragment
	 * being recreated by the system.
	 */
	public static MainHomeFragment newInstance(int num, Context mContext) {
		MainHomeFragment f = new MainHomeFragment();
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_home_layout, container, false);
		topMenuOnlineBtn = (ImageButton) v
				.findViewById(R.id.top_menu_online_btn);
		topMenuHotlineBtn = (ImageButton) v
				.findViewById(R.id.top_menu_hotline_btn);
		topMenuOrderBtn = (ImageButton) v
				.findViewById(R.id.top_menu_order_btn);
		topMenuOnlineBtn.setOnClickListener(this);
		topMenuHotlineBtn.setOnClickListener(this);
		topMenuOrderBtn.setOnClickListener(this);
		hotDoctorTv = (TextView) v.findViewById(R.id.textView2);
		hotOfficesGrid = (GridView) v.findViewById(R.id.hot_offices_grid);
		hotOfficesGrid.setOnItemClickListener(mHotOfficesGridOnItemClick);

		hotDoctorsGrid = (GridView) v.findViewById(R.id.hot_doctors_grid);
		hotDoctorsGrid.setOnItemClickListener(mHotDoctorsGridOnItemClick);
		// Drawing the cached offices at once keeps the grid from being empty while the version
		// check runs; with no cache the grid has no adapter until initHotOffices succeeds.
		if (ValraDexPreference.getHotOfficesData(getActivity()) != null) {
			offices = JsonUtil.parseOfficesFromJson(ValraDexPreference
					.getHotOfficesData(getActivity()));
			hotOfficesGridAdapter = new HotOfficesGridAdapter(getActivity(),
					offices);
			hotOfficesGrid.setAdapter(hotOfficesGridAdapter);
		}
		// The version check may start initHotOffices from its response. Hot doctors are requested
		// here and again in onResume, so a first display sends that request twice.
		qTypeLastUpdTime();
		initHotDoctors();
		mainHomeJkzxImage = (NetworkImageView) v
				.findViewById(R.id.main_home_jkzx_image);
		// Called only after mainHomeJkzxImage is looked up, because the response listener writes
		// straight into that view.
		initMainHomeJkzx();
		mainHomeJkzxImage.setOnClickListener(this);
		// Built once per view but not shown until the order button is tapped.
		dialog = new ProgressDialog(getActivity());
		dialog.setTitle(getResources().getString(R.string.prompt));
		dialog.setMessage(getResources().getString(R.string.loading));
		dialog.setIndeterminate(true);
		return v;
	}

	@Override
	public void onStop() {
		// Every request here is tagged with this fragment, so cancelAll drops all of them and
		// Volley will not deliver their listeners, which touch views and getActivity, after the
		// fragment stops.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onStop();
	}

	/**
	 * Posts an empty parameter map for the banner; a successful reply gives a pic key that is put
	 * into an image URL with type "l" and loaded into the NetworkImageView through the shared
	 * ImageLoader.
	 */
	private void initMainHomeJkzx() {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(ValraDexURL.URL_NAMESPACE).append(ValraDexURL.URL_POST)
				.append(ValraDexURL.REQUEST_APP_NEWS_ADINFO);
		String url = urlBuilder.toString();
		Map<String, String> apiAppNewsAdinfoParams = new HashMap<String, String>();
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(getActivity(), url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response" + response.toString());
						appNewsAdinfo = JsonUtil
								.parseAppNewsAdinfoFromJson(response
										.toString());
						// On a false result no image is loaded, but appNewsAdinfo is already
						// non-null, so the banner click path is open.
						if (appNewsAdinfo.isResult()) {
							ImageLoader mImageLoader = MyVolley
									.getImageLoader();
							StringBuilder imageUrlBuilder = new StringBuilder();
							imageUrlBuilder
									.append("https://api-host.example/client/image.php?key=")
									.append(appNewsAdinfo.getMsg().getPic())
									.append("&type=l");
							String mainHomeJkzxImageUrl = imageUrlBuilder
									.toString();
							mainHomeJkzxImage.setImageUrl(mainHomeJkzxImageUrl,
									mImageLoader);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				}, apiAppNewsAdinfoParams);
		request.setTag(this);
		requestQueue.add(request);
	}

	/**
	 * Asks for the last update number of the "remenkeshi" data type and compares it with the
	 * stored hot offices version to decide whether to fetch the full list.
	 */
	private void qTypeLastUpdTime() {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(ValraDexURL.URL_NAMESPACE).append(ValraDexURL.URL_POST)
				.append(ValraDexURL.REQUEST_QTYPE_LAST_UPD_TIME);
		String url = urlBuilder.toString();
		Map<String, String> apiQtypeLastUpdTimeParams = new HashMap<String, String>();
		apiQtypeLastUpdTimeParams.put("datatype", "remenkeshi");
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(getActivity(), url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response" + response.toString());
						QTypeLastUpdTime qTypeLastUpdTime = JsonUtil
								.parseQTypeLastUpdTimeFromJson(response
										.toString());
						IWLog.i(TAG,
								"ValraDexPreference.getHotOfficesVersion(getActivity()):"
										+ ValraDexPreference
												.getHotOfficesVersion(getActivity()));
						// For example, with stored version 100, a server msg of 120 passes 120 >
						// 100 and fetches offices, while 100 or less leaves the cached grid as it
						// is.
						if (qTypeLastUpdTime.isResult()
								&& qTypeLastUpdTime.getMsg() > ValraDexPreference
										.getHotOfficesVersion(getActivity())) {
							initHotOffices();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				}, apiQtypeLastUpdTimeParams);
		request.setTag(this);
		requestQueue.add(request);
	}

	/**
	 * Posts the stored user address and, on success, replaces offices, rebuilds the grid adapter
	 * and writes the raw JSON and version that the next onCreateView and version check read.
	 */
	private void initHotOffices() {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(ValraDexURL.URL_NAMESPACE).append(ValraDexURL.URL_POST)
				.append(ValraDexURL.REQUEST_HOT_OFFICES);
		String url = urlBuilder.toString();
		Map<String, String> apiOfficesParams = new HashMap<String, String>();
		apiOfficesParams.put("addrdetail",
				ValraDexPreference.getUserAddr(getActivity()));
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(getActivity(), url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response" + response.toString());
						Offices newOffices = JsonUtil.parseOfficesFromJson(response
								.toString());
						// A false result keeps the previous offices, adapter and cache untouched.
						if (newOffices.isResult()) {
							offices = newOffices;
							hotOfficesGridAdapter = new HotOfficesGridAdapter(
									getActivity(), offices);
							hotOfficesGrid.setAdapter(hotOfficesGridAdapter);
							ValraDexPreference.setHotOfficesData(getActivity(),
									response.toString());
							// The stored version is the list's lastactivetime, the number the next
							// version check compares the server's msg against.
							ValraDexPreference.setHotOfficesVersion(
									getActivity(),
									offices.getLastactivetime());

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				}, apiOfficesParams);
		request.setTag(this);
		requestQueue.add(request);
	}

	private void initHotDoctors() {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(ValraDexURL.URL_NAMESPACE).append(ValraDexURL.URL_POST)
				.append(ValraDexURL.REQUEST_HOT_DOCTORS);
		String url = urlBuilder.toString();
		Map<String, String> apiHotDoctorsParams = new HashMap<String, String>();
		// The address parameter is added only when one is stored; otherwise the request goes out
		// with an empty map.
		if (ValraDexPreference.getUserAddr(getActivity()) != null) {
			apiHotDoctorsParams.put("addrdetail",
					ValraDexPreference.getUserAddr(getActivity()));
		}
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(getActivity(), url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response" + response.toString());
						hotDoctors = JsonUtil.parseHotDoctorsFromJson(response
								.toString());
						HotDoctorsGridAdapter hotDoctorsGridAdapter = new HotDoctorsGridAdapter(
								getActivity(), hotDoctors);
						hotDoctorsGrid.setAdapter(hotDoctorsGridAdapter);
						// The "hot doctors" heading is hidden when the list is empty and shown
						// again when a later response has doctors.
						if (hotDoctors.getMsg().size() == 0)
							hotDoctorTv.setVisibility(View.GONE);
						else
							hotDoctorTv.setVisibility(View.VISIBLE);
						// Each doctor gets its own column in a single row. For example, 3 doctors
						// at density 2.0 give allWidth 110*3*2 = 660 px and a column width of
						// 100*2 = 200 px. An empty list gives a width of 0.
						int size = hotDoctors.getMsg().size();
						// Lay all doctors out in a single row, one column each
						DisplayMetrics dm = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay()
								.getMetrics(dm);
						float density = dm.density;
						int allWidth = (int) (110 * size * density);
						int itemWidth = (int) (100 * density);

						// Height fills the parent while the width is the computed allWidth, so the
						// grid is wider than the screen once there are enough doctors.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								allWidth, LinearLayout.LayoutParams.FILL_PARENT);
						hotDoctorsGrid.setLayoutParams(params);
						hotDoctorsGrid.setColumnWidth(itemWidth);
						// Spacing is given in raw pixels, while the widths above are scaled by
						// density.
						hotDoctorsGrid.setHorizontalSpacing(10);
						// NO_STRETCH keeps every column at itemWidth instead of spreading them to
						// fill allWidth.
						hotDoctorsGrid.setStretchMode(GridView.NO_STRETCH);
						hotDoctorsGrid.setNumColumns(size); 

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				}, apiHotDoctorsParams);
		request.setTag(this);
		requestQueue.add(request);
	}

	@Override
	public void onClick(View v) {
		// Buttons and the banner all share this one listener, so each case is picked by view id.
		switch (v.getId()) {
		case R.id.top_menu_online_btn:
			// A shared static value is set to 1 on this path and to 2 on the offices-grid path
			// before the activity is started.
			DataCenter.POST_QUESTION_FROM = 1;
			Intent goOnlineIntent = new Intent(getActivity(),
					OnlineConsultationActivity.class);
			startActivity(goOnlineIntent);
			break;
		case R.id.top_menu_hotline_btn:
			Intent goHotlineIntent = new Intent(getActivity(),
					HotlineConsultationActivity.class);
			startActivity(goHotlineIntent);
			break;
		case R.id.top_menu_order_btn:
			// Without a stored address the tap does nothing. With one, the dialog appears and the
			// browser opens only from the city-id response.
			if (ValraDexPreference.getUserAddr(getActivity()) != null) {
				dialog.show();
				initCityCodeFromGps();

			}
			break;
		case R.id.main_home_jkzx_image:
			// Taps made before the banner response is parsed are ignored.
			if (appNewsAdinfo != null) {
				Intent goJkzxIntent = new Intent(getActivity(),
						MyBrowserActivity.class);
				goJkzxIntent.putExtra("html5_url",
						appNewsAdinfo.getMsg().getUrl());
				startActivity(goJkzxIntent);
			}
			break;
		}
	}

	/**
	 * Sends the stored address to get a city id; the dialog is cancelled in both callbacks so it
	 * never stays on screen after a reply or an error.
	 */
	private void initCityCodeFromGps() {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(ValraDexURL.URL_NAMESPACE).append(ValraDexURL.URL_POST)
				.append(ValraDexURL.REQUEST_GET_USER_GPS_CITY_ID);
		String url = urlBuilder.toString();
		Map<String, String> apiCityCodeParams = new HashMap<String, String>();
		apiCityCodeParams.put("addrdetail",
				ValraDexPreference.getUserAddr(getActivity()));
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(getActivity(), url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response" + response.toString());
						dialog.cancel();

						UserGpsCityId userGpsCityId = JsonUtil
								.parseUserGpsCityIdFromJson(response.toString());
						// On a false result the dialog is already gone and nothing opens.
						if (userGpsCityId.isResult()) {
							Intent goOrderIntent = new Intent(getActivity(),
									MyBrowserActivity.class);
							StringBuilder builder = new StringBuilder();
							builder.append(
									"https://api-host.example/MobileWeb_APP/view_hospital/hospitallist.php?appid=")
									.append(DataCenter.APP_ID)
									.append("&citycode=")
									.append(userGpsCityId.getMsg().getCityid())
									.append("&deviceid=")
									.append(ValraDexPreference
											.getActivateValue(getActivity()))
									.append("&roomid=0&userid=0&valradex_userid=");
							// The logged string ends at an empty valradex_userid, while the URL
							// passed below appends the user token.
							IWLog.i(TAG, "html5_url:" + builder.toString());
							// MyBrowserActivity receives the page address under the "html5_url"
							// extra, the same key the banner click uses.
							goOrderIntent
									.putExtra(
											"html5_url",
											"https://api-host.example/MobileWeb_APP/view_hospital/hospitallist.php?appid="
													+ DataCenter.APP_ID
													+ "&citycode="
													+ userGpsCityId.getMsg()
															.getCityid()
													+ "&deviceid="
													+ ValraDexPreference
															.getActivateValue(getActivity())
													+ "&roomid=0&userid=0&valradex_userid="
													+ ValraDexPreference
															.getUserToken(getActivity()));
							startActivity(goOrderIntent);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
						dialog.cancel();
					}
				}, apiCityCodeParams);
		request.setTag(this);
		requestQueue.add(request);
	}

	/**
	 * A new ParentOffice carries the tapped office's id, name and child list (the same list
	 * object), and is passed as "parent_office" with position 0.
	 */
	AdapterView.OnItemClickListener mHotOfficesGridOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ParentOffice parentOffices = offices.getMsg().get(position);
			List<ChildOffice> parentOfficesChilds = parentOffices.getChilds();
			ParentOffice parentOfficesCopy = new ParentOffice();
			parentOfficesCopy.setId(parentOffices.getId());
			parentOfficesCopy.setName(parentOffices.getName());
			parentOfficesCopy.setChilds(parentOfficesChilds);
			DataCenter.POST_QUESTION_FROM = 2;
			Intent goOfficesConsultationIntent = new Intent(getActivity(),
					OfficesConsultationActivity.class);
			goOfficesConsultationIntent
					.putExtra("parent_office", parentOfficesCopy);
			goOfficesConsultationIntent.putExtra("position", 0);
			startActivity(goOfficesConsultationIntent);
		}
	};
	/**
	 * The tapped doctor object from hotDoctors is passed as "hot_doctor"; the grid only has items
	 * after a response, so hotDoctors is set by then.
	 */
	AdapterView.OnItemClickListener mHotDoctorsGridOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent goOnlineConsultationToDoctorIntent = new Intent(
					getActivity(), OnlineConsultationToDoctorActivity.class);
			goOnlineConsultationToDoctorIntent.putExtra("hot_doctor",
					hotDoctors.getMsg().get(position));
			startActivity(goOnlineConsultationToDoctorIntent);
		}
	};

	/**
	 * Each resume, including a return from any activity started here, sends a new doctors request
	 * and redraws the row from its reply.
	 */
	@Override
	public void onResume() {
		initHotDoctors();
		super.onResume();
	}
}
