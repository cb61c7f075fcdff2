/*
 * A ViewPager that also keeps a map from page position to an object the caller registers.
 * Registering again for the same position replaces the earlier object.
 */
package com.ximalaya.subting.android.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.HashMap;

/**
 * 记录每一页对应对象（Fragment）的ViewPager
 */
public class JazzyViewPager extends ViewPager {

	private HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setObjectForPosition(Object obj, int position) {
		mObjs.put(Integer.valueOf(position), obj);
	}
}
