/*
 * Builds the main screen's three-page pager and the action-bar menu, and keeps the consultations
 * page title in step with the server's unread count. onCreate sets up the custom action bar and
 * the pager. onResume posts the unread-count request only when the stored login flag is set. Its
 * response stores unReadCount and calls notifyDataSetChanged, so MainPagerAdapter.getPageTitle
 * re-reads the count. The menu dialog depends on login state: logged-in users get six actions,
 * others only login or registration. Every request is tagged with this activity so onStop can
 * cancel all of them on the shared Volley queue.
 */
package com.valradex.kj;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valradex.kj.activities.ChangePasswordActivity;
import com.valradex.kj.activities.LoginActivity;
import com.valradex.kj.activities.MyBrowserActivity;
import com.valradex.kj.activities.PersonalDetailActivity;
import com.valradex.kj.activities.RegistrationActivity;
import com.valradex.kj.adapter.HomeMenuAdapter;
import com.valradex.kj.adapter.HomeMenuUnLoginAdapter;
import com.valradex.kj.adapter.OverFlowListAdapter;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.DataCenter;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.fragments.MainChatFragment;
import com.valradex.kj.fragments.MainHomeFragment;
import com.valradex.kj.fragments.MainOfficesFragment;
import com.valradex.kj.model.AppNewsQTypeList;
import com.valradex.kj.model.UnRead;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The main screen: home, offices and my consultations as three pages, and the home menu in the
 * action bar.
 */
