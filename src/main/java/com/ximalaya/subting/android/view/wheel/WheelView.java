/*
 * A plain View with only the XML-inflation constructor. It draws nothing of its own.
 */
package com.ximalaya.subting.android.view.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滚轮控件；本包的监听接口以它为参数，应用中没有地方使用它
 */
public class WheelView extends View {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
