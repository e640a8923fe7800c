/*
 * Shows a splash page, then opens MainActivity after four seconds, or sooner once the device's
 * address has been uploaded. On a first run the device is activated with the server, and location
 * starts only after the returned id is saved; otherwise location starts at once. Each fix is
 * reverse-geocoded, and the first result with an address stops location, stores the address and
 * posts it with the saved device id. The timer and a successful upload both send message 1 to the
 * handler, which opens the main screen once.
 */
package com.valradex.kj.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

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
import com.igexin.sdk.PushManager;
import com.valradex.kj.MainActivity;
import com.valradex.kj.R;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.exception.DefaultExceptionHandler;
import com.valradex.kj.model.ResponseMessage;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements OnGetGeoCoderResultListener{

	public static final String TAG = "SplashActivity";
	
	LocationClient mLocClient;
	MyLocationListenner myListener = new MyLocationListenner();
	GeoCoder mSearch = null;
	RequestQueue requestQueue;
	
	String latString;
	String lngString;
	
	Timer timer = new Timer();
	
	/**
	 * Runs on the Timer's own thread, so it only posts message 1. The handler then does the screen
	 * change on the main thread, where it was created.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};
	
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Message 1 opens MainActivity with a fade and closes the splash. Both the timer
				// and a successful address upload send it; only the first one opens the screen.
				if (isFinishing()) break;
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_page);
		
		PushManager.getInstance().initialize(this.getApplicationContext());
		
		// A 4000 ms fallback, so the main screen opens even when activation, location or the
		// upload never succeed.
		timer.schedule(task, 1000 * 4);
		
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll"); 
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		
		mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
        
        // On a first run, location waits for activation. If activation fails, only the timer moves
        // the app on.
        if(!ValraDexPreference.getActivateFlag(this.getApplicationContext())) {
	        userActivate();
        } else {
        	mLocClient.start();
        }
        // Set last in onCreate. From here on it covers every thread that has no handler of its
        // own.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(
				SplashActivity.this.getApplicationContext()));
	}
	
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		
	}
	
	@Override
	protected void onDestroy() {
		mLocClient.stop();
		mSearch.destroy();
		// Cancelling stops the pending task when an upload has already closed the splash early.
		timer.cancel();
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onDestroy();
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		AddressComponent addr = result.getAddressDetail();
		// Without address components there is nothing to upload, and nothing is stored locally.
		// The first address is enough, so location stops there.
		if (addr != null) {
			// Stopping here halts further fixes, so later results do not trigger another upload.
			mLocClient.stop();
			updAddressDetail(addr);
		}
	}

	public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }
           
            StringBuffer sb = new StringBuffer(256);
            sb.append(location.getLocType())
                .append(location.getCityCode())
                .append(location.getProvince())
                .append(location.getCity())
                .append(location.getLatitude())
                .append(location.getLongitude());
            IWLog.i(TAG, "location:" + sb.toString());
            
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
	
	private void updAddressDetail(AddressComponent addr) {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_UPDADDRDETAIL;
		Map<String, String> paramsUpdAddrDetail = new HashMap<String, String>();
		// The device id is the value userActivate saved from the activation response.
		paramsUpdAddrDetail.put("deviceid", ValraDexPreference.getActivateValue(this.getApplicationContext()));
		String addrDetail = CommonUtil.pinAddrdetail(latString, lngString, addr.streetNumber, addr.street, addr.district, addr.city, addr.province);
		paramsUpdAddrDetail.put("addrdetail", addrDetail);
		IWLog.i(TAG, "addrdetail:" + addrDetail);
		// The address and city are stored before the post, so they stay saved locally even when
		// the upload fails.
		ValraDexPreference.setUserAddr(this.getApplicationContext(), addrDetail);
		ValraDexPreference.setUserAddrCity(this.getApplicationContext(), addr.city);
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(
				this,
				url,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response" + response.toString());
						
						Message message = new Message();
						message.what = 1;
						// Opens the main screen before the 4000 ms timer fires. The handler's
						// isFinishing check keeps the later timer message from opening it again.
						handler.sendMessage(message);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Nothing else happens on an error, and the timer still opens the main
						// screen.
						IWLog.i(TAG, "error" + error.getMessage());
					}
				},paramsUpdAddrDetail);
		request.setTag(this);
		requestQueue.add(request);
	}
	
	private void userActivate() {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_JIHUO;
		// The activation request is posted with an empty body.
		Map<String, String> paramsActivate = new HashMap<String, String>();
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(
				this,
				url,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response" + response.toString());
						ResponseMessage responseMessage = JsonUtil.parseResponseMessageFromJson(response.toString());
						if(responseMessage.isResult()) {
							// The response message is saved as the device id that updAddressDetail
							// later sends.
							ValraDexPreference.setActivateValue(SplashActivity.this.getApplicationContext(), responseMessage.getMsg());
							ValraDexPreference.setActivateFlag(SplashActivity.this.getApplicationContext(), true);
							// Location starts only after the device id and flag are saved, which
							// meets the order described in onCreate.
							mLocClient.start();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
					}
				},paramsActivate);
		request.setTag(this);
		requestQueue.add(request);
	}
}
