/*
 * Shows a full-screen upgrade prompt whose image and tap behaviour come from an AppAd passed as
 * JSON in the launching intent. onCreate finds the views, records whether the hard-coded main-app
 * package is installed, sets the listeners, and then parses the ad. A tap goes through toShowAd. A
 * default or missing ad, or a download ad whose scheme names the main-app package, goes to
 * upgradeToMainApp. That method launches the installed app, installs an earlier "ting_new"
 * download, or starts UpdateService. Other download ads go to DownloadService, and web ads open
 * WebActivityNew with device parameters appended.
 */
package com.ximalaya.subting.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.web.WebActivityNew;
import com.ximalaya.subting.android.model.ad.AppAd;
import com.ximalaya.subting.android.model.ad.AppAdSet;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.ting.android.library.service.DownloadService;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class UpgradeNewActivity extends BaseActivity {
	public static final String TAG = UpgradeNewActivity.class.getSimpleName();
	/**
	 * Intent extra key whose value is the ad as a JSON string; initData reads it.
	 */
	public static final String I_AD_KEY = "I_AD_KEY";
	private RelativeLayout closeUpgradeButton;
	private ImageView upgradeButton;
	/**
	 * Null until initData parses a non-empty extra; toShowAd replaces a null with a default ad so
	 * that a tap still reaches upgradeToMainApp.
	 */
	private AppAd ad;
	/**
	 * True only when the package lookup in isUpdataToApp returned package info.
	 */
	private boolean isUpdataToApp = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_upgrade);
		// initView must run before initListener and initData, because both dereference the views
		// it looks up.
		initView();
		isUpdataToApp();
		initListener();
		initData();
	}

	private void initData(){
		SharedPreferencesUtil.getInstance(this);
		
		String adJson = getIntent().getStringExtra(I_AD_KEY);
		// When the extra is absent or empty, ad stays null and the image keeps its layout default.
		if(!TextUtils.isEmpty(adJson)){
			try{
				// Malformed JSON is caught and leaves ad null, so the default drawable is shown
				// below.
				ad = JSON.parseObject(adJson, AppAd.class);
			}catch(Exception e){
				ad = null;
			}
			if(ad == null || ad.isMoRen){
				upgradeButton.setImageResource(R.drawable.upgrade_bg);
			}else{
				ImageManager2.from(this).displayImage(upgradeButton,ad.cover, -1, true, true);
			}
		}
	}
	
	private void initView(){
		closeUpgradeButton = (RelativeLayout) findViewById(R.id.close_upgrade_button);
		upgradeButton = (ImageView) findViewById(R.id.upgrade_button);
	}
	
	private void initListener(){
		closeUpgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toShowAd();
			}
		});
	}
	
	/**
	 * Hands the ad link to DownloadService with install notification on; this activity stays open.
	 */
	private  void downloadFile(AppAd appAd){
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("download_url",appAd.link);
		intent.putExtra("isAutoNotifyInstall", true);
		startService(intent);
	}
	
	
	private void toShowAd() {
		if(ad == null){
			ad = new AppAd();
			ad.isMoRen = true;
		}
		if(ad.isMoRen){
			upgradeToMainApp();
			return;
		}
        // With an empty link the user only gets a toast and nothing is opened.
        if(TextUtils.isEmpty(ad.link))
            showToast("\u5e7f\u544a\u94fe\u63a5\u4e3a\u7a7a");
        else{
        	// linkType 2 downloads: a blank scheme or another package's scheme downloads the link,
        	// and the main-app scheme routes to the main-app flow. linkType 1 opens a web page;
        	// any other linkType does nothing.
        	if (ad.linkType == 2) {
        		if(TextUtils.isEmpty(ad.scheme)){
        			downloadFile(ad);
        		}else{
        			if(ad.scheme.equals("com.ximalaya.ting.android")){
        				upgradeToMainApp();
        			}else{
        				downloadFile(ad);
        			}
        		}
        	}else if (ad.linkType == 1) {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String native_device_id = tm.getDeviceId();

                String android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("appid", AppDataModelManage.getInstance().getId()+"");
                // Null identifiers are left out of the map rather than sent as empty values.
                if (native_device_id != null) {
                    map.put("native_device_id", native_device_id);
                }
                if (android_id != null) {
                    map.put("android_id", android_id);
                }
                // This fallback is kept only if encryptGetParams throws NoSuchAlgorithmException.
                String link = "http://www.app.example/";
                try {
                    link = ad.link + encryptGetParams(map);
                } catch (NoSuchAlgorithmException ignored) {
                }
                Intent intent = new Intent(this, WebActivityNew.class);
                intent.putExtra("ExtraUrl", link);
                startActivity(intent);
            }
        }
        
    }
	
	/**
	 * Any exception, including a missing package, leaves info null, so the flag ends up false.
	 */
	private void isUpdataToApp(){
		PackageInfo info = null;
		 PackageManager pm = null;
	        try {
	            pm = getPackageManager();
	            info = pm.getPackageInfo("com.ximalaya.ting.android", 0);
	        } catch (Exception e) {
	        }
	        if(info == null||pm == null){
	        	isUpdataToApp = false;
	        }else{
	        	isUpdataToApp = true;
	        }
	}

	/**
	 * 当点击时，如果主应用存在，那么直接打开；反之则安装或下载
	 */
	private void upgradeToMainApp() {
	        PackageInfo info = null;
	        PackageManager pm = null;
	        try {
	            pm = getPackageManager();
	            info = pm.getPackageInfo("com.ximalaya.ting.android", 0);
	        } catch (Exception e) {
	        }
	        // Installed: open its launcher intent, close this screen and log the open_ting
	        // analytics event.
	        if(info != null&&pm != null){
	        	String pName = info.packageName;
	        	Intent intent = new Intent();
				intent = pm.getLaunchIntentForPackage(pName);
				startActivity(intent);
				finish();
                MobclickAgent.onEvent(this, "open_ting", AppDataModelManage.getInstance().getId()+" :: "+ AppDataModelManage.getInstance().getTitle());
	        }else{//不存在
	        	//1.判断之前是否下载过了
	        	 boolean hasDownTingNew = SharedPreferencesUtil.getInstance(this).getBoolean("hasDownTingNew");
	            if(hasDownTingNew){
	            	boolean  isExit = UpgradeFileUtil.existFile("ting_new");
	            	if(isExit){
	            		 // Installs the earlier download from AppConstants.UPDATE_DIR; the return
	            		 // skips starting a second download.
	            		 Intent i = new Intent(Intent.ACTION_VIEW);  
	            	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	            	        String filepath= AppConstants.UPDATE_DIR+"/ting_new.apk";  
	            	        i.setDataAndType(Uri.parse("file://" + filepath), "application/vnd.android.package-archive");  
	            	        startActivity(i);  
	                        MobclickAgent.onEvent(this, "install_ting", AppDataModelManage.getInstance().getId()+" :: "+ AppDataModelManage.getInstance().getTitle());
	            	        finish();
	            	        return;
	            	}else{
	            		 SharedPreferencesUtil.getInstance(this).saveBoolean("hasDownTingNew", false);
	            	}
	            }
	            String db =  ApiUtil.getMainUrl();
	            // A download starts when UpdateService is idle or is fetching a different apk; if
	            // it is already fetching "ting_new", only isDownloadBg is cleared.
	            if(!UpdateService.isDowning){
	            	downloadMainApp(db);
	            }else{
	            	if(!"ting_new".equals(UpdateService.apk_name)){
	            		downloadMainApp(db);
	            	}else{
	            		UpdateService.isDownloadBg = false;
	            	}
	            }
	        }
	}
	
	/**
	 * 启动服务下载主应用apk，有广告时使用广告链接
	 */
	private void downloadMainApp(String db) {
		showToast("\u5f00\u59cb\u4e0b\u8f7d");
		// A non-empty ad link overrides the main URL; a default ad built by toShowAd has no link,
		// so db is kept.
		if(ad != null && !TextUtils.isEmpty(ad.link)){
			db = ad.link;
		}
		UpdateService.isDownloadBg=false;
			Intent updateIntent = new Intent(UpgradeNewActivity.this, UpdateService.class);
			updateIntent.putExtra("apk_name", "ting_new");
			updateIntent.putExtra("download_url", db);
			startService(updateIntent);
	}
	
	
	/**
	 * Sends a GET to the ad link on a background thread and ignores the response; if building the
	 * parameters throws, the bare link is requested.
	 */
	private void sendSomeThingForAdClick() {
		new AsyncTask<Void, Void, AppAdSet>(){
			@Override
			protected AppAdSet doInBackground(Void... params) {
				String link = ad.link;
				try{
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			        String native_device_id = tm.getDeviceId();
			        String android_id = Settings.Secure.ANDROID_ID;
			            
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("appid", AppDataModelManage.getInstance().getId()+"");
                    map.put("native_device_id", native_device_id);
                    map.put("android_id", android_id);
                    link += encryptGetParams(map);
				}catch(Exception e){
					
				}
				new HttpUtil(UpgradeNewActivity.this).executeGet(link, null);
				return null;
			}
			@Override
			protected void onPostExecute(AppAdSet result) {
			}
		}.execute();
	};
	
	 @Override
		protected void onDestroy() {
			super.onDestroy();
		}
	 
		/**
		 * Adds device, version and deviceId to the caller's map, drops entries with null or blank
		 * values, and joins the rest as "&k=v&k=v&". Key order follows HashMap iteration. No
		 * hashing is applied in this body. Example: {appid=7, android_id=" "} loses android_id and
		 * yields "&appid=7&device=android&version=…&deviceId=…&" in some order.
		 */
		private String encryptGetParams(HashMap<String, String> hashMap) throws NoSuchAlgorithmException  {
			String getParams = "&";
			hashMap.put("device", "android");		
			MyApplication myApplication = (MyApplication) MyApplication.getMyApplicationContext();
			if (myApplication != null) 
			{
				hashMap.put("version", myApplication.getVersion());
				hashMap.put("deviceId", myApplication.getDeviceId_2());
			}
			if (hashMap != null) {
				ArrayList<String> alist = new ArrayList<String>();
				for (Iterator<String> iter = hashMap.keySet().iterator(); iter.hasNext();) {
					String key = iter.next();
					String value = hashMap.get(key);
					// 空值参数不拼接，并从参数表中移除
					if (value == null || value.trim().equals("")) {
						// Removing through the iterator keeps the key-set loop valid while the map
						// is changed.
						iter.remove();
						hashMap.remove(key);
						continue;
					}
					// Only spaces are percent-encoded; other characters are appended unchanged.
					value = value.replaceAll(" ", "%20");
					getParams += key + "=" + value + "&";
					alist.add(value);
				}
				Collections.sort(alist);
			}
			return getParams;
		}
	 
	 
}
