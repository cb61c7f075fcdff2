/*
 * Gives a host view a rubber-band overscroll. The host forwards dispatchTouchEvent, onTouchEvent
 * and onOverScrolled here. While the finger is down, each overscroll callback scrolls the host by
 * half the last finger delta, until the offset reaches mMaxOverscrollDistance. On release, the
 * Flinger scrolls back to 0 over 500 ms with an overshoot, then tells the optional
 * PullFinishListener which way the bounce went.
 */
package com.ximalaya.subting.android.view.bounceview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Scroller;

public class BounceViewHelper {

	/**
	 * Values for the orientation argument. Any other value disables both branches of
	 * onOverScrolled.
	 */
	public static int HORIZONTAL = 0;//水平方向
	public static int VERTICAL = 1;  //垂直方向

	private Context mContext;
	private View mView;
	private Flinger flinger;

	/**
	 * Once the absolute scroll offset reaches this value, overscroll callbacks stop moving the
	 * view.
	 */
	private int mMaxOverscrollDistance = 400; //默认overscroll 400px回弹
	/**
	 * Previous position minus current position, so a finger moving up gives a positive delta. This
	 * matches scrollBy's sign, so the content follows the finger.
	 */
	private int delY,delX;				//y轴和x轴变微量用于拉伸
	private float preY,preX;
	private boolean isTouchUp = true; //判断是否抬起手指
	private int orientation = VERTICAL; //默认垂直方向回弹

	private PullFinishListener mPullFinishListener;

	public BounceViewHelper(Context context, View view, int orientation) {
		this.mContext = context;
		this.mView = view;
		this.orientation = orientation;
		flinger = new Flinger(mContext, orientation);
	}

	public void onOverScrolled(int scrollX, int scrollY, boolean clampedX,boolean clampedY) {
		if (!flinger.isFlinging()) {
			if (orientation == VERTICAL
					&& Math.abs(mView.getScrollY()) < mMaxOverscrollDistance) {//垂直方向
				// Damping: a 40 px finger move scrolls the view by 20 px.
				if (!isTouchUp) mView.scrollBy(0, delY/2); //拉伸时减半位移作为阻尼效果
				if (isTouchUp) { //抬起自动回弹
					flinger.forceFinished();
					flinger.start(mView, mView.getScrollY());
				}
			} else if (orientation == HORIZONTAL
					&& Math.abs(mView.getScrollX()) < mMaxOverscrollDistance) { //水平方向
				if (!isTouchUp) mView.scrollBy(delX/2, 0);
				if (isTouchUp) {
					flinger.forceFinished();
					flinger.start(mView, mView.getScrollX());
				}
			}
		}
	}

	public  void onTouchEvent(MotionEvent ev) {
		float Y = ev.getY();
		float X = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			delY = 0;
			isTouchUp = false;
			preY = Y ;
			preX = X ;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			delY = 0;
			isTouchUp = true; //抬起手指值为true
			flinger.forceFinished(); //抬起手指停止所有动画
			// Any running bounce is stopped, and a new one starts from the current offset unless
			// the view is already at rest.
			if (orientation == VERTICAL && mView.getScrollY() != 0) {
				flinger.start(mView, mView.getScrollY());
			}else if (orientation == HORIZONTAL && mView.getScrollX() != 0) {
				flinger.start(mView, mView.getScrollX());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			delY = (int) (preY-Y);
			preY = Y;
			delX = (int) (preX-X);
			preX = X;
			break;
		}
	}
	
	public  void dispatchTouchEvent(MotionEvent ev) {
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			isTouchUp = false;
			preY = ev.getY();
			preX = ev.getX();
			break;
		}
	}
	
	public void setOnPullFinishListener(PullFinishListener listener){
		mPullFinishListener = listener;
	}

	/**
	 * The Scroller runs from originY to twice originY. Each frame scrolls by the negative of its
	 * progress, so the total applied is -originY. For example, an offset of 120 runs the Scroller
	 * from 120 to 240 and scrolls the view back by 120 to 0. The overshoot interpolator briefly
	 * passes 0 before settling.
	 */
	private class Flinger implements Runnable {

		private final Scroller scroller_bounce;
		private View targetView;
		private int lastVaule = 0;
		private int orient = VERTICAL;
		private boolean isUp = false;

		public Flinger(Context context, int orientation) {
			this.orient = orientation;
			scroller_bounce = new Scroller(context, new OvershootInterpolator(0.75f));//回弹特效
		}

		public void start(View view, int originY) {
			if (originY == 0)
				return;
			targetView = view;
			if (orient == VERTICAL)
				scroller_bounce.startScroll(0, originY, 0, originY, 500);//回弹
			else {
				scroller_bounce.startScroll(originY, 0, originY, 0, 500);//回弹
			}
			lastVaule = originY;

			// A positive offset means content was pulled past the bottom or right end, reported as
			// pullUp. A negative offset is reported as pullDown.
			if (originY < 0) {
				isUp = false;
			} else {
				isUp = true;
			}
			targetView.post(this);
		}

		@Override
		public void run() {
			
			if (scroller_bounce.isFinished()) { //检测动画结束
				// Snaps exactly to 0 after integer stepping. This resets both axes in either
				// orientation.
				targetView.scrollTo(0, 0);
				if (mPullFinishListener != null) {//检测回弹监听
					if (isUp) {
						mPullFinishListener.pullUp();
					} else {
						mPullFinishListener.pullDown();
					}
				}
				
			}else {
				boolean more = scroller_bounce.computeScrollOffset();
				if (orient == VERTICAL) {
					int curVaule = scroller_bounce.getCurrY();
					int diff = lastVaule - curVaule;
					if (diff != 0) {
						targetView.scrollBy(0, diff);
						lastVaule = curVaule;
					}
				} else {
					int curVaule = scroller_bounce.getCurrX();
					int diff = lastVaule - curVaule;
					if (diff != 0) {
						targetView.scrollBy(diff, 0);
						lastVaule = curVaule;
					}
				}

				if (more)
					targetView.post(this);
				else {
					targetView.scrollTo(0, 0);
				}
			}
		}

		boolean isFlinging() {
			return !scroller_bounce.isFinished();
		}

		void forceFinished() {
			if (!scroller_bounce.isFinished())
				scroller_bounce.abortAnimation();
		}
	}

	/**
	 * 回弹完成监听
	 */
	public interface PullFinishListener {
		/**
		 * Called after a bounce back from a positive scroll offset.
		 */
		public void pullUp();

		/**
		 * Called after a bounce back from a negative scroll offset.
		 */
		public void pullDown();
	}

}
