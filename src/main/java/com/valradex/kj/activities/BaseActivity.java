package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.valradex.kj.R;

/**
 * The base class of the app's screens.
 */
public class BaseActivity extends Activity {

	/**
	 * Shows the given layout as the action bar, on white and without logo or title, and returns
	 * it.
	 */
	@SuppressLint("InflateParams")
	protected View initCustomActionBar(int layoutId) {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.white));
		actionBar.setCustomView(LayoutInflater.from(this).inflate(layoutId, null), new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		return actionBar.getCustomView();
	}
}
