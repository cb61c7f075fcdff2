/*
 * Launch screen that initializes the application and can show a one-time mobile-data consent
 * dialog. After consent it creates a launcher shortcut, starts the push service, loads bundled
 * sub-app data and asks the server for a newer version. UpgradeTask posts its result to uphandler,
 * which shows an optional or a forced upgrade dialog. The forced path downloads on a worker thread
 * and reports progress, completion and failure back through the same handler. Every exit goes
 * through the overridden finish, which opens MainTabActivity unless isF was set by a quit choice.
 */
package com.ximalaya.subting.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.baidu.android.pushservice.PushManager;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.PushMyConstants;
import com.ximalaya.subting.android.model.check_version.CheckVersionResult;
import com.ximalaya.subting.android.model.check_version.MsgCarry;
import com.ximalaya.subting.android.model.submodel.SubAppData;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.FileOption;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;

import java.util.HashMap;

public class WelcomeActivity extends BaseActivity {
	/**
	 * The key string differs from the constant's name; it records that continueToApp has run, and
	 * isFirstStart is set from its negation.
	 */
	public static final String P_IS_STARTED_BEFORE = "P_IS_FIRST_START";
	/**
	 * Saved only when the user ticks the checkbox and agrees, which stops the consent dialog from
	 * coming back.
	 */
	public static final String P_IS_SURE_NO_3G_DIALOG_NOTIFY = "P_IS_SURE_NO_3G_DIALOG_NOTIFY";
	private static final String TAG = WelcomeActivity.class.getSimpleName();
	
