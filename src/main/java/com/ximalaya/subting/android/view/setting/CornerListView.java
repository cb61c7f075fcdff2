/*
 * A ListView with only the constructor used when inflating from XML. It changes no behaviour.
 */
package com.ximalaya.subting.android.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 设置页中的分组列表
 */
public class CornerListView extends ListView {

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
