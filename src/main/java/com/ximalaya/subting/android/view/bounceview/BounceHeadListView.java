/*
 * A ListView whose header view stretches taller when the user drags down at the top, then animates
 * back to its resting height. Other overscroll is passed on to a vertical BounceViewHelper. The
 * touch methods record the per-move finger delta and whether the finger is up. onOverScrolled then
 * either grows the header by two thirds of that delta or starts the inner Flinger, which resizes
 * the header step by step on posted runnables. Optionally, a clone of the header's float_view
 * subtree, placed outside the list, is shown in place of the original once the header has scrolled
 * far enough off the top.
 */
package com.ximalaya.subting.android.view.bounceview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.util.Logger;

@SuppressLint("NewApi")
public class BounceHeadListView extends ListView{
	
	private Context mContext;
	
	/**
	 * Animation length in milliseconds. It is read each time the Flinger starts, so a change
	 * applies to the next animation.
	 */
	private int duratime = 800;
	private BounceViewHelper bounceViewHelper;
	private Flinger flinger;
	private Interpolator interpolator;
	private View headView;
	private View cloneFloatView;
	private View floatView;
	/**
	 * Last per-move finger delta in pixels, positive when the finger moves down (current Y minus
	 * previous Y). This is the opposite sign convention from BounceViewHelper.
	 */
	private int delY;
	private float preY;
	private boolean isTouchUp = true;
	/**
	 * Resting header height. Zero means not yet known; it is then taken from the header's height
	 * on the first dispatched touch once a header exists.
	 */
	private int originalHeight = 0;
	
