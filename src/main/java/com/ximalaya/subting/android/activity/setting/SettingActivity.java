/*
 * Hosts a SettingFragment in main_layout, handing it the launching intent's "bundle" extra as its
 * arguments.
 */
package com.ximalaya.subting.android.activity.setting;

import android.os.Bundle;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.setting.SettingFragment;

/**
 * 设置页面
 * 
 */
public class SettingActivity extends BaseFragmentActivity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album_all);
		initUI();
	}

	private void initUI() {
		SettingFragment settingFragment = new SettingFragment();
		// Without that extra, getBundleExtra returns null and the fragment gets no arguments.
		settingFragment.setArguments(this.getIntent().getBundleExtra("bundle"));
		pushFragments(settingFragment, R.id.main_layout);
	}

}