	private SharedPreferencesUtil mSharedPreferencesUtil;
	/**
	 * When true, finish closes this screen without opening MainTabActivity; the quit button, the
	 * back key and the forced-update exit set it.
	 */
	private boolean isF = false;
	private boolean isSplash = false;
	/**
	 * Forwarded to MainTabActivity as an extra by finish.
	 */
	private String adStringSet = "";
	private String updateAdStringSet = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_welcome);
		onMainCreate();
	}
	
	/**
	 * 主线逻辑在此方法进行处理
	 */
	private void onMainCreate() {
		((MyApplication) getApplication()).initApp(((MyApplication) getApplication()));
		mSharedPreferencesUtil =SharedPreferencesUtil.getInstance(getApplicationContext());
		boolean isStartedBefore = mSharedPreferencesUtil.getBoolean(P_IS_STARTED_BEFORE);
		boolean is3GNotifyBefore = mSharedPreferencesUtil.getBoolean(P_IS_SURE_NO_3G_DIALOG_NOTIFY);
		
		((MyApplication) getApplication()).isFirstStart = !isStartedBefore;

		//显示3G网络使用提示
		if(AppConstants.IS_TO_ASK_3G_AUTHORITY && !is3GNotifyBefore) {
			LinearLayout linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_layout_3g_notify, null);
			final CheckBox checkBox = (CheckBox)linearLayout.findViewById(R.id.checkBox);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("\u63d0\u793a");
			alert.setView(linearLayout);
			alert.setPositiveButton("\u540c\u610f", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if(checkBox.isChecked()) {
						mSharedPreferencesUtil.saveBoolean(P_IS_SURE_NO_3G_DIALOG_NOTIFY, true);
					}
					// Agreeing continues whether or not the box is ticked; the box only decides
					// whether the dialog returns on the next launch.
					continueToApp();
					dialog.dismiss();
				}
			});
			alert.setNegativeButton("\u9000\u51fa", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					isF = true;
					dialog.dismiss();
					finish();
				}
			});
			alert.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// isF is set before finish so that leaving through back does not open the main
					// screen.
					if (KeyEvent.KEYCODE_BACK == keyCode ) {
						isF = true;
						dialog.dismiss();
						finish();
					}
					return false;
				}
			});
			Dialog dialog = alert.create();
			// Tapping outside does nothing, so only the two buttons or back can close the dialog.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else { // 否则直接进入欢迎画面；
			continueToApp();
		}

	}

	/**
	 * 3G提示确认后进入应用；
	 */
	private void continueToApp() {
		// Marked as started before any network work, so a later failure still counts as a previous
		// start.
		mSharedPreferencesUtil.saveBoolean(P_IS_STARTED_BEFORE, true);
		if(!AppConstants.IS_KUAI_YA){//kuaiya 不创建快捷键
			addShortcut();
		}
		
		PushManager.startWork(getApplicationContext(), 0, PushMyConstants.api_key);

		initData();
		// With IS_KUAI_YA the version check is skipped, and finish with isF false goes straight to
		// MainTabActivity.
		if(!AppConstants.IS_KUAI_YA){
			new UpgradeTask().execute();
		}else{
			isF =false;
			finish();
		}
		
		Logger.e(TAG, "IS_TO_ASK_3G_AUTHORITY,\u540c\u610f");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initData(){
		String appData = FileOption.readRawFileData(this, R.raw.subapp_data);
		// A null file or a parse failure leaves AppDataModelManage's sub-app data unchanged.
		if (appData != null) {
			try {
				SubAppData subAppData = JSON.parseObject(appData,	SubAppData.class);
				AppDataModelManage.getInstance().setSubAppData(subAppData);
			} catch (Exception e) {	}
		}
	}
	
	/**
	 * 更新UI并且跳转
	 */
	private void initUI() {
		// Navigation happens in the overridden finish, so finishing is all this needs to do.
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
		// The main screen starts after super.finish; only isF decides whether it opens.
		if(!isF){
			Intent intent = new Intent();           
			intent.setClass(this ,MainTabActivity.class);
			// setFlags replaces any earlier flags, and SINGLE_TOP is then added on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);//不使用切换动画
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("adStringSet", adStringSet);
			startActivity(intent);   
			overridePendingTransition(0, 0);//取消切换时的动画
		}
	}
	
	/**
	 * 创建桌面快捷方式
	 */
	private void addShortcut() {
		// The saved flag makes the broadcast go out at most once; it is set whether or not the
		// launcher accepts the request.
		boolean isCreatedShortcut = mSharedPreferencesUtil.getBoolean("isCreatedShortcut", false);
		if(!isCreatedShortcut) {
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// 需要快捷方式所需的内容，此处为启动本程序
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcutIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".LoadingActivity"));
			// setClass replaces the component set on the line above, so the shortcut targets
			// WelcomeActivity.
			shortcutIntent.setClass(getApplicationContext(), WelcomeActivity.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			shortcut.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
			// 快捷方式名称
			String title = null;
			try {
				final PackageManager pm = getPackageManager();
				// If the label lookup throws, the shortcut name is left null.
				title = pm.getApplicationLabel(pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)).toString();
			} catch (Exception e) {
			}
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			shortcut.putExtra("duplicate", false);
			// 快捷方式的图标
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext() , R.drawable.ic_launcher);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			sendBroadcast(shortcut);
			mSharedPreferencesUtil.saveBoolean("isCreatedShortcut", true);
		}
	}
	
	/**
	 * 询问版本是否需要更新
	 * 
	 * @param serverVersion 服务器版本
	 * @param downloadUrl 需要下载的路径
	 */
	private void askVersionUpdate(final String serverVersion, final String downloadUrl,String mesasge) {
		// The name joins the apk_name_prefix string with the server version; for example, prefix P
		// and version 3.2 give "P3.2".
		final String apkName = getApkName(serverVersion);
		// 版本更新对话框
		AlertDialog.Builder alert = new AlertDialog.Builder(WelcomeActivity.this);
		alert.setTitle("\u8f6f\u4ef6\u5347\u7ea7")
				.setMessage("" + mesasge)
				.setPositiveButton("\u5347\u7ea7\u65b0\u7248",new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								// 启动下载服务

								Intent updateIntent = new Intent(WelcomeActivity.this, UpdateService.class);
								updateIntent.putExtra("apk_name", apkName);
								updateIntent.putExtra("download_url", downloadUrl);
								startService(updateIntent);
								initUI();
							}
				})
				.setNegativeButton("\u4e0b\u6b21\u518d\u8bf4",new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								initUI();
							}
						});
		// Not cancelable, so the user must pick one of the two buttons.
		alert.setCancelable(false);
		alert.create().show();
	}

	/**
	 * 强制更新
	 * 
	 * @param serverVersion
	 * @param downloadUrl
	 */
	private void forceVersionUpdate(final String serverVersion,
			final String downloadUrl,String messge) {
		final String apkName = getApkName(serverVersion);
		// 版本更新对话框
		AlertDialog.Builder alert = new AlertDialog.Builder(WelcomeActivity.this);
		alert.setTitle("\u8f6f\u4ef6\u5347\u7ea7")
				.setMessage("" + messge)
				.setPositiveButton("\u5347\u7ea7",new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								//在线程中直接下载，并显示进度
								createProgressDialog();
								new Thread(new Runnable() {
									public void run() {
										try {
											UpgradeFileUtil.createFile(apkName);
											// UpgradeFileUtil.updateFile, prepared by createFile,
											// is the download target; handler case 3 later reads
											// it to install.
											UpdateService.downloadFile(uphandler,downloadUrl,UpgradeFileUtil.updateFile.toString());
										} catch (Exception e) {
											e.printStackTrace();
											uphandler.sendEmptyMessage(4);
										}
									}
								},"upgradeThread").start();
								
							}
				})
				.setNegativeButton("\u9000\u51fa",new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								if (dialog != null)
									dialog.dismiss();
								// isF keeps finish from opening the main screen, so refusing a
								// forced update exits.
								isF = true;
								finish();
							}
						});
		alert.setCancelable(false);
		alert.create().show();
	}

	/**
	 * 下载apk后下载相对应的名称
	 * 
	 * @param serverVersion 服务器版本
	 * @return apkName
	 */
	private String getApkName(String serverVersion) {
		return this.getResources().getString(R.string.apk_name_prefix)+ serverVersion;
	}

	public ProgressDialog m_pDialog;

	/**
	 * 创建进度条
	 */
	private void createProgressDialog() {
		if (this != null) {
			m_pDialog = new ProgressDialog(this);
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_pDialog.setTitle("\u8f6f\u4ef6\u5347\u7ea7");
			m_pDialog.setMessage("\u6b63\u5728\u4e3a\u60a8\u4e0b\u8f7d\u6700\u65b0\u7248\u672c...");
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(false);
			m_pDialog.show();
		}
	}
	/**
	 * 更新进度条
	 * 
	 * @param nProgress 进度值
	 */
	private void updateProgressDialog(int nProgress) {
			// Values outside 0..100 are ignored; reaching exactly 100 posts message 3, which
			// dismisses the dialog and opens the installer.
			if(m_pDialog != null && nProgress >= 0 && nProgress <= 100){
				m_pDialog.setProgress(nProgress);
				if(100 == nProgress){
				 uphandler.sendEmptyMessage(3);
				}
			}
	}

	private void jump(){
		finish();
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and worker
	 * threads can post UI work. Cases 0 to 2 need a MsgCarry in msg.obj, while 3 and 4 come from
	 * sendEmptyMessage and do not read it.
	 */
	final Handler uphandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MsgCarry mc = (MsgCarry) msg.obj;
			switch (msg.what) {
			case 0: // 更新,request_mobile_ask_version_update
				askVersionUpdate(mc.getServerVersion(), mc.getDownloadUrl(),mc.message);
				break;
			case 1: //强制更新版本，request_mobile_force_version_update
				forceVersionUpdate(mc.getServerVersion(),mc.getDownloadUrl(),mc.message);
				break;
			case 2: // update progress bar
				updateProgressDialog(mc.getPercent());
				break;
			case 3:
				// Only the forced path creates m_pDialog, so without it nothing is installed here.
				if(m_pDialog != null){
					m_pDialog.dismiss();
					Uri uri = Uri.fromFile(UpgradeFileUtil.updateFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri,"application/vnd.android.package-archive");
					WelcomeActivity.this.startActivity(intent);				
				}
				break;
			case 4://下载失败做的处理
				if(m_pDialog != null){
					m_pDialog.dismiss();				
				}
				new UpgradeTask().execute();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Sends GET "mobile/version" with the app id. A result comes back only when the JSON parses
	 * and ret is 0; a null, failed or nonzero reply makes onPostExecute go straight to the main
	 * screen.
	 */
	public class UpgradeTask extends AsyncTask<Void, Void, CheckVersionResult> {
		protected CheckVersionResult doInBackground(Void... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			String url = ApiUtil.getApiHost() + "mobile/version";
			map.put("appid", AppDataModelManage.getInstance().getId()+"");
			String resultJson = (new HttpUtil(WelcomeActivity.this)).executeGet(url, map);
			if (resultJson != null) {
				try {
					CheckVersionResult result = JSON.parseObject(resultJson,CheckVersionResult.class);
					if (result.ret == 0) {
						return result;
					}
				} catch (Exception e) {
				}
			}
			return null;
		}

		protected void onPostExecute(CheckVersionResult cvr) {
			// An empty version counts as no update; forceUpdate chooses between the forced dialog
			// (1) and the optional dialog (0).
			if (cvr != null && !TextUtils.isEmpty(cvr.version)) {
				Message msg = new Message();
				if (cvr.forceUpdate)
					msg.what = 1;
				else
					msg.what = 0;
				// The percent is 0 here because the dialog cases read only the version, URL and
				// message.
				msg.obj = new MsgCarry(cvr.version, cvr.download, 0,cvr.msg);
				uphandler.sendMessage(msg);
			} else {
				initUI();
			}
		}
		
		private void downloadMainApp(){
			
			// Runs only when NetworkUtils reports network type 1 and the main-app package is not
			// installed. It starts a background "ting_new" download through UpdateService only
			// when no usable earlier download exists and UpdateService is not already downloading.
			if (NetworkUtils.getNetType(getApplicationContext()) == 1) {
				//1.判断是否下载了
				PackageInfo info = null;
				PackageManager pm = null;
				try {
					pm = getPackageManager();
					info = pm.getPackageInfo("com.ximalaya.ting.android", 0);
				} catch (Exception e) {
				}
				if(info == null){
					boolean hasDownTingNew = SharedPreferencesUtil.getInstance(getApplicationContext())
							.getBoolean("hasDownTingNew");
					if(!hasDownTingNew||!UpgradeFileUtil.existFile("ting_new")){
						if(!UpdateService.isDowning){
							String db = ApiUtil.getMainUrl();
							UpdateService.isDownloadBg = true;
							Intent updateIntent = new Intent(WelcomeActivity.this, UpdateService.class);
							updateIntent.putExtra("apk_name", "ting_new");
							updateIntent.putExtra("download_url", db);
							startService(updateIntent);
						}
					}
				}
			}
			
		}
	}
}