	public BounceHeadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBounceListView(context);
	}

	public BounceHeadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBounceListView(context);
	}

	public BounceHeadListView(Context context) {
		super(context);
		initBounceListView(context);
	}
	
	private void initBounceListView(Context context) {
		this.mContext = context;
		bounceViewHelper = new BounceViewHelper(mContext, this, BounceViewHelper.VERTICAL);
		flinger = new Flinger(mContext);
		interpolator = new LinearInterpolator();
	}

	public void setDuratime(int dura) {
		this.duratime = dura;
	}
	
	public void setInterpolator(Interpolator inter) {
		this.interpolator = inter;
	}

	public void setOnPullFinishListener(BounceViewHelper.PullFinishListener listener) {
		bounceViewHelper.setOnPullFinishListener(listener);
	}

	@Override
	public void addHeaderView(View v) {
		super.addHeaderView(v);
		this.headView = v;
	}
	
	/**
	 * The header must contain a view with id float_view. The clone is added to this list's parent,
	 * so the list must already be attached to a ViewGroup. The clone is returned so the caller can
	 * fill it.
	 */
	public View addHeaderView(View v,int floatViewLayout) {
		super.addHeaderView(v);
		// Inflated without a root, so its layout params come from the parent it is added to.
		cloneFloatView = LayoutInflater.from(mContext).inflate(floatViewLayout, null,false);
		this.headView = v;
		floatView = v.findViewById(R.id.float_view);
		if(floatView == null) Logger.throwRuntimeException("浮层跟节点id必须命名为@+id/float_view");
		((ViewGroup)getParent()).addView(cloneFloatView);
		hideCloneFloatView();
		return cloneFloatView;
	}
	
	/**
	 * Same as above, but the clone goes into the given RelativeLayout with full width and
	 * wrap-content height.
	 */
	public View addHeaderView(View v,int floatViewLayout,RelativeLayout parentLayout) {
		super.addHeaderView(v);
		cloneFloatView = LayoutInflater.from(mContext).inflate(floatViewLayout, null,false);
		this.headView = v;
		floatView = v.findViewById(R.id.float_view);
		if(floatView == null) Logger.throwRuntimeException("浮层跟节点id必须命名为@+id/float_view");
		ViewGroup.LayoutParams innerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		parentLayout.addView(cloneFloatView, innerParams);
		hideCloneFloatView();
		return cloneFloatView;
	}
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,boolean clampedY) {
		// Overscroll callbacks are ignored while the header animation runs. With no header set,
		// nothing happens, not even the helper's bounce.
		if (!flinger.isFlinging()) {
			if(headView==null) return;
			// delY > 0 means the last move was downward, so the header is stretched instead of the
			// list being scrolled.
			if(delY>0) {	//顶部拉伸条件
				if (isTouchUp) { //抬起自动回弹
					flinger.forceFinished();
					// The distance is negative while the header is stretched. For example, with
					// original height 300 and current height 420, the Flinger gets -120 and
					// animates the height from 420 to 300.
					flinger.start(this, originalHeight - headView.getHeight());
				}else {//拉伸
					// Two-thirds damping: a 30 px finger move grows the header by 20 px.
					reLayoutHeadView(delY*2/3);
				}
			}else {
				bounceViewHelper.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
			}
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if(cloneFloatView!=null&&floatView!=null){
			// The header's bottom edge minus the float view's height. For example, height 300, top
			// -250 and float height 60 give -10, so the clone replaces the float view.
			int y = headView.getHeight()+headView.getTop() - floatView.getHeight();
			if(y<0){
				showCloneFloatView();
			}else {
				hideCloneFloatView();
			}
			Logger.log("onScrollChanged headView  getY:"+y);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	private void showCloneFloatView(){
		if(cloneFloatView!=null&&floatView!=null){
			floatView.setVisibility(View.GONE);
			cloneFloatView.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideCloneFloatView(){
		if(cloneFloatView!=null&&floatView!=null){
			floatView.setVisibility(View.VISIBLE);
			cloneFloatView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A change that would leave the header below originalHeight is dropped, not clamped. With
	 * original 300 and current 310, a delta of -20 does nothing.
	 */
	public void reLayoutHeadView(int delVaule) {
		int headHei = headView.getHeight()+delVaule;
		if (headHei>=originalHeight) {
			ViewGroup.LayoutParams lp = headView.getLayoutParams();
			lp.height = headHei;
			headView.setLayoutParams(lp);
		}
	}
	
	/**
	 * Sets the height back to exactly the original. The Flinger calls this when it ends within 10
	 * px of it.
	 */
	public void reSetHeadView() {
		ViewGroup.LayoutParams lp = headView.getLayoutParams();
		lp.height = originalHeight;
		headView.setLayoutParams(lp);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The helper sees every event first, so its own drag and release state follows the same
		// gesture.
		bounceViewHelper.onTouchEvent(ev);
		float Y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			flinger.forceFinished();
			isTouchUp = false;
			preY = Y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isTouchUp = true; //抬起手指值为true
			flinger.forceFinished();
			// Springs the header back on release. start does nothing when the height already
			// equals originalHeight.
			if(headView!=null) flinger.start(this, originalHeight - headView.getHeight());
			break;
		case MotionEvent.ACTION_MOVE:
			// Stored here and consumed by onOverScrolled during the same move.
			delY = (int) (Y - preY);
			preY = Y;
			break;
		}
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		bounceViewHelper.dispatchTouchEvent(ev);
		// Captured once. Use reSetOriginalHeight to change it afterwards.
		if(originalHeight==0 && headView!=null) {
			originalHeight = headView.getHeight();
		}
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			isTouchUp = false;
			preY = ev.getY();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public void reSetOriginalHeight(int height) {
		this.originalHeight = height;
	}
	
	/**
	 * Uses the Scroller's Y value as an absolute header height. Each frame applies the difference
	 * from lastVaule through reLayoutHeadView.
	 */
	private class Flinger implements Runnable{
		
		private View targetView;
		private int lastVaule = 0;
		private final Scroller scroller;
		
        public Flinger(Context context){
            scroller = new Scroller(context,interpolator);
        }
		
		public void start(View view,int originY) {
			// A zero distance starts nothing, so isFlinging stays false.
			if(originY==0) return;
			targetView = view;
			lastVaule = headView.getHeight();
			// The scroll runs from the current height to the current height plus originY, which is
			// originalHeight.
			scroller.startScroll(0,lastVaule, 0, originY, duratime);
			targetView.post(this);
		}
		
		@Override
		public void run() {
			if (targetView==null) return;
			if (scroller.isFinished()) { //检测动画结束
				// After the animation, a gap of more than 10 px (for example from steps that
				// reLayoutHeadView refused) restarts it. A smaller gap is snapped shut.
				int del = originalHeight - headView.getHeight();
				if(Math.abs(del)>10){
					flinger.start(BounceHeadListView.this, del);
				}else {
					reSetHeadView();
				}
			}else {
				boolean more = scroller.computeScrollOffset();
				int curVaule = scroller.getCurrY();
				int diff = curVaule-lastVaule;
				if(diff != 0){
					reLayoutHeadView(diff);
					lastVaule = curVaule;
				}
				
				// dels is the distance the Scroller still plans to cover, and delo is the header's
				// real distance from its resting height. If they differ by more than 10 px, the
				// header was changed by something else, so the animation restarts from the current
				// height.
				int dels = Math.abs(scroller.getFinalY()-scroller.getCurrY());
				int delo = Math.abs(originalHeight - headView.getHeight());
				if(Math.abs(dels-delo)>10 ){
					flinger.forceFinished();
					flinger.start(BounceHeadListView.this, originalHeight - headView.getHeight());
				}
				// Scroller's last step still returns true, so one more post reaches the finished
				// branch above.
				if (more) targetView.post(this);
			}
		}
		
		boolean isFlinging(){
			return !scroller.isFinished();
		}
		
		void forceFinished(){
			if(!scroller.isFinished()) scroller.abortAnimation();
		}
		
		/**
		 * Clearing the target makes any run already posted return at once.
		 */
		void destory(){
			targetView = null;
			forceFinished();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Recreates the Flinger, which onDetachedFromWindow set to null.
		if (flinger == null) flinger = new Flinger(mContext);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		flinger.destory();
		flinger = null;
		super.onDetachedFromWindow();
	}
	
}
