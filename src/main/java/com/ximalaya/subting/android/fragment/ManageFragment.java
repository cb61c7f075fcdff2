/*
 * Runs a stack of child fragments stacked in R.id.base_manage_layout. startFragment builds the
 * fragment by reflection, and pushFragments first removes any stacked instance of the same class.
 * It then calls onPause on the current top and adds the new fragment above it with a slide
 * animation. onBackPressed lets the top fragment handle back first; otherwise it pops the top and
 * calls onResume on the one below. MainTabActivity is told once the stack becomes empty. The stack
 * holds soft references, and entries whose fragment was collected are pruned during removal scans.
 */
package com.ximalaya.subting.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.util.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ManageFragment extends BaseFragment{
	/**
	 * The last element is the top, visible fragment.
	 */
	public List<SoftReference<Fragment>> mStacks = new ArrayList<SoftReference<Fragment>>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init();
		mCon = getActivity().getApplicationContext();
		fragmentBaseContainerView = inflater.inflate(R.layout.fragment_manage, container, false);
		return fragmentBaseContainerView;
	}
	
	public void init(){
		if(mStacks == null){
			mStacks = new ArrayList<SoftReference<Fragment>>();
		}
	}
	
	
	@Override
	public void startFragment(Class<?> className,Bundle bundle) {
		Fragment fragment = null;
		try {
		// Failures are swallowed. A non-Fragment class or a failed instantiation leaves fragment
		// null, and only a log line is written.
		Object obj = className.newInstance();
    	if(obj != null && obj instanceof Fragment){
    		fragment = (Fragment)obj;
    	}
    	if(fragment != null && bundle != null){
    		fragment.setArguments(bundle);
    	}
		} catch (Exception e) {}
    	if(fragment != null){
    		pushFragments(fragment);
    	}else{
    		Logger.log("fragment生成失败！！！");
    	}
	}
	private void pushFragments(Fragment fragment){
		// Matching by class means a screen type appears at most once. For example, with stack [A,
		// B], starting A removes the old A without animation, pauses B and gives [B, A].
		removeFragmentFromStacks(fragment,true);
		if(mStacks.size()>0){
			SoftReference<Fragment> softFra = mStacks.get(mStacks.size()-1);
			Fragment fra = softFra.get();
			if(fra != null){
				// onPause is called directly because the covered fragment stays added beneath the
				// new one.
				fra.onPause();
			}
		}
		mStacks.add(new SoftReference<Fragment>(fragment));
		FragmentManager manager = this.getChildFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// The same slide pair is used for enter, exit, pop enter and pop exit.
		ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
		ft.add(R.id.base_manage_layout, fragment);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * With isSystemAuto true it matches by class, otherwise by identity. It removes only the first
	 * match, without animation. Cleared references met before the match are dropped, and those
	 * after it are left alone.
	 */
	public void removeFragmentFromStacks(Fragment fra,boolean isSystemAuto){
		if(mStacks.size()>0){
			Iterator<SoftReference<Fragment>> iterator = mStacks.iterator();
			while(iterator.hasNext()){
				SoftReference<Fragment> softFra = iterator.next();
				Fragment tfra = softFra.get();
				if(tfra == null){
					iterator.remove();
					continue;
				}
				if(isSystemAuto){
					if(tfra.getClass().equals(fra.getClass())){
						iterator.remove();
						removeFragment(tfra,false);
						break;
					}
				}else{
					if(tfra == fra){
						iterator.remove();
						removeFragment(tfra,false);
						break;
					}
				}
			}
		}
	}
	/**
	 * Removes every live fragment in one transaction, then empties the stack, including cleared
	 * references.
	 */
	public void clearAllFragmentFromStacks(){
		Fragment fra;
		if(mStacks.size()>0){
			FragmentManager manager = this.getChildFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			for(SoftReference<Fragment> softFra:mStacks){
				fra = softFra.get();
				if(fra != null){
					ft.remove(fra);
				}
			}
			ft.commitAllowingStateLoss();
			mStacks.clear();
		}
	}
	/**
	 * Only removeTopFragment passes isAnim as true, so back navigation animates and the other
	 * removals do not.
	 */
	private void removeFragment(Fragment fra,boolean isAnim){
		if(fra != null){
			FragmentManager manager = this.getChildFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			if(isAnim){
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
			}
			ft.remove(fra);
			ft.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Returns null when the stack is empty or the top's soft reference has been cleared.
	 */
	public Fragment getCurrentFragment(){
		Fragment fragment;
		if(mStacks.size()>0){
			SoftReference<Fragment> softFra = mStacks.get(mStacks.size()-1);
			fragment = softFra.get();
		}else{
			fragment = null;
		}
		return fragment;
	}
	private void removeTopFragment(){
		// If the top reference was cleared, fra is null and the stack is left unchanged.
		Fragment fra = getCurrentFragment();
		if(fra != null){
			// Popped before getCurrentFragment is called again, so curFra is the fragment below,
			// which then gets onResume directly.
			mStacks.remove(mStacks.size()-1);
			removeFragment(fra,true);
			Fragment curFra = getCurrentFragment();
			if(curFra != null){
				curFra.onResume();
			}
		}
	}
	
	@Override
	public boolean onBackPressed()
	{
		boolean handled;
		if(mStacks.size()>0){
			// The top must be a BaseActivityLikeFragment. If its onBackPressed returns true, it
			// handled back itself and nothing is popped.
			BaseActivityLikeFragment fra = (BaseActivityLikeFragment)getCurrentFragment();
			if(!fra.onBackPressed()){
				removeTopFragment();
			}
			if(mStacks.size()==0){
				((MainTabActivity)getActivity()).updateButtomLayout();
			}
			// Returns true whenever the stack was non-empty, even if the top fragment consumed the
			// press. Returning false lets the caller handle back.
			handled = true;
		}else{
			handled = false;
		}
		return handled;
	}
}
