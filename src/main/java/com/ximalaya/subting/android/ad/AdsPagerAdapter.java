/*
 * Pages through the given ads, creating one image fragment per ad from its position.
 */
package com.ximalaya.subting.android.ad;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ximalaya.subting.android.model.ad.AppAd;

import java.util.ArrayList;
import java.util.List;

public class AdsPagerAdapter extends FragmentPagerAdapter {

	private List<AppAd> mAppAds;
	public AdsPagerAdapter(FragmentManager fm,List<AppAd> appAds) 
	{
		super(fm);
		mAppAds = appAds;
		// A null list is replaced by an empty one, so the pager shows no pages instead of failing
		// in getCount.
		if (mAppAds == null) {
			mAppAds = new ArrayList<AppAd>();
		}
	}

	@Override
	public Fragment getItem(int position) 
	{
		return AdImageFragment.getInstance(mAppAds.get(position));
	}

	@Override
	public int getCount() 
	{
		return mAppAds.size();
	}


}
