/*
 * Shows a web page in a WebView under a custom action bar and turns two app link forms into native
 * screens. The page address comes from the "html5_url" intent extra. The page title fills the
 * action bar title, and the spinner hides when loading reaches 100. A booking link posts a
 * hospital lookup through the shared Volley queue and opens the order screen on success; a chat
 * link posts a chat lookup and opens the chat screen with the first item returned. Each request is
 * tagged with this activity so onStop can cancel pending ones, and the progress dialog shown
 * before each request is cancelled in both of its callbacks.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.valradex.kj.R;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.HospitalInfo;
import com.valradex.kj.model.UserChatList;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;
import com.valradex.kj.views.circularprogressbar.CircularProgressDrawable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("InflateParams")
@SuppressWarnings("deprecation")
public class MyBrowserActivity extends BaseActivity implements OnClickListener
{
	public static final String TAG = "MyBrowserActivity";
	ActionBar actionBar;
	TextView titleTv;
	Button backBtn;
	String html5Url;
	WebView webView;
	/**
	 * Stays null until the first lookup request is sent; onStop checks for that.
	 */
	RequestQueue requestQueue;
	/**
	 * Shown before each lookup request and cancelled in that request's success and error
	 * callbacks; it is cancelable, so the user can also dismiss it while waiting.
	 */
	ProgressDialog dialog;
	/**
	 * Spinner that is hidden once the page reports full progress; nothing in this class shows it
	 * again.
	 */
	ProgressBar pb;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_browser_layout);
		initView();
	}

	// 停止
	@Override
	public void onStop()
	{
		// Only requests tagged with this activity are cancelled, and both lookup methods set that
		// tag; the queue field is still null if no lookup was ever sent.
		if (requestQueue != null)
		{
			requestQueue.cancelAll(this);
		}
		super.onStop();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	private void initView()
	{
		actionBar = this.getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		Drawable myDrawable = this.getResources().getDrawable(R.color.white);
		actionBar.setBackgroundDrawable(myDrawable);
		View viewTitleBar = LayoutInflater.from(this).inflate(R.layout.public_actionbar_layout, null);
		LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		actionBar.setCustomView(viewTitleBar, lp);
		titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.title);
		backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		dialog = new ProgressDialog(this);
		dialog.setTitle("\ufffd????...");
		dialog.setMessage("???\u8f7d\u4e2d\u8bf7\ufffd?????...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setIndeterminateDrawable(new CircularProgressDrawable.Builder(this).colors(
				this.getResources().getIntArray(R.array.gplus_colors)).sweepSpeed(1f).strokeWidth(10f).style(
						CircularProgressDrawable.Style.ROUNDED).build());

		// getExtras() is dereferenced directly, so the launching intent must carry extras; the
		// page URL is read from "html5_url".
		html5Url = getIntent().getExtras().getString("html5_url");
		webView = (WebView) this.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		webView.loadUrl(html5Url);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Empty titles are ignored, so the action bar keeps its previous text.
				if (!TextUtils.isEmpty(title)) {
					titleTv.setText(title);
				}
				super.onReceivedTitle(view, title);
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if(newProgress == 100){
					pb.setVisibility(View.INVISIBLE);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				IWLog.i(TAG, "url:" + url);
				if(url.contains("app://webview/booking/")){
					// Without the login flag the user is sent to the login screen and no request
					// is made; the booking link is not retried afterwards.
					if (!ValraDexPreference.getLoginFlag(getApplicationContext())) {
						Intent goLoginIntent = new Intent(MyBrowserActivity.this, LoginActivity.class);
						startActivity(goLoginIntent);
					}else{
						dialog.show();
						String[] hospitalids = url.substring(22).split("/");
						initHospitalInfo(hospitalids[0]);
					}
				} else if(url.contains("app://message/chat/")){
					dialog.show();
					String[] chats = url.split("chat/");
					String chatId = chats[1];
					IWLog.i(TAG, "chatId:"+chatId);
					initUserChatListItem(chatId);
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
	}

	/**
	 * Posts the hospital id to the hospital info endpoint. On a true result it opens OrderActivity
	 * with the parsed object and finishes this browser; otherwise it only dismisses the dialog.
	 */
	private void initHospitalInfo(String hospitalId) {

		final String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_HOSPITALINFO;
		Map<String, String> hospitalInfoParams = new HashMap<String, String>();
		hospitalInfoParams.put("hospitalid", hospitalId);

		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				IWLog.i(TAG, "response -> " + response.toString());
				HospitalInfo hospitalInfo = JsonUtil.parseHospitalInfoFromJson(response.toString());
				dialog.cancel();
				if (hospitalInfo.isResult()) {
					Intent goOrderIntent = new Intent(MyBrowserActivity.this, OrderActivity.class);
					goOrderIntent.putExtra("hospitalInfo", hospitalInfo);
					startActivity(goOrderIntent);
					// Finishing here means pressing back on the order screen does not return to
					// this page.
					MyBrowserActivity.this.finish();
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				IWLog.i(TAG, "error" + error.getMessage());
				dialog.cancel();
				// On error a generic request-error toast appears after the dialog is dismissed,
				// and the WebView stays on its current page.
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.request_error),
						Toast.LENGTH_SHORT).show();
			}
		}, hospitalInfoParams);
		// This tag matches the cancelAll(this) call in onStop.
		request.setTag(MyBrowserActivity.this);
		requestQueue.add(request);
	}
	
	/**
	 * Looks up the chat using the logged-in user's token, sent as "userid", and the chat id. If
	 * the response's message list is non-empty, its first element goes to ChatActivity; unlike the
	 * booking path, this activity stays open.
	 */
	private void initUserChatListItem(String chatId) {

		final String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_USERCHATLIST;
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", ValraDexPreference.getUserToken(getApplicationContext()));
		params.put("chatid", chatId);

		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(getApplicationContext(), url,
				new Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						IWLog.i(TAG, "response -> " + response.toString());
						UserChatList userChatList = JsonUtil.parseUserChatListFromJson(response.toString());
						dialog.cancel();
						if (userChatList.getMsg().size() > 0) {
							Intent goChatIntent = new Intent(MyBrowserActivity.this, ChatActivity.class);
							goChatIntent.putExtra("user_chat_list_item", userChatList.getMsg().get(0));
							startActivity(goChatIntent);
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						IWLog.i(TAG, "error" + error.getMessage());
						dialog.cancel();
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.request_error),
								Toast.LENGTH_SHORT).show();
					}
				}, params);
		request.setTag(MyBrowserActivity.this);
		requestQueue.add(request);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btn:
			{
				// Goes back in page history only when a previous entry exists and the current page
				// is neither of the two listing pages named here. On those pages, or with no
				// history, the back button closes the activity.
				if (webView.canGoBack() && webView.copyBackForwardList().getSize() > 1
						&& !webView.getUrl().contains("hospitallist.php")
						&& !webView.getUrl().contains("index_guahao.php"))
				{
					webView.goBack();
				}
				else
				{
					this.finish();
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener
	{
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength)
		{
			// The WebView does not save downloads itself; the URL is handed to whichever app
			// answers an ACTION_VIEW intent for it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
