/*
 * Darkens the current image, or the background when there is no image, with a gray multiply filter
 * when a press starts. It clears the filter 100 ms later. The weak reference carries the tinted
 * drawable from setShadow to the delayed removeShadow.
 */
package com.ximalaya.subting.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class TouchableImage extends ImageView{

	/**
	 * Set on each press. Because the reference is weak, it does not keep the drawable from being
	 * garbage collected, so removeShadow must handle a null result.
	 */
	private WeakReference<Drawable> mCurrDrawable;
	
	public TouchableImage(Context context) {
		super(context);
	}
	public TouchableImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchableImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private Drawable getCurrDrawable(){
		Drawable currDrawable = getDrawable();
		if(currDrawable == null){
			currDrawable = getBackground();
		}
		return currDrawable;
	}
	
	private void setShadow(){
		Drawable currDrawable = getDrawable();
		if(currDrawable == null){
			currDrawable = getBackground();
		}
		if(currDrawable != null){
			currDrawable.setColorFilter(Color.GRAY,PorterDuff.Mode.MULTIPLY);
			// ImageView ignores a drawable that is the same as its current one, so clearing it
			// first makes the same drawable be taken again and redrawn with the filter.
			setImageDrawable(null);
			setImageDrawable(currDrawable);
			mCurrDrawable = new WeakReference<Drawable>(currDrawable);
			// The tint is removed after 100 ms whether or not the finger is still down.
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					removeShadow();
				}
			}, 100);
		}
	}
	
	private void removeShadow(){
		Drawable drawable = mCurrDrawable.get();
		if(drawable != null){
			drawable.clearColorFilter();
			// The drawable is re-set only if it is still the shown image, which refreshes it after
			// the filter is cleared.
			if(drawable == getDrawable()){
				setImageDrawable(drawable);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		// Only ACTION_DOWN adds behavior, and every event still returns whatever ImageView's own
		// handling returns.
		case MotionEvent.ACTION_DOWN:
			setShadow();
			break;
		}
		return super.onTouchEvent(event);
	}
}
