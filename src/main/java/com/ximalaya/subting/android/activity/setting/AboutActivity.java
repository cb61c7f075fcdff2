/*
 * Shows the installed version name, a list of about entries that open HelpActivity, and an upgrade
 * flow driven by messages to one Handler. UpgradeTask fetches mobile/version in the background,
 * parses the JSON and posts a result code to uphandler. The handler either toasts that the app is
 * current or asks whether to upgrade; accepting starts UpdateService with an apk name and download
 * URL. Progress messages move m_pDialog's bar, and reaching 100 posts a success message that opens
 * the downloaded file for install.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.model.check_version.CheckVersionResult;
import com.ximalaya.subting.android.model.check_version.MsgCarry;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 关于我们界面
 * 
 */
public class AboutActivity extends BaseActivity {
	private Context mCt;
	private ListView aboutCornerListView;

	/**
	 * 用于显示版本号的TextView
	 */
	private TextView txt_version;
	public ProgressDialog m_pDialog;
	private static final int DOWNLOAD_ING = 2;
	private static final int DOWNLOAD_SUCCESSFULLY = 3;
	private static final int DOWNLOAD_FAILED = 4;

	final Handler uphandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.obj is cast before the switch, so messages with no MsgCarry still pass here;
			// only cases 2, 1 and 0 read fields from it.
			MsgCarry mc = (MsgCarry) msg.obj;
			switch (msg.what) {
			case 163:
				Toast.makeText(getApplicationContext(), "当前已是最新版本", Toast.LENGTH_LONG).show();
				break;

			case DOWNLOAD_ING:
				// A DOWNLOAD_ING message must carry a MsgCarry; its percent is range-checked only
				// in updateProgressDialog.
				updateProgressDialog(mc.getPercent());
				break;
			case DOWNLOAD_SUCCESSFULLY:
				// 下载成功
				if (m_pDialog != null) {
					m_pDialog.dismiss();
					// The install intent is only fired when a progress dialog exists, using the
					// package-archive MIME type on UpgradeFileUtil.updateFile.
					Uri uri = Uri.fromFile(UpgradeFileUtil.updateFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					startActivity(intent);
				}
				break;
			case DOWNLOAD_FAILED:
				// 下载失败
				if (m_pDialog != null) {
					m_pDialog.dismiss();
				}
				break;
			case 1:
			case 0:
				// Codes 1 and 0 differ only in forceUpdate upstream; both open the same optional
				// upgrade dialog.
				askVersionUpdate(mc.getServerVersion(), mc.getDownloadUrl());
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		mCt = getApplicationContext();
		initUI();
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		txt_version = (TextView) findViewById(R.id.txt_version);

		try {
			// Flags 0 asks for no extra package data; if the lookup fails the version view keeps
			// its layout text.
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// 当前应用的版本名称
			txt_version.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		retButton = (ImageView) findViewById(R.id.back_img);
		topTextView = (TextView) findViewById(R.id.top_tv);
		nextButton = (ImageView) findViewById(R.id.next_img);

		nextButton.setVisibility(View.INVISIBLE);

		retButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		topTextView.setText(getString(R.string.setting_about));

		aboutCornerListView = (ListView) findViewById(R.id.about_list);
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		String[] str = getResources().getStringArray(R.array.about_list);
		// One map per entry of the about_list string array, each under the key "aboutName" that
		// the adapter binds to R.id.about_name.
		for (int i = 0; i < str.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("aboutName", str[i]);
			data.add(map);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.about_list, new String[] { "aboutName" },
				new int[] { R.id.about_name });

		aboutCornerListView.setAdapter(adapter);

		aboutCornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Positions 0 and 1 open HelpActivity with flag 1 or 2; position 2 and any other
				// do nothing.
				switch (position) {
				case 0:
					intent.setClass(AboutActivity.this, HelpActivity.class);
					intent.putExtra("flag", 1);
					startActivity(intent);
					break;
				case 1:
					intent.setClass(AboutActivity.this, HelpActivity.class);
					intent.putExtra("flag", 2);
					startActivity(intent);
					break;
				case 2:
					break;
				}
			}
		});
	}

	private void askVersionUpdate(String newVersion, String downloadUrl) {
		// The apk name is the apk_name_prefix string resource followed directly by the version,
		// e.g. version "2.1" appends "2.1" to the prefix.
		String apkName = getApkName(newVersion);
		AlertDialog.Builder alert = new AlertDialog.Builder(AboutActivity.this);
		alert.setTitle("软件升级").setMessage(newVersion + "版已经发布,快去体验新功能吧.")
				.setPositiveButton("升级新版", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog only hands name and URL to UpdateService; the download itself
						// happens there.
						Intent updateIntent = new Intent(AboutActivity.this, UpdateService.class);
						updateIntent.putExtra("apk_name", apkName);
						updateIntent.putExtra("download_url", downloadUrl);
						startService(updateIntent);
					}
				}).setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alert.create().show();
	}

	public class UpgradeTask extends AsyncTask<Void, Void, CheckVersionResult> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected CheckVersionResult doInBackground(Void... params) {
			// GET with an empty parameter map; a null response, a parse error or a non-zero ret
			// all end as null.
			String url = ApiUtil.getApiHost() + "mobile/version";
			HashMap<String, String> map = new HashMap<String, String>();
			String resultJson = new HttpUtil(mCt).executeGet(url, map);
			if (resultJson != null) {
				CheckVersionResult result;
				try {
					result = JSON.parseObject(resultJson, CheckVersionResult.class);
					if (result.ret == 0) {
						return result;
					}
				} catch (Exception e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(CheckVersionResult cvr) {
			// Returns without posting when the activity is finishing, so no toast or dialog is
			// raised on a closing screen.
			if (AboutActivity.this == null || AboutActivity.this.isFinishing())
				return;
			Message msg = new Message();
			// Any non-empty version counts as an available update; the MsgCarry starts with
			// percent 0.
			if (cvr != null && cvr.version != null && !"".equalsIgnoreCase(cvr.version)) {
				if (cvr.forceUpdate) {
					msg.what = 1;
				} else {
					msg.what = 0;
				}
				msg.obj = new MsgCarry(cvr.version, cvr.download, 0);
			} else {
				// A null result or empty version both map to 163, so a failed request also shows
				// the "already latest" toast.
				msg.what = 163;
			}
			uphandler.sendMessage(msg);
		}
	}

	private String getApkName(String version) {
		return getResources().getString(R.string.apk_name_prefix) + version;
	}

	private void updateProgressDialog(int percent) {
		// Percents outside 0..100 are ignored; e.g. 50 only moves the bar, while 100 moves it and
		// queues DOWNLOAD_SUCCESSFULLY on the same handler.
		if (m_pDialog != null && percent >= 0 && percent <= 100) {
			m_pDialog.setProgress(percent);
			if (100 == percent) {
				uphandler.sendEmptyMessage(DOWNLOAD_SUCCESSFULLY);
			}
		}
	}
}
