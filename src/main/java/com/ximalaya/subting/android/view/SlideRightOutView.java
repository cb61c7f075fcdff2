/*
 * The same swipe-back layout as SlideView. It adds no behaviour and offers only the XML-inflation
 * constructor.
 */
package com.ximalaya.subting.android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 向右划出关闭页面的根布局，行为同 SlideView
 */
public class SlideRightOutView extends SlideView {

	public SlideRightOutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
