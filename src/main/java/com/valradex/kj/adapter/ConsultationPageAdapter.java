/*
 * Pages one ConsultationFragment per child of a ParentOffice and uses each child's name as the
 * page title. FragmentStatePagerAdapter calls getItem only when a page has to be created, and each
 * fragment is built from the whole ParentOffice plus its index.
 */
package com.valradex.kj.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valradex.kj.fragments.ConsultationFragment;
import com.valradex.kj.model.ParentOffice;

public class ConsultationPageAdapter extends FragmentStatePagerAdapter {
	public static final String TAG = "ConsultationPageAdapter";

	Context mContext;
	ParentOffice parentOffices;

	public ConsultationPageAdapter(FragmentManager fm, Context mContext,
			ParentOffice parentOffices) {
		super(fm);
		this.mContext = mContext;
		this.parentOffices = parentOffices;
	}

	@Override
	public Fragment getItem(int position) {
		return ConsultationFragment
				.newInstance(parentOffices, position, mContext);
	}

	@Override
	public int getCount() {
		// The page count and the titles both come from getChilds(), so each position maps to the
		// same child in both.
		return parentOffices.getChilds().size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return parentOffices.getChilds().get(position).getName();
	}
}
