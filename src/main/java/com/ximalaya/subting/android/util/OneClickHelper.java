/*
 * Single shared instance that remembers the last clicked view and when it was clicked, and rejects
 * a repeat click on that same view within disTime milliseconds.
 */
package com.ximalaya.subting.android.util;

import android.view.View;

public class OneClickHelper {

	private long lastTime;//上一次点中的时间
	private long disTime = 600;//时间间隔
	private View lastView;//上次点击的view
	private static OneClickHelper oneClickHelper;
	
	private OneClickHelper()
	{
		
	}
	
	public static OneClickHelper getInstance(){
		if(oneClickHelper==null){
			oneClickHelper = new OneClickHelper();
		}
		return oneClickHelper;
	}
	
	/**
	 * 判断本次点击是否有效：同一个view在时间间隔内重复点击视为无效
	 * @param view 被点击的view
	 * @return true:有效点击，false:重复点击
	 */
	
	public boolean onClick(View view){
		
		// Example: view A is clicked at 1000 and again at 1400; the gap is 400, below 600, so the
		// click returns false and lastTime stays 1000. A click at 1650 is then accepted. A
		// different view is always accepted.
		if((System.currentTimeMillis()-lastTime<disTime)&&lastView==view){//重复点击
			return false;
		}
		lastView = view;
		lastTime = System.currentTimeMillis();
		return true;
	}
	
	
	
}
