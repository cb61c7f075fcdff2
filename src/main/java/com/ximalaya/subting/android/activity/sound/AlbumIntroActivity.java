/*
 * Shows an album's name as the title and its intro text, both read from the launching intent. When
 * the name is exactly "关于", a long press on the title reveals a line built from the package name,
 * the version string and four application meta-data values.
 */
package com.ximalaya.subting.android.activity.sound;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;

/**
 *
 * 专辑介绍
 *
 */
public class AlbumIntroActivity extends BaseActivity {

	private String albumIntro;
	private String albumName;
	private TextView otherInfo;
	private String otherStr="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_album_intro_layout);
		initCommon();
		// Must run before initUI, which reads albumName and albumIntro; the intent has to carry a
		// "name" extra or the length check there fails on null.
		getParentInfo();
		initUI();
	}
	
	/**
	 * 获取父亲传的参数
	 */
	private void getParentInfo(){
    	Intent intent = getIntent();
    	albumIntro = intent.getStringExtra("intro");
    	albumName = intent.getStringExtra("name");
    }
	
    /**
     * 初始化UI
     */
	private void initUI(){
		// Names over eight characters are cut to eight plus an ellipsis, so a ten-character name
		// keeps its first eight characters and ends in "...".
		if (albumName.length() > 8){
			albumName = albumName.substring(0, 8) + "...";
		}
		topTextView.setText(albumName);
		homeButton.setVisibility(View.VISIBLE);
		TextView intro = (TextView) findViewById(R.id.album_intro);
		intro.setText(albumIntro);
		otherInfo = (TextView) findViewById(R.id.other_info);
		initOtherInfo();
		// The check runs on the possibly shortened name, which still matches because "关于" is only
		// two characters.
		if (albumName.equals("关于")) {
			topTextView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					otherInfo.setVisibility(View.VISIBLE);
					otherInfo.setText(otherStr);
					// Returning false leaves the long click unconsumed.
					return false;
				}
			});
		}
		nextButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * 初始化otherInfo
	 */
	private void initOtherInfo() {
		// 获取到 AppKey 和 CHANNEL
		String msgUmeKey = "";
		String msgUmeChannel = "";
		String msgTalkingdataKey = "";
		String msgTkdChannel = "";
		// If the package lookup fails, all four values stay empty strings and the info line is
		// still built.
		try {
			ApplicationInfo appInfo = getPackageManager()
					.getApplicationInfo(getPackageName(),	PackageManager.GET_META_DATA);
			msgUmeKey = appInfo.metaData.getString("UMENG_APPKEY");
			msgUmeChannel = appInfo.metaData.getString("UMENG_CHANNEL");
			msgTalkingdataKey = appInfo.metaData.getString("TD_APP_ID");
			msgTkdChannel = appInfo.metaData.getString("TD_CHANNEL_ID");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String pkName = getPackageName();
		otherStr = "包名：" + pkName;
		otherStr += " 版本号：" + getString(R.string.version);
		otherStr += " 友盟key：" + msgUmeKey;
		otherStr += " TalkingdataKey：" + msgTalkingdataKey;
		otherStr += " 渠道号：友盟=" + msgUmeChannel;
		otherStr += " 渠道号：Talkingdata=" + msgTkdChannel;
	}
}
