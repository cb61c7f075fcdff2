/*
 * Draws one dot per page of a bound ViewPager, centred in the view. The current page's dot is
 * opaque white and the others are half-transparent white. setViewPager makes this view the pager's
 * page-change listener and registers an observer on its adapter, so data changes cause a redraw.
 * Page events are then passed on to the listener set through setOnPageChangeListener. The current
 * page comes from onPageSelected and setCurrentItem, and onDraw reads the adapter's count on every
 * draw.
 */
package com.ximalaya.subting.android.view.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆点页码指示器：每页一个圆点，当前页为实心白点
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Dot radius is 3 dp in pixels, for example 9 px at density 3.
		mRadius = 3 * context.getResources().getDisplayMetrics().density;
		mPaintPage.setColor(0x80FFFFFF);
		mPaintCurrent.setColor(0xFFFFFFFF);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again does nothing, so the observer is never registered twice on
		// it.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null && mViewPager.getAdapter() != null) {
			mViewPager.getAdapter().unregisterDataSetObserver(mObserver);
		}
		mViewPager = view;
		// This replaces any listener the pager had. Other code must listen through this indicator
		// to keep getting page events.
		mViewPager.setOnPageChangeListener(this);
		PagerAdapter adapter = mViewPager.getAdapter();
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		mCurrentPage = mViewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs a bound pager. Called before setViewPager, it throws a NullPointerException.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		float spacing = mRadius * 3;
		// Centres the row of dots. For example, width 200, radius 9 and 3 dots give a spacing of
		// 27 and centres at 73, 100 and 127.
		float left = (getWidth() - spacing * (count - 1)) / 2f;
		float cy = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, cy, mRadius, i == mCurrentPage ? mPaintCurrent : mPaintPage);
		}
	}
}
