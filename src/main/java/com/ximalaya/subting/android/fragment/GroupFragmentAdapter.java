/*
 * Creates each pager page by reflection from the ClassInfo at its position. It applies that
 * entry's bundle and, for BaseActionInterface pages, its fragment manager. Each created page is
 * remembered per position as a soft reference so owners can look it up later. The list is shared
 * with its owner, so getCount and getPageTitle reflect later additions once notifyDataSetChanged
 * is called.
 */
package com.ximalaya.subting.android.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ximalaya.subting.android.model.ClassInfo;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class GroupFragmentAdapter  extends FragmentStatePagerAdapter {
	/**
	 * Maps a position to the most recently created fragment there. A recreated page overwrites the
	 * entry, and the collector may clear it.
	 */
	public HashMap<Integer,SoftReference<Fragment>> fragmentMap = new HashMap<Integer, SoftReference<Fragment>>();
	public GroupFragmentAdapter(FragmentManager fm, List<ClassInfo> fragmentList) {
		super(fm);
		mFragmentList = fragmentList;
	}
	private List<ClassInfo> mFragmentList;

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
    	try {
    		// Needs a no-argument constructor. Any exception from here on sends control to the
    		// catch, which returns a blank Fragment that is never recorded in fragmentMap.
    		fragment = (Fragment)mFragmentList.get(position).className.newInstance();
    		if(fragment != null){
	    		if(mFragmentList.get(position).bundle != null){
	    			fragment.setArguments(mFragmentList.get(position).bundle);
	    		}
	    		// The manager is only applied when the fragment implements BaseActionInterface.
	    		// Other classes ignore it.
	    		if(mFragmentList.get(position).fragmentManager != null && fragment instanceof BaseActionInterface){
	    			((BaseActionInterface)fragment).setFragmentManager(mFragmentList.get(position).fragmentManager);
	    		}
    		}
    		fragmentMap.put(position, new SoftReference<Fragment>(fragment));
		} catch (Exception e) {
			 fragment = new Fragment();
		}
		return fragment;
	}
	@Override
	public int getCount() {
		// A null list counts as zero pages.
		return mFragmentList!=null?mFragmentList.size():0;
	}
	public Fragment getFragment(int position) {
		SoftReference<Fragment> fragmentSR =  fragmentMap.get(position);
		return fragmentSR!=null?fragmentSR.get():null;
	}
	
	@Override
    public CharSequence getPageTitle(int position) {          
        //Generate title based on item position          
		String title = null;
		// A position at or past the list size, or an entry with no title, yields "no title". For
		// example, position 3 in a three-entry list gives "no title".
		if (mFragmentList != null && position < mFragmentList.size()) {
			title = mFragmentList.get(position).title;
		}
		if (title == null) {
			title = "no title";
		}
        return title;          
    }   
}
