/*
 * Shows one parent office's consultation pages in a swipeable pager with a tab strip, titled with
 * the office name. The launching intent must supply the "parent_office" and "position" extras. The
 * page adapter is built from that office, and the pager opens at the given position. The online
 * button forwards the same office and the currently shown page to OnlineConsultationActivity,
 * while the back button just closes this screen.
 */
package com.valradex.kj.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.valradex.kj.R;
import com.valradex.kj.adapter.ConsultationPageAdapter;
import com.valradex.kj.model.ParentOffice;

@SuppressLint("InflateParams")
public class OfficesConsultationActivity extends FragmentActivity implements OnClickListener
{
	public static final String TAG = "OfficesConsultationActivity";
	ActionBar actionBar;
	Context context;
	TextView titleTv;
	Button backBtn;
	ParentOffice parentOffices;
	ViewPager mViewPager;
	PagerTabStrip pageTabStrip;
	ConsultationPageAdapter mConsultationPagerAdapter;
	Button goOnlineBtn;
	int position;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offices_consultation_layout);
		initView();
	}

	private void initView()
	{
		// getExtras() is dereferenced without a null check, so starting this activity without
		// extras fails here.
		position = this.getIntent().getExtras().getInt("position");
		parentOffices = (ParentOffice) this.getIntent().getExtras().get("parent_office");
		context = this;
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
		backBtn = (Button) actionBar.getCustomView().findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		titleTv = (TextView) actionBar.getCustomView().findViewById(R.id.title);
		// parentOffices must be non-null here; its name becomes the action bar title.
		titleTv.setText(parentOffices.getName());

		mConsultationPagerAdapter = new ConsultationPageAdapter(getSupportFragmentManager(), context,
				parentOffices);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mConsultationPagerAdapter);
		// The pager starts on the page at the passed index instead of page 0.
		mViewPager.setCurrentItem(position);

		pageTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
		pageTabStrip.setTabIndicatorColor(getResources().getColor(R.color.gps_text_color));
		goOnlineBtn = (Button) findViewById(R.id.go_online_btn);
		goOnlineBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.go_online_btn:
			{
				Intent goOnlineIntent = new Intent(OfficesConsultationActivity.this, OnlineConsultationActivity.class);
				goOnlineIntent.putExtra("parent_office", parentOffices);
				// Sends the page the user is looking at now, which can differ from the starting
				// position after swiping.
				goOnlineIntent.putExtra("position", mViewPager.getCurrentItem());
				startActivity(goOnlineIntent);
				break;
			}
			case R.id.back_btn:
			{
				this.finish();
				break;
			}
		}
	}
}
