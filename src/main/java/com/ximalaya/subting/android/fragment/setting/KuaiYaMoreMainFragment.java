/*
 * Builds a settings screen whose rows open the sleep timer, play history and storage screens, or
 * toggle two stored switches. It also has an update button that launches, installs or downloads a
 * separate app package. onActivityCreated gets the shared-preferences helper, then fills the rows,
 * then wires the update button. Each row helper looks up child views by ids that every row shares
 * and sets the row's icon, label and click target. onResume reruns the storage row so its size
 * text is recomputed. The two switches are read from preferences when the screen is built and
 * written back on each toggle.
 */
package com.ximalaya.subting.android.fragment.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.setting.UsedSpaceSizeAct;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.sound.HistoryFragment;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.ting.android.library.view.switchbtn.SwitchButton;

public class KuaiYaMoreMainFragment extends BaseActivityLikeFragment {
	public static final String TAG = KuaiYaMoreMainFragment.class.getSimpleName();
	/**
	 * Shown in the top bar by initUI.
	 */
	public static final String TITLE_NAME = "设置";

	ProgressDialog mPDialog;
	
	//跳转到听的按钮
	TextView mUpdateTextView;
	
	/**
	 * Null until onActivityCreated assigns it. getHistorySwitchState reads it, and both switch
	 * listeners write through it.
	 */
	SharedPreferencesUtil mSharedPreferencesUtil;
	
