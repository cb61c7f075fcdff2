/*
 * Lets the user drag the page to the right and let go to go back. onInterceptTouchEvent takes over
 * a gesture once it is clearly rightward. onTouchEvent then shifts the content with scrollTo and,
 * on a long enough release, calls the host Activity's onBackPressed. mDownX, mDownY and mIsSliding
 * carry one gesture's state between the two methods.
 */
package com.ximalaya.subting.android.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * 页面根布局：手指向右划动时页面跟随移动，划过三分之一宽度松开即返回上一页（同返回键）。
 * setSlide(false) 关闭该手势（首页等无处可返回的页面）。
 */
public class SlideView extends RelativeLayout {

	private boolean mSlide = true;
	private boolean mIsSliding;
	private float mDownX;
	private float mDownY;
	private final int mTouchSlop;

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSlide(boolean slide) {
		mSlide = slide;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlide) {
			return super.onInterceptTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mIsSliding = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// Takes the gesture only when it passes the slop and is more than twice as horizontal
			// as vertical. With a slop of 16, moving 40 right and 15 down qualifies (40 > 30), but
			// moving 40 right and 25 down does not.
			if (dx > mTouchSlop && dx > 2 * Math.abs(ev.getY() - mDownY)) {
				mIsSliding = true;
			}
			break;
		}
		return mIsSliding || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlide) {
			return super.onTouchEvent(ev);
		}
		// Leftward movement is clamped to 0, so the page never moves left of where it rests.
		float dx = Math.max(0, ev.getX() - mDownX);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mIsSliding && dx > mTouchSlop) {
				mIsSliding = true;
			}
			if (mIsSliding) {
				// A negative scroll x draws the children shifted right by dx.
				scrollTo((int) -dx, 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollTo(0, 0);
			// On a 1080-pixel-wide view, releasing 400 px to the right goes back (400 > 360).
			// CANCEL only snaps the page back.
			if (mIsSliding && ev.getAction() == MotionEvent.ACTION_UP && dx > getWidth() / 3
					&& getContext() instanceof Activity) {
				((Activity) getContext()).onBackPressed();
			}
			mIsSliding = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
