/*
 * Shows the repeat options from a string array, selecting row i when bit i of the stored
 * "repeat_week_days" mask is set according to DaysOfWeek.isSet. When the screen closes, finish
 * rebuilds the mask from the rows' selected flags and saves it together with a modified flag, but
 * only if it differs from the stored one.
 */
package com.ximalaya.subting.android.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.adapter.setting.RepeatSettingAdapter;
import com.ximalaya.subting.android.model.setting.DaysOfWeek;
import com.ximalaya.subting.android.model.setting.WeekDay;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.view.setting.CornerListView;

import java.util.ArrayList;
import java.util.List;

public class RepeatSettingActivity extends BaseActivity {

	private CornerListView repeatListView;
	private RepeatSettingAdapter repeatSettingAdapter;
	private List<WeekDay> list;
	/**
	 * The application context is used for every preference read and write here.
	 */
	private Context mCt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeatsetting_layout);

		mCt = getApplicationContext();
		initUI();

	}

	private void initUI() {

		retButton = (ImageView) findViewById(R.id.back_img);
		retButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		topTextView = (TextView) findViewById(R.id.top_tv);
		topTextView.setText(getString(R.string.repeat_setting_title));

		nextButton = (ImageView) findViewById(R.id.next_img);
		// INVISIBLE hides the button but keeps its space in the title bar.
		nextButton.setVisibility(View.INVISIBLE);

		list = new ArrayList<WeekDay>();
		String[] resStr = getResources().getStringArray(R.array.repeat_list);
		SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(mCt);
		// The default 0 means no row starts selected.
		int repeatDays = settings.getInt("repeat_week_days", 0);

		for (int i = 0; i < resStr.length; i++) {
			WeekDay weekDay = new WeekDay();
			weekDay.setName(resStr[i]);
			weekDay.setSelected(DaysOfWeek.isSet(repeatDays, i));
			list.add(weekDay);
		}

		repeatListView = (CornerListView) findViewById(R.id.repeat_setting_list);
		repeatSettingAdapter = new RepeatSettingAdapter(this, list);
		repeatListView.setAdapter(repeatSettingAdapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// finish may run more than once; later calls find the mask unchanged and write nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		SharedPreferencesUtil settings = SharedPreferencesUtil.getInstance(mCt);
		int repeatDays = settings.getInt("repeat_week_days", 0);
		int nowRepeatDays = DaysOfWeek.getRepeatDays(list);
		// Writing only on a real change means "is_repeat_modified" marks actual edits, not every
		// visit.
		if (nowRepeatDays != repeatDays) {
			settings.saveInt("repeat_week_days", nowRepeatDays);
			settings.saveBoolean("is_repeat_modified", true);
		}
		// Result code 0 is returned whether or not anything changed.
		setResult(0);
		super.finish();

	}
}
