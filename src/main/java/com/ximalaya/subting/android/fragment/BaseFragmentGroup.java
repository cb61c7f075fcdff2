/*
 * Hosts a set of child fragments in one content area and switches between them by tag. Callers
 * first register each tag with a fragment class and optional arguments through
 * putFragmentInStacks. On first use, setCurrentFragmentByTag creates the fragment by reflection,
 * adds it to the child FragmentManager and hides the previous one; on later visits it shows the
 * cached instance and hides the rest. mStacks caches created instances, mCurrentFragmentTag names
 * the visible one, and this group's pause and resume are forwarded to that child.
 */
package com.ximalaya.subting.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class BaseFragmentGroup extends BaseFragment {

    /**
     * Tag of the visible child; it is null until the first switch, so getCurrentFragment returns
     * null until then.
     */
    public String mCurrentFragmentTag;
    /**
     * Maps each tag to its created instance; a fragment appears here only once it has been created
     * and added.
     */
    public HashMap<String, Fragment> mStacks = new HashMap<String, Fragment>();
    /**
     * Maps each tag to its registered class and arguments; filled by putFragmentInStacks and read
     * when an instance is first created.
     */
    private HashMap<String, ClassInfo> nameStacks = new HashMap<String, ClassInfo>();
    private class ClassInfo{
    	Class<?> className;
    	Bundle bundle = null;
    }
    
    private RelativeLayout titleBarView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCon = getActivity().getApplicationContext();
        // Setting fragmentBaseContainerView makes BaseFragment.findViewById search this inflated
        // layout instead of the whole activity.
        fragmentBaseContainerView = inflater.inflate(R.layout.base_fragment_group, container, false);
        titleBarView = (RelativeLayout)fragmentBaseContainerView.findViewById(R.id.title_bar);
        
        init();
        return fragmentBaseContainerView;
    }
    
    public void init() {
        // The maps are created at declaration, so these checks only matter if they have since been
        // set to null.
        if (null == mStacks) {
            mStacks = new HashMap<String, Fragment>();
        }
        
        if (null == nameStacks) {
        	nameStacks = new HashMap<String, ClassInfo>();
        }
    }
    
    public void setTitleBarView(View view)
    {
    	RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	// Needs onCreateView to have run, since titleBarView is assigned only there; the added
    	// view fills the title bar.
    	titleBarView.addView(view, titleBarParams);
    }
    
    
    
    public void putFragmentInStacks(String tag, Class<?> className){
    	ClassInfo classInfo = new ClassInfo();
    	classInfo.className = className;
        nameStacks.put(tag, classInfo);
    }
    
    /**
     * Registering a tag again replaces its class and bundle, but an instance already in mStacks is
     * reused and does not pick up the change.
     */
    public void putFragmentInStacks(String tag, Class<?> className,Bundle bundle){
    	ClassInfo classInfo = new ClassInfo();
    	classInfo.className = className;
    	classInfo.bundle = bundle;
        nameStacks.put(tag, classInfo);
    }
    
    /**
     * 利用tag标记设置Fragment，在setCurrentFragment方法作了具体设置,必须先调用putFragmentInStacks()方法 ！！！！！
     * 
     * @param mTag
     */
    public void setCurrentFragmentByTag(String mTag) {
        // 跟当前页面相同page不重新设置fragment
        if (null != mTag && (!mTag.equals(mCurrentFragmentTag))) {
        	// A tag that was never registered is reported through Logger.throwRuntimeException
        	// instead of being switched to.
        	if(nameStacks.get(mTag)!=null){
        		setCurrentFragment(mTag);
        	}else{
        		Logger.throwRuntimeException("必须先调用putFragmentInStacks方法！！！！！");
        	}
        }
    }
    
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	// Forwards the group's pause to the visible child only; hidden children receive nothing
    	// here.
    	if(getCurrentFragment() != null)
    	getCurrentFragment().onPause();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	if(getCurrentFragment() != null)
    	getCurrentFragment().onResume();
    }
    
    /**
     * 根据tag返回Fragment
     * 
     * @param mTag
     */
    public Fragment getFragmentByTag(String mTag) {
        Fragment swapFragment = null;

        // Logs and returns null for a tag whose fragment has not been created yet, even if that
        // tag is registered.
        if (null != mStacks.get(mTag)) {
            swapFragment = mStacks.get(mTag);
        } else {
            Logger.log("stack中没找到该类");
        }
        return swapFragment;
    }

    /**
     * 返回现在显示的fragment的mCurrentFragmentTag标记
     */
    public String getCurrentFragmentTag() {
        return mCurrentFragmentTag;
    }

    /**
     * 返回目前显示的page
     */
    public Fragment getCurrentFragment() {
        Fragment currentFragment = null;

        if (null != mStacks.get(mCurrentFragmentTag)) {
            currentFragment = mStacks.get(mCurrentFragmentTag);
        } else {
            Logger.log("没找到CurrentFragment");
        }
        return currentFragment;
    }

    /**
     * 具体设置Fragment显示
     * 
     * @param mTag
     */
    private void setCurrentFragment(String mTag) {
         Fragment newFragment = null;
        // 先查找输入mTag的page是否已经被显示过了，如果没被显示过，先new对象。
        if (null == mStacks.get(mTag)) {
            try {
            	// newInstance needs a public no-argument constructor. A failure, or a class that
            	// is not a Fragment, leaves newFragment null, logs, and keeps the current tag
            	// unchanged.
            	Object instanc = nameStacks.get(mTag).className.newInstance();
                if (null != instanc && instanc instanceof Fragment) {
                    newFragment = (Fragment) instanc;

                }
                if(newFragment != null){
                	
                	if(nameStacks.get(mTag).bundle != null){
                		newFragment.setArguments(nameStacks.get(mTag).bundle);
                	}
                }
            } catch (Exception e) {
            }
            if (null != newFragment) {
                pushFragments(mTag, newFragment, true);
            } else {
                Logger.log("fragment生成失败！！！");
            }
        } else {// 显示已经new出的page
            pushFragments(mTag, mStacks.get(mTag), false);
        }
    }

    /**
     * 管理显示fragment
     * 
     * @param mCurrentFragmentTag
     * @param fragment
     * @param shouldAdd
     */
    private void pushFragments(String mCurrentFragmentTag, Fragment fragment,
            boolean shouldAdd) {
        // new Fragment时加入到stack里区
        if (shouldAdd) {
            // The new fragment is stored before the transaction while mCurrentFragmentTag still
            // holds the old tag, so getCurrentFragment below still returns the outgoing fragment
            // to hide and pause.
            mStacks.put(mCurrentFragmentTag, fragment);
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (getCurrentFragment() != null) {
                ft.hide(getCurrentFragment());
            }
            ft.add(R.id.content_layout, fragment);
            ft.commitAllowingStateLoss();
            if (getCurrentFragment() != null) {
                // Hiding does not change a fragment's lifecycle state, so the outgoing fragment is
                // paused by a direct call.
                getCurrentFragment().onPause();
            }
        } else {// 显示已经加入stack的fragement
            showFragmentByTag(mCurrentFragmentTag);
        }
        // Set last so both branches above still treat the old tag as current; the parameter
        // shadows the field, hence this.
        this.mCurrentFragmentTag = mCurrentFragmentTag;
    }

    /**
     * 把所有fragments隐藏，只显示一个
     * 
     * @param mTag
     */
    private void showFragmentByTag(String mTag) {
        // Pauses the outgoing child first; the target then gets a direct onResume, while every
        // other cached fragment is hidden in the same transaction.
        if (getCurrentFragment() != null) {
            getCurrentFragment().onPause();
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Map.Entry<String, Fragment> entry : mStacks.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                if (entry.getKey().equals(mTag)) {
                    ft.show(entry.getValue());
                    entry.getValue().onResume();
                } else {
                    ft.hide(entry.getValue());
                }
            }
        }
        ft.commitAllowingStateLoss();
    }
}
