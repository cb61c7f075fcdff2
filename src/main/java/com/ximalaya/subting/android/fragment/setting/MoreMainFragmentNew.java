/*
 * Builds a "More" screen with five rows (play history, score, wake-up alarm, sleep timer and
 * settings) and an update button. Each row opens an activity, or a fragment in the case of play
 * history. initUI runs from onActivityCreated, looks up each row, gives it the selector background
 * and passes it to a helper. Each helper sets the icon, label and click target through child ids
 * that all rows share. The update button runs upgradeToMainApp, which launches, installs or
 * downloads a separate app package. Downloads go through downloadMainApp.
 */
package com.ximalaya.subting.android.fragment.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.setting.MyScoreActivity;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.setting.SettingActivityNew;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.sound.HistoryFragment;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.subting.android.view.SlideView;

public class MoreMainFragmentNew extends BaseActivityLikeFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.more_main_v2,null);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUI();
	}
	
	private void initUI() {
		SlideView sv = (SlideView)findViewById(R.id.main_layout);
		// The root SlideView has sliding turned off for this screen.
		sv.setSlide(false);
		retButton = (ImageView)findViewById(R.id.back_img);
		topTextView = (TextView)findViewById(R.id.top_tv);
		
		nextButton = (ImageView)findViewById(R.id.next_img);
		nextButton.setVisibility(View.INVISIBLE);
		// GONE removes the back icon from the layout; INVISIBLE keeps the next icon's space.
		retButton.setVisibility(View.GONE);
		topTextView.setText("更多");
		// The update view is looked up only to attach the listener; no field keeps it.
		findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upgradeToMainApp();
			}
		});
		
		
		RelativeLayout mHistoryLayout = (RelativeLayout) findViewById(R.id.play_history);
		RelativeLayout mMyScoreLayout=(RelativeLayout) findViewById(R.id.my_score);
		//叫我起床
		RelativeLayout mWakeUpLayout = (RelativeLayout) findViewById(R.id.wake_up);
		//定时关闭
		RelativeLayout mTimeToCloselayout = (RelativeLayout) findViewById(R.id.time_to_close);
	    //设置
		RelativeLayout mSettingLayout = (RelativeLayout) findViewById(R.id.setting);
		
		// All five rows get the same selector background, unlike the switch rows of the settings
		// screen.
		mHistoryLayout.setBackgroundResource(R.drawable.setting_item_v2_selector);
		mMyScoreLayout.setBackgroundResource(R.drawable.setting_item_v2_selector);
		mWakeUpLayout.setBackgroundResource(R.drawable.setting_item_v2_selector);
		mTimeToCloselayout.setBackgroundResource(R.drawable.setting_item_v2_selector);
		mSettingLayout.setBackgroundResource(R.drawable.setting_item_v2_selector);
		
		// Each helper changes only the views inside the row it is given, so the order of these
		// calls does not matter.
		historyLayoutSetting(mHistoryLayout);
		scoreSetting(mMyScoreLayout);
		wakeSetting(mWakeUpLayout);
		timeToCloseSetting(mTimeToCloselayout);
		setSetting(mSettingLayout);
		
	}
	
	/**
	 * 设置
	 */
	private void setSetting(RelativeLayout layout) {
		// Lookups are scoped to the row, so the shared ids find this row's icon, label, flag and
		// arrow.
		ImageView mImage=(ImageView) layout.findViewById(R.id.setting_image);
		mImage.setImageResource(R.drawable.more_setting_icon);
		TextView textView = (TextView) layout.findViewById(R.id.setting_name);
		textView.setText("设置");
		ImageView flagImage=(ImageView) layout.findViewById(R.id.settingflag_image);
		// Navigation rows hide the flag image and show the arrow.
		flagImage.setVisibility(View.GONE);
		ImageView nextImage=(ImageView) layout.findViewById(R.id.img_menext);
		nextImage.setVisibility(View.VISIBLE);
		
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, SettingActivityNew.class);
				startActivity(intent);
				
			}
		});
		
	}
	/**
	 * 定时关闭
	 */
	private void timeToCloseSetting(RelativeLayout layout) {
		ImageView mImage=(ImageView) layout.findViewById(R.id.setting_image);
		mImage.setImageResource(R.drawable.more_alarm_close_icon);
		TextView textView = (TextView) layout.findViewById(R.id.setting_name);
		textView.setText("定时关闭");
		ImageView flagImage=(ImageView) layout.findViewById(R.id.settingflag_image);
		flagImage.setVisibility(View.GONE);
		ImageView nextImage=(ImageView) layout.findViewById(R.id.img_menext);
		nextImage.setVisibility(View.VISIBLE);
		
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PlanTerminateActivity.class);
				startActivity(intent);
				
			}
		});
	}


	/**
	 * 叫我起床
	 */
	private void wakeSetting(RelativeLayout layout) {
		ImageView mImage=(ImageView) layout.findViewById(R.id.setting_image);
		mImage.setImageResource(R.drawable.more_alarm_wake_icon);
		TextView textView = (TextView) layout.findViewById(R.id.setting_name);
		textView.setText("叫我起床");
		ImageView flagImage=(ImageView) layout.findViewById(R.id.settingflag_image);
		flagImage.setVisibility(View.GONE);
		ImageView nextImage=(ImageView) layout.findViewById(R.id.img_menext);
		nextImage.setVisibility(View.VISIBLE);
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WakeUpSettingActivity.class);
				startActivity(intent);
			}
		});
	}


	/**
	 * 我的积分
	 */
	private void scoreSetting(RelativeLayout layout) {
		ImageView mImage=(ImageView) layout.findViewById(R.id.setting_image);
		mImage.setImageResource(R.drawable.more_score_icon);
		TextView textView = (TextView) layout.findViewById(R.id.setting_name);
		textView.setText("我的积分");
		ImageView flagImage=(ImageView) layout.findViewById(R.id.settingflag_image);
		flagImage.setVisibility(View.GONE);
		ImageView nextImage=(ImageView) layout.findViewById(R.id.img_menext);
		nextImage.setVisibility(View.VISIBLE);
		
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyScoreActivity.class);
				startActivity(intent);
			}
		});
		
	}

	/**
	 * 播放历史
	 */
	private void historyLayoutSetting(RelativeLayout layout)
	{
		ImageView mImage=(ImageView) layout.findViewById(R.id.setting_image);
		mImage.setImageResource(R.drawable.more_play_history_icon);
		TextView textView = (TextView) layout.findViewById(R.id.setting_name);
		textView.setText("播放历史");
		// The flag is set INVISIBLE rather than GONE, and the arrow is not touched, so its
		// visibility stays as the layout defines it.
		View flagImage = layout.findViewById(R.id.settingflag_image);
		flagImage.setVisibility(View.INVISIBLE);
	
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The isAdded check keeps getActivity from being used while detached. The cast
				// requires the host activity to be MainTabActivity.
				if (isAdded()) {
					Bundle bundle = new Bundle();
					bundle.putBoolean(HistoryFragment.IS_SHOW_TOP, true);
					((MainTabActivity)getActivity()).startFragment(HistoryFragment.class, bundle);
				}else {
					showToast("程序异常!");
				}
			}
		});
		
	}
	private void upgradeToMainApp() {
		
		// Logs the click before checking whether the package is installed.
		ToolUtil.onEvent(mActivity.getApplicationContext(), "Upgrade_Ting_Click");
		PackageManager pm = null;
		PackageInfo pi = null;
		try {
			pm = mCon.getPackageManager();
			// Throws when the package is absent. The empty catch leaves pi null, which selects the
			// install/download branch.
			pi = pm.getPackageInfo("com.ximalaya.ting.android", 0);
		} catch (Exception e) {
		}

		if (pi == null || pm == null) {
			boolean hasDownTing = SharedPreferencesUtil.getInstance(mCon).getBoolean("hasDownTingNew");
			// A stored flag records that the file was downloaded earlier. If the file still
			// exists, it is handed to the system installer and the screen finishes.
			if(hasDownTing){
				boolean exists = UpgradeFileUtil.existFile("ting_new");
				if(exists){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String filepath = AppConstants.UPDATE_DIR + "/ting_new.apk";
					i.setDataAndType(Uri.parse("file://" + filepath),"application/vnd.android.package-archive");
					startActivity(i);
					MobclickAgent.onEvent(mCon, "install_ting",AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
					finish();
					return;
				}else{
					// The recorded file is missing, so the flag is cleared and later clicks go
					// straight to downloading.
					SharedPreferencesUtil.getInstance(mCon).saveBoolean("hasDownTingNew", false);
				}
			}
			String url = ApiUtil.getMainUrl();
			// If no download is running, or UpdateService is downloading a file under a different
			// name, a new download of this file is started.
			if (!UpdateService.isDowning) {
				downloadMainApp(url);
			} else {
				if(!"ting_new".equals(UpdateService.apk_name)){
					downloadMainApp(url);
				}else{
					// This same file is already downloading, so only the flag is cleared and no
					// second service start is made.
					UpdateService.isDownloadBg = false;
				}
			} 
		} else{
			String pName = pi.packageName;
			Intent intent = new Intent();
			// Package is installed: its launch intent is started, the screen finishes and the open
			// event is logged.
			intent = pm.getLaunchIntentForPackage(pName);
			startActivity(intent);
			finish();
			MobclickAgent.onEvent(mCon, "open_ting",
					AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
		}
	}
	
	private void downloadMainApp(String url){
		// Clears UpdateService.isDownloadBg before the start, then passes the file name "ting_new"
		// and the URL as extras. The upgrade branches read the service's apk_name to tell whether
		// this same file is already downloading.
		UpdateService.isDownloadBg = false;
		Intent updateIntent = new Intent(mActivity, UpdateService.class);
		updateIntent.putExtra("apk_name", "ting_new");
		updateIntent.putExtra("download_url", url);
		mCon.startService(updateIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
}
