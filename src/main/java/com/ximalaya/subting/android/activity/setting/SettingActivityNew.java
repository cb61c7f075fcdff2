/*
 * Hosts one settings fragment in container_layout, choosing SettingNewFragment when the app data
 * model's type is 7 and SettingFragment otherwise; unlike SettingActivity, no intent arguments are
 * passed on.
 */
package com.ximalaya.subting.android.activity.setting;

import android.os.Bundle;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.setting.SettingFragment;
import com.ximalaya.subting.android.fragment.setting.SettingNewFragment;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;

public class SettingActivityNew extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.act_setting_container);
		initUI();
	}

	private void initUI() {
		// The type is read once here, so a later change does not swap the fragment shown.
		if (AppDataModelManage.getInstance().getType() == 7) {
			SettingNewFragment mSettingNewFragment = new SettingNewFragment();
			pushFragments(mSettingNewFragment, R.id.container_layout);
		} else {
			SettingFragment settingFragment = new SettingFragment();
			pushFragments(settingFragment, R.id.container_layout);
		}
	}

}
