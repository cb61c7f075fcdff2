/*
 * Shows one of two static help texts, chosen by the Intent's flag extra, under a title taken from
 * the about_list string array.
 */
package com.ximalaya.subting.android.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;

/**
 * 帮助界面, 由关于我们列表打开: flag 1 使用帮助, flag 2 用户协议
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coresvc_help);
		initCommon();
		// A missing flag defaults to 1, and any value other than 2 shows the usage text with
		// titles[0].
		int flag = getIntent().getIntExtra("flag", 1);
		String[] titles = getResources().getStringArray(R.array.about_list);
		TextView text = (TextView) findViewById(R.id.coresvc_help_text);
		if (flag == 2) {
			// Needs about_list to have at least two entries.
			setTitleText(titles[1]);
			text.setText(R.string.coresvc_help_agreement);
		} else {
			setTitleText(titles[0]);
			text.setText(R.string.coresvc_help_usage);
		}
	}
}