	//下载和缓存设置
	RelativeLayout mDownloadSettingLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.kuaiya_main_layout,null);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must come before initUI, because continueTingSetting reads the history switch state
		// through this helper while building its row.
		mSharedPreferencesUtil=SharedPreferencesUtil.getInstance( mActivity.getApplicationContext());
		initUI();
		initData();
		// Runs after initUI, because mUpdateTextView is only assigned there.
		initListener();
	}
	
	@Override
	public void onResume() {
		// The first onResume follows onActivityCreated, so mDownloadSettingLayout is already
		// assigned. Each resume recomputes the size text and replaces the row's click listener.
		super.onResume();
		//更新缓存的size
		downloadSetting(mDownloadSettingLayout);
	}
	
	private void initData() {
	}

	private void initListener() {
		mUpdateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upgradeToMainApp();
			}
		});
	}

	private void initUI() {
		retButton = (ImageView)findViewById(R.id.back_img);
		// GONE removes the back icon from the layout; INVISIBLE below keeps the next icon's space.
		retButton.setVisibility(View.GONE);
		topTextView = (TextView)findViewById(R.id.top_tv);
		
		nextButton = (ImageView)findViewById(R.id.next_img);
		nextButton.setVisibility(View.INVISIBLE);
		topTextView.setText(TITLE_NAME);
		mUpdateTextView = (TextView)findViewById(R.id.update);

		//播放历史
		RelativeLayout mHistoryLayout = (RelativeLayout) findViewById(R.id.play_history);
		//定时关闭
		RelativeLayout mTimeToClose = (RelativeLayout) findViewById(R.id.time_close);
		//网络设置
		RelativeLayout mNetSettingLayout=(RelativeLayout) findViewById(R.id.setting_3g);
		//断点续听
		RelativeLayout mContinuePlayLayout=(RelativeLayout) findViewById(R.id.setting_continue_ting);
		//下载和缓存设置
		mDownloadSettingLayout=(RelativeLayout) findViewById(R.id.setting_download);
		
		
		// Only these three rows get the selector background. The two switch rows are given a plain
		// white background in their own helpers.
		mHistoryLayout.setBackgroundResource(R.drawable.setting_item_v2_selector);
		mTimeToClose.setBackgroundResource(R.drawable.setting_item_v2_selector);
		mDownloadSettingLayout.setBackgroundResource(R.drawable.setting_item_v2_selector);
		
		//网络设置
		netLayoutSetting(mNetSettingLayout);
		//断点续听
		continueTingSetting(mContinuePlayLayout);
		//下载和缓存设置
		downloadSetting(mDownloadSettingLayout);
		//播放历史
		historySetting(mHistoryLayout);
		//定时关闭
		timeCloseSetting(mTimeToClose);
		
	}
	/**
	 * 
	 * @param layout  定时关闭
	 */
	private void timeCloseSetting(RelativeLayout layout) {
		// Lookups are scoped to this row, so the shared child ids resolve to this row's views and
		// not another row's.
		ImageView mImage=(ImageView) layout.findViewById(R.id.setting_image);
		mImage.setImageResource(R.drawable.more_alarm_close_icon);
		TextView textView = (TextView) layout.findViewById(R.id.setting_name);
		textView.setText("定时关闭");
		ImageView flagImage=(ImageView) layout.findViewById(R.id.settingflag_image);
		// Navigation rows hide the flag image and show the arrow.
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
	 * 播放历史
	 */
	private void historySetting(RelativeLayout layout)
	{
		ImageView mImage=(ImageView) layout.findViewById(R.id.setting_image);
		mImage.setImageResource(R.drawable.more_play_history_icon);
		TextView textView = (TextView) layout.findViewById(R.id.setting_name);
		textView.setText("播放历史");
		ImageView flagImage=(ImageView) layout.findViewById(R.id.settingflag_image);
		flagImage.setVisibility(View.GONE);
		ImageView nextImage=(ImageView) layout.findViewById(R.id.img_menext);
		nextImage.setVisibility(View.VISIBLE);
		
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
	/**
	 * 下载和缓存设置
	 */
	private void downloadSetting(RelativeLayout layout)
	{
		
		ImageView mImage=(ImageView) layout.findViewById(R.id.setting_image);
		mImage.setImageResource(R.drawable.net_img);
		TextView textView = (TextView) layout.findViewById(R.id.setting_name);
		textView.setText("下载和缓存设置");
		TextView mSetting_info =(TextView) layout.findViewById(R.id.setting_info);
		// The label is the summed size from getCacheSize with "M" appended. For example, 120 + 30
		// gives "150M".
		mSetting_info.setText(getCacheSize()+"M");
		SwitchButton mSwitchBnt = (SwitchButton) layout.findViewById(R.id.switch_btn);
		mSwitchBnt.setVisibility(View.GONE);
		
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,UsedSpaceSizeAct.class);
				startActivity(intent);
				
			}
		});
	}
	
	/**
	 * 断点续听的设置
	 */
	private void continueTingSetting(RelativeLayout layout)
	{
		
		ImageView mImage=(ImageView) layout.findViewById(R.id.setting_image);
		mImage.setImageResource(R.drawable.setting_duandian);
		TextView textView = (TextView) layout.findViewById(R.id.setting_name);
		textView.setText("断点续听");
		View mSetting_info = layout.findViewById(R.id.setting_info);
		// INVISIBLE hides the info text but keeps its space, so the switch stays in place.
		mSetting_info.setVisibility(View.INVISIBLE);
		
		layout.setBackgroundColor(mCon.getResources().getColor(R.color.white));
	
		SwitchButton mSwitchBnt = (SwitchButton) layout.findViewById(R.id.switch_btn);
		
		mSwitchBnt.setVisibility(View.VISIBLE);
		// Starts from the saved "historySwitch" value, which is true when the key is absent.
		mSwitchBnt.initCheckedState(getHistorySwitchState());
		
		mSwitchBnt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) {
				// Each toggle starts a new thread that stores the new state. getHistorySwitchState
				// reads it the next time this row is built.
				new Thread(){
					public void run() {
						mSharedPreferencesUtil.saveBoolean("historySwitch", isChecked);
					};
				}.start();
				
				
			}
		});
		
		
	}
	
	/**
	 * 网络设置
	 */
	private void netLayoutSetting(RelativeLayout layout)
	{
		
		ImageView mImage=(ImageView) layout.findViewById(R.id.setting_image);
		mImage.setImageResource(R.drawable.setting_net_work_icon);
		TextView textView = (TextView) layout.findViewById(R.id.setting_name);
		textView.setText("2G/3G播放和下载");
	
		layout.findViewById(R.id.setting_info).setVisibility(View.INVISIBLE);
		layout.setBackgroundColor(mCon.getResources().getColor(R.color.white));
	
		SwitchButton mSwitchBnt = (SwitchButton) layout.findViewById(R.id.switch_btn);
		// Starts from "is_download_enabled_in_3g", which is false when absent. The switch's
		// visibility is left as the layout defines it.
		mSwitchBnt.initCheckedState(getNetWorkState());
		
		mSwitchBnt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) {
				
				new Thread(){
					public void run() {
						mSharedPreferencesUtil.saveBoolean("is_download_enabled_in_3g", isChecked);
					};
				}.start();
				

				
			}
		});
		
		
	}
	
	/**
	 * 获得是否保存播放历史的状态
	 */
	private boolean getHistorySwitchState()
	{
		// Absent key means enabled, so a fresh install shows this switch on.
		return mSharedPreferencesUtil.getBoolean("historySwitch", true);
		
	}
	
	/**
	 * 获得网络的开关状态
	 */
	private boolean getNetWorkState()
	{
		// Goes through getInstance(mCon) rather than the field, with false as the default.
		return SharedPreferencesUtil.getInstance(mCon).getBoolean("is_download_enabled_in_3g", false);
		
	}
	
	/**
	 * 
	 * 获得当前所有缓存的大小
	 */
	private long getCacheSize()
	{
		// Adds StorageUtils' total download size and caches size. For example, 200 and 45 return
		// 245.
		long downloadSize = 0;

		long cacheSize = 0;
		
		if (downloadSize == 0) {
			downloadSize = StorageUtils.getTotalDownloadSize();
		}
		
		if (cacheSize == 0) {
			cacheSize = StorageUtils.getCachesSize();
		}
	
		return downloadSize + cacheSize;
		
		
	}
	
	private void upgradeToMainApp() {
		
		// Logs the click before any branch runs.
		ToolUtil.onEvent(mActivity.getApplicationContext(), "Upgrade_Ting_Click");
		PackageManager pm = null;
		PackageInfo pi = null;
		try {
			pm = mCon.getPackageManager();
			// getPackageInfo throws when the package is not installed. The empty catch then leaves
			// pi null, which selects the install/download branch.
			pi = pm.getPackageInfo("com.ximalaya.ting.android", 0);
		} catch (Exception e) {
		}

		// Package not found: first try a previously downloaded file, then fall back to
		// downloading.
		if (pi == null || pm == null) {
			boolean hasDownTing = SharedPreferencesUtil.getInstance(mCon).getBoolean("hasDownTingNew");
			if(hasDownTing){
				boolean exists = UpgradeFileUtil.existFile("ting_new");
				// A download was recorded and the file is present, so the system installer is
				// opened on that file.
				if(exists){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String filepath = AppConstants.UPDATE_DIR + "/ting_new.apk";
					i.setDataAndType(Uri.parse("file://" + filepath),"application/vnd.android.package-archive");
					startActivity(i);
					MobclickAgent.onEvent(mCon, "install_ting",AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
					// Finishes and returns so that no new download is started.
					finish();
					return;
				}else{
					// The recorded file is gone, so the flag is cleared. Later clicks then skip
					// this check and go straight to downloading.
					SharedPreferencesUtil.getInstance(mCon).saveBoolean("hasDownTingNew", false);
				}
			}
			String url = ApiUtil.getMainUrl();
			// With no download running, UpdateService is started with the file name and the URL
			// from ApiUtil.
			if (!UpdateService.isDowning) {
				
				UpdateService.isDownloadBg = false;
				Intent updateIntent = new Intent(mActivity, UpdateService.class);
				updateIntent.putExtra("apk_name", "ting_new");
				updateIntent.putExtra("download_url", url);
				mCon.startService(updateIntent);
			} else {
				// UpdateService is busy with another file, so the URL is opened with a view intent
				// instead of starting the service again.
				if(!"ting_new".equals(UpdateService.apk_name)){
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}else{
					// The same file is already downloading; only the flag is cleared and nothing
					// new is started.
					UpdateService.isDownloadBg = false;
				}
			} 
		} else{
			String pName = pi.packageName;
			Intent intent = new Intent();
			// Package is installed: its launch intent is started, this screen finishes and the
			// open event is logged.
			intent = pm.getLaunchIntentForPackage(pName);
			startActivity(intent);
			finish();
			MobclickAgent.onEvent(mCon, "open_ting",
					AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
		}
	}
}
