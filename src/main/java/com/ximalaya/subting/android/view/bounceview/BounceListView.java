/*
 * A ListView that forwards its touch and overscroll callbacks to a vertical BounceViewHelper. The
 * helper moves the list past its ends while dragging and springs it back on release.
 */
package com.ximalaya.subting.android.view.bounceview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class BounceListView extends ListView{

	private BounceViewHelper bounceViewHelper;

	public BounceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBounceListView(context);
	}

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBounceListView(context);
	}

	public BounceListView(Context context) {
		super(context);
		initBounceListView(context);
	}
	
	private void initBounceListView(Context context) {
		bounceViewHelper = new BounceViewHelper(context, this, BounceViewHelper.VERTICAL);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,boolean clampedY) {
		// Replaces ListView's default overscroll handling; super is not called.
		bounceViewHelper.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The helper sees each event before ListView does. The result is ListView's own result.
		bounceViewHelper.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		bounceViewHelper.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
