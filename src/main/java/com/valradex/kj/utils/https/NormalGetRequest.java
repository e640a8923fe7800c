/*
 * Builds a Volley GET request whose body is handed to the caller as a String. Before sending,
 * getHeaders adds fixed accept, connection and user-agent headers plus the If-Modified-Since and
 * If-None-Match values stored in ValraDexPreference, and writes back to those preferences any Etag
 * or Last-Modified entry it finds in the header map. parseNetworkResponse decodes the bytes with
 * the response charset, and deliverResponse passes the string to the listener given at
 * construction.
 */
package com.valradex.kj.utils.https;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.utils.log.IWLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley GET request whose body is decoded as a String, sent with conditional-cache headers taken
 * from ValraDexPreference.
 */
public class NormalGetRequest extends StringRequest {

    /**
     * Kept so deliverResponse can call the listener directly; the same listener is also passed to
     * StringRequest.
     */
    private Response.Listener<String> mListener;
    /**
     * Used to read and write the cache-validation values in ValraDexPreference.
     */
    private Context mContext;
    public static final String TAG = "NormalGetRequest";
    /**
     * Timeout in milliseconds for the retry policy built in getRetryPolicy.
     */
    private int MED_TIMEOUT_MS = 6000;

    public NormalGetRequest(Context context, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        mListener = listener;
        mContext = context;
    }

    /**
     * 设置会话的超时时间及重试策略
     *
     * @return
     */
    @Override
    public RetryPolicy getRetryPolicy() {
        // A new policy on each call: 6000 ms initial timeout, retry count 1, backoff multiplier
        // 1.0.
        return new DefaultRetryPolicy(MED_TIMEOUT_MS, 1, 1.0F);
    }

    /**
     * 重写getHeaders以加入缓存校验相关的请求头
     *
     * @return
     * @throws com.android.volley.AuthFailureError
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copies the superclass headers into a new HashMap so the puts below do not change the map
        // it returned.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.put("accept", "*/*");
        headers.put("connection", "Keep-Alive");
        headers.put("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
        // Stored validators from an earlier response; under HTTP conditional-request rules the
        // server may answer 304 Not Modified when the resource has not changed.
        headers.put("If-Modified-Since", ValraDexPreference.getIfModifiedSince(mContext));
        headers.put("If-None-Match", ValraDexPreference.getIfNoneMatch(mContext));
        IWLog.i(TAG,"If-Modified-Since:" + ValraDexPreference.getIfModifiedSince(mContext));
        IWLog.i(TAG,"If-None-Match:" + ValraDexPreference.getIfNoneMatch(mContext));
        for(String key : headers.keySet()){
            if(key != null){
                // Keys match ignoring case; the first and last characters are cut before storing,
                // so a value of "abc" with its quote marks is saved as abc.
                if(key.equalsIgnoreCase("Etag")){
                    String eTag = headers.get(key).toString();
                    ValraDexPreference.setIfNoneMatch(mContext, eTag.substring(1, eTag.length()-1));
                    IWLog.i(TAG, "eTag:" + eTag);
                } else if(key.equalsIgnoreCase("Last-Modified")){
                    String lastModified = headers.get(key).toString();
                    // Same trimming as the Etag branch: the first and last characters are dropped
                    // before the value is stored.
                    ValraDexPreference.setIfModifiedSince(mContext, lastModified.substring(1, lastModified.length()-1));
                    IWLog.i(TAG, "lastModified:" + lastModified);
                }
            }
        }
        return headers;
    }

    /***
     * 重写的解析方法，按响应头中的字符集将返回数据转换为字符串
     *
     * @param response
     * @return
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> parsed;
        try {
            // The charset comes from the Content-Type header; Volley's HttpHeaderParser falls back
            // to ISO-8859-1 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry built from the response headers lets Volley's cache store and later
            // revalidate this URL.
            parsed = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes a ParseError, which Volley routes to the error
            // listener.
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }

    @Override
    protected void deliverResponse(String response) {
        // Volley calls this on its delivery thread, the main thread by default.
        mListener.onResponse(response);
    }
}
