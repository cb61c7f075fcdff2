/*
 * Hosts a ViewPager whose pages are built from a list of ClassInfo entries, with a title bar area
 * that callers fill with their own views. The same list instance is handed to
 * GroupFragmentAdapter, so addFragment appends an entry and notifies the adapter, and the pager
 * then creates the page through it. The adapter only exists after onCreateView, so addFragment
 * must not run before that. init is called last in onCreateView, after the adapter is bound, so a
 * subclass can add its pages there. Page-change callbacks arrive through the empty listener
 * methods, which subclasses may override.
 */
package com.ximalaya.subting.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.ClassInfo;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseViewPagerFragmentGroup extends BaseFragment implements ViewPager.OnPageChangeListener{
	private ViewPager pager;
	public String mCurrentFragmentTag;
	/**
	 * Shared by reference with the adapter. Entries added here are what the pager shows, in
	 * insertion order.
	 */
	private List<ClassInfo> mFragmentClassInfoList = new ArrayList<ClassInfo>();
	public GroupFragmentAdapter mGroupFragmentAdapter;
	
	private RelativeLayout titleBarView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stores the application context rather than the activity.
		mCon = getActivity().getApplicationContext();
		fragmentBaseContainerView = inflater.inflate(R.layout.base_fragment_group_viewpager, container, false);
		titleBarView = (RelativeLayout)fragmentBaseContainerView.findViewById(R.id.title_bar);
		pager = (ViewPager)fragmentBaseContainerView.findViewById(R.id.pager);
		// Keeps up to three pages on each side of the current one alive.
		pager.setOffscreenPageLimit(3);
		// Uses the child fragment manager because the pages are nested inside this fragment.
		mGroupFragmentAdapter = new GroupFragmentAdapter(getChildFragmentManager(),mFragmentClassInfoList);
		pager.setAdapter(mGroupFragmentAdapter);
		pager.setOnPageChangeListener(this);
		
		// Runs after the adapter is attached, so any pages an override adds here reach the
		// adapter.
		init();
		return fragmentBaseContainerView;
	}
	public void init(){
		if(mFragmentClassInfoList == null){
			mFragmentClassInfoList = new ArrayList<ClassInfo>();
		}
	}
	
	
	/**
	 * The bar height comes from the title_bar_height dimension resource, converted to pixels by
	 * getDimension.
	 */
	public void setTitleBarView(View view){
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int)getResources().getDimension(R.dimen.title_bar_height));
		titleBarView.addView(view, rl);
	}
	
	/**
	 * The height is passed through ToolUtil.dp2px before use. Views are added, not replaced, so
	 * repeated calls stack views in the bar.
	 */
	public void setTitleBarView(View view, int height){
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				ToolUtil.dp2px(getActivity(), height));
		titleBarView.addView(view, rl);
	}
	
	/**
	 * The bundle becomes the page's arguments when the adapter creates the fragment.
	 */
	public <T extends Fragment> void addFragment(Class<T> className, Bundle bundle) {
		ClassInfo classInfo = new ClassInfo();
		classInfo.className = className;
		classInfo.bundle = bundle;
		mFragmentClassInfoList.add(classInfo);
		mGroupFragmentAdapter.notifyDataSetChanged();
	}
	public <T extends Fragment> void addFragment(Class<T> className) {
		ClassInfo classInfo = new ClassInfo();
		classInfo.className = className;
		mFragmentClassInfoList.add(classInfo);
		mGroupFragmentAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The manager is given only to pages that implement BaseActionInterface.
	 */
	public <T extends Fragment> void addFragment(Class<T> className, FragmentManager fragmentManager) {
		ClassInfo classInfo = new ClassInfo();
		classInfo.className = className;
		classInfo.fragmentManager = fragmentManager;
		mFragmentClassInfoList.add(classInfo);
		mGroupFragmentAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Scrolls with animation. Before onCreateView the pager is null and the call does nothing.
	 */
	public void setCurrentFragment(int selectNum){
		if(pager != null){
			pager.setCurrentItem(selectNum,true);
		}
	}
	/**
	 * Returns 0 while no pager exists.
	 */
	public int getCurrentNum(){
		if(pager != null){
			return pager.getCurrentItem();
		}
		return 0;
	}
	/**
	 * Returns null if the page at that index was never created through the adapter or its soft
	 * reference has been cleared.
	 */
	public Fragment getCurrentFragment(){
		return mGroupFragmentAdapter.getFragment(getCurrentNum());
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	@Override
	public void onPageSelected(int num) {
		
	}
}