@SuppressLint("InflateParams")
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	public static final String TAG = "MainActivity";

	ViewPager mViewPager;
	MainPagerAdapter mPagerAdapter;
	/**
	 * Set from MyVolley each time a request is sent, so it stays null until the first request;
	 * onStop checks for that.
	 */
	RequestQueue requestQueue;
	/**
	 * Unread consultation count from the last successful response, reset to 0 on logout;
	 * getPageTitle shows it only when above zero.
	 */
	int unReadCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// A color resource fetched as a drawable gives the action bar a plain white background.
		Drawable myDrawable = getResources().getDrawable(R.color.white);
		actionBar.setBackgroundDrawable(myDrawable);
		// Inflated with a null parent because setCustomView supplies its own layout params on the
		// next line, which is why InflateParams is suppressed.
		View viewTitleBar = LayoutInflater.from(this).inflate(R.layout.main_actionbar_layout, null);
		actionBar.setCustomView(viewTitleBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		actionBar.getCustomView().findViewById(R.id.menu_btn).setOnClickListener(this);

		// Uses the support fragment manager, to match the support FragmentPagerAdapter and the
		// FragmentActivity base.
		mPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, not only in onCreate, so the count is fetched after returning
		// from LoginActivity, which sets the flag and finishes.
		if (ValraDexPreference.getLoginFlag(getApplicationContext())) {
			unReadCount();
		}
	}

	@Override
	protected void onStop() {
		// Cancelling by tag drops only this activity's requests from the shared queue, so their
		// listeners are not called once the activity has stopped.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.menu_btn) {
			showHomeMenu();
		}
	}

	/**
	 * The which index of each dialog follows the order of its string array, so reordering
	 * R.array.home_menu or home_menu_unlogin means changing the matching cases here too.
	 */
	private void showHomeMenu() {
		if (ValraDexPreference.getLoginFlag(getApplicationContext())) {
			new AlertDialog.Builder(this).setAdapter(
					new HomeMenuAdapter(this, getResources().getStringArray(R.array.home_menu)),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								openBrowser(ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_GUAHAO);
								break;
							case 1:
								// Index 2 is the consultations page, which
								// MainPagerAdapter.getItem builds in its default branch.
								mViewPager.setCurrentItem(2);
								break;
							case 2:
								startActivity(new Intent(MainActivity.this, ChangePasswordActivity.class));
								break;
							case 3:
								appNewsQTypeList();
								break;
							case 4:
								startActivity(new Intent(MainActivity.this, PersonalDetailActivity.class));
								break;
							// Logout clears the flag, token and count, then notifyDataSetChanged
							// so the consultations title loses its number.
							case 5:
								ValraDexPreference.setLoginFlag(getApplicationContext(), false);
								ValraDexPreference.setUserToken(getApplicationContext(), "");
								unReadCount = 0;
								mPagerAdapter.notifyDataSetChanged();
								break;
							default:
								break;
							}
						}
					}).show();
		} else {
			new AlertDialog.Builder(this).setAdapter(
					new HomeMenuUnLoginAdapter(this, getResources().getStringArray(R.array.home_menu_unlogin)),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Index 0 opens login; any other index opens registration.
							startActivity(new Intent(MainActivity.this,
									which == 0 ? LoginActivity.class : RegistrationActivity.class));
						}
					}).show();
		}
	}

	private void openBrowser(String url) {
		Intent goBrowserIntent = new Intent(this, MyBrowserActivity.class);
		// The target page travels to MyBrowserActivity in the html5_url extra.
		goBrowserIntent.putExtra("html5_url", url);
		startActivity(goBrowserIntent);
	}

	/**
	 * Health news: the categories come from the server, and one opens its news page.
	 */
	private void appNewsQTypeList() {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_APP_NEWS_QTYPE_LIST;
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				IWLog.i(TAG, "response" + response.toString());
				final AppNewsQTypeList appNewsQTypeList = JsonUtil.parseAppNewsQTypeListFromJson(response.toString());
				// On a failed result no dialog is shown.
				if (!appNewsQTypeList.isResult()) {
					return;
				}
				// names keeps the order of msg, so the dialog's which index picks the same
				// category in the click handler below.
				String[] names = new String[appNewsQTypeList.getMsg().size()];
				for (int i = 0; i < names.length; i++) {
					names[i] = appNewsQTypeList.getMsg().get(i).getName();
				}
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.health_news)
						.setAdapter(new OverFlowListAdapter(MainActivity.this, names), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// For example, a category with id 7 opens URL_NAMESPACE +
								// URL_READ_NEWS + "?qtypeid=7&appid=" followed by
								// DataCenter.APP_ID.
								openBrowser(ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_READ_NEWS + "?qtypeid="
										+ appNewsQTypeList.getMsg().get(which).getId() + "&appid=" + DataCenter.APP_ID);
							}
						}).show();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				IWLog.i(TAG, "error" + error.getMessage());
			}
		}, new HashMap<String, String>());
		// The tag lets onStop cancel this request.
		request.setTag(this);
		requestQueue.add(request);
	}

	private void unReadCount() {
		String url = ValraDexURL.URL_NAMESPACE + ValraDexURL.URL_POST + ValraDexURL.REQUEST_UNREADCOUNT;
		Map<String, String> params = new HashMap<String, String>();
		// The userid parameter carries the token stored at login.
		params.put("userid", ValraDexPreference.getUserToken(getApplicationContext()));
		requestQueue = MyVolley.getRequestQueue();
		Request<JSONObject> request = new NormalPostRequest(this, url, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				IWLog.i(TAG, "response" + response.toString());
				UnRead unRead = JsonUtil.parseUnReadFromJson(response.toString());
				// On a failed result unReadCount keeps its previous value and the title is left as
				// it is.
				if (unRead.isResult()) {
					unReadCount = unRead.getMsg();
					mPagerAdapter.notifyDataSetChanged();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				IWLog.i(TAG, "error" + error.getMessage());
			}
		}, params);
		request.setTag(this);
		requestQueue.add(request);
	}

	/**
	 * FragmentPagerAdapter keeps the fragments it has created in the fragment manager and reuses
	 * them, so notifyDataSetChanged refreshes the titles without rebuilding the pages.
	 */
	class MainPagerAdapter extends FragmentPagerAdapter {
		Context mContext;

		public MainPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return MainHomeFragment.newInstance(position, mContext);
			case 1:
				return MainOfficesFragment.newInstance(position, mContext);
			// getCount limits positions to 0 through 2, so this branch only serves position 2.
			default:
				return MainChatFragment.newInstance(position, mContext);
			}
		}

		@Override
		public int getCount() {
			// Must match the cases in getItem and getPageTitle.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.home);
			case 1:
				return getString(R.string.offices);
			default:
				String title = getString(R.string.my_consultations);
				// For example, 3 unread gives the title followed by " (3)"; 0 gives the bare
				// title.
				return unReadCount > 0 ? title + " (" + unReadCount + ")" : title;
			}
		}
	}
}
