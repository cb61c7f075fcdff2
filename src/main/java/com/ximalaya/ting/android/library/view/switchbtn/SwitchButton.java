/*
 * A CheckBox that remembers its change listener. initCheckedState detaches the listener, sets the
 * checked state and attaches it again, so the state changes without a callback. setChecked still
 * notifies as usual.
 */
package com.ximalaya.ting.android.library.view.switchbtn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 开关按钮；initCheckedState 只设置初始状态，不通知 OnCheckedChangeListener
 */
public class SwitchButton extends CheckBox {

	private OnCheckedChangeListener mOnCheckedChangeListener;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
		super.setOnCheckedChangeListener(listener);
	}

	public void initCheckedState(boolean checked) {
		super.setOnCheckedChangeListener(null);
		setChecked(checked);
		super.setOnCheckedChangeListener(mOnCheckedChangeListener);
	}
}
