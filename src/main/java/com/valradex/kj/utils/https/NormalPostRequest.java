/*
 * Builds a Volley POST request that sends form parameters and parses the reply into a JSONObject.
 * getParams adds app and device fields to the caller's map, namely OS, version, a source tag from
 * manifest meta-data, the app id, stored device and client ids and the telephony device id, then
 * checkParams swaps null values for empty strings. parseNetworkResponse decodes the body with the
 * response charset and parses it as a JSON object, turning decoding or JSON failures into a
 * ParseError, and deliverResponse hands the object to the listener.
 */
package com.valradex.kj.utils.https;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valradex.kj.data.DataCenter;
import com.valradex.kj.data.ValraDexPreference;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交Map参数的Post请求，响应解析为JSONObject
 */
public class NormalPostRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> mListener;
    /**
     * Caller's parameter map; getParams writes into it, so it must be non-null and mutable, and
     * the fixed keys overwrite any caller value with the same name.
     */
    private Map<String, String> mMap;
    /**
     * Used for the package manager, preferences and the telephony service in getParams.
     */
    private Context mContext;
    private int MED_TIMEOUT_MS = 6000;

    public NormalPostRequest(Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Map<String, String> map) {
        super(Method.POST, url, errorListener);
        this.mListener = listener;
        this.mMap = map;
        this.mContext = context;
    }

    /**
     * 设置会话的超时时间及重试策略
     *
     * @return
     */
    @Override
    public RetryPolicy getRetryPolicy() {
        // Same policy as the GET request: 6000 ms timeout, retry count 1, backoff multiplier 1.0.
        return new DefaultRetryPolicy(MED_TIMEOUT_MS, 1, 1.0F);
    }

    /**
     * 重写getParams以在param中加入应用及设备信息，空值替换为空字符串
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        ApplicationInfo appinfo = null;
        try {
            // Reads this app's own manifest meta-data, needed for the source tag below.
            appinfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without the "application_source" meta-data entry, source falls back to "valradex".
        String source = appinfo.metaData.getString("application_source",
                "valradex");
        // Added after the caller's entries, so these fixed fields take precedence over same-named
        // caller values.
        mMap.put("os", "android");
        mMap.put("version", "2.2");
        mMap.put("source", source);
        mMap.put("appid", DataCenter.APP_ID);
        // deviceid and token come from values stored in ValraDexPreference.
        mMap.put("deviceid", ValraDexPreference.getActivateValue(mContext));
        mMap.put("token", ValraDexPreference.getClientId(mContext));
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony device id is sent under the imei key.
        String deviceid = tm.getDeviceId();
        mMap.put("imei", deviceid);
        // Null values, such as a device id the system could not supply, become empty strings so
        // each parameter has a string value when Volley encodes the body.
        return checkParams(mMap);
    }

    /**
     * Replaces each null value with an empty string in place and returns the same map, e.g.
     * {name=null, os=android} becomes {name=, os=android}. A put on a key already present only
     * swaps the value, so with a HashMap the iteration continues without a
     * ConcurrentModificationException.
     */
    private Map<String, String> checkParams(Map<String, String> map) {
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            if (pairs.getValue() == null) {
                map.put(pairs.getKey(), "");
            }
        }
        return map;
    }

    /***
     * 重写的解析方法，将返回数据转换为JSONObject
     *
     * @param response
     * @return
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> parsed;
        try {
            // Decoded with the charset from Content-Type, as in the GET request.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // JSONObject throws JSONException when the text is not a JSON object, for example a
            // top-level array.
            parsed = Response.success(new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            parsed = Response.error(new ParseError(e));
        } catch (JSONException j) {
            // Both failure paths reach the error listener as a ParseError.
            parsed = Response.error(new ParseError(j));
        }
        return parsed;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Delivers the parsed object on Volley's delivery thread.
        mListener.onResponse(response);
    }
}
