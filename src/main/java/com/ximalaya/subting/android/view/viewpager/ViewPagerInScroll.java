/*
 * Keeps an enclosing container from taking horizontal drags. Before the ViewPager handles each
 * touch event, it tells the chosen ancestor, or else the direct parent, whether it may intercept.
 * Interception is blocked from the down event, then blocked or allowed on each move by the drag's
 * direction, and allowed again on up or cancel.
 */
package com.ximalaya.subting.android.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * 放在可纵向滚动的容器里的ViewPager：横向拖动时不让外层容器拦截触摸事件，纵向拖动时交还外层
 */
public class ViewPagerInScroll extends ViewPager {

	private ViewGroup mDisallowInterceptView;
	private float mDownX;
	private float mDownY;

	public ViewPagerInScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 指定由哪个外层容器来停止拦截（默认是直接父容器）
	 */
	public void setDisallowInterceptTouchEventView(ViewGroup view) {
		mDisallowInterceptView = view;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When no view is set and there is no parent yet, nothing is requested and the event goes
		// straight to the pager.
		ViewParent target = mDisallowInterceptView != null ? mDisallowInterceptView : getParent();
		if (target != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				target.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// A tie counts as horizontal. Moving 30 across and 30 down keeps the container
				// out, while moving 10 across and 30 down lets it take over.
				target.requestDisallowInterceptTouchEvent(
						Math.abs(ev.getX() - mDownX) >= Math.abs(ev.getY() - mDownY));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				target.requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
