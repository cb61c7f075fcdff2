/*
 * Takes a platform key and a JSON-encoded ShareContentModel from the starting Intent, shows the
 * model's text in an edit box with the cursor at the end, and on send hands the edited text to the
 * matching channel. The QQ Zone key goes to DoShareQQZoneContentTask, and every other key goes out
 * as a plain-text ACTION_SEND through a system chooser. The screen closes once the share is handed
 * off, and closes at once if the content cannot be parsed.
 */
package com.ximalaya.shenqi.android.activity.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.activity.share.BaseShareDialog;
import com.ximalaya.subting.android.activity.share.DoShareQQZoneContentTask;
import com.ximalaya.subting.android.model.share.ShareContentModel;

/**
 * 分享编辑界面, 由BaseShareDialog打开: 显示服务器返回的分享内容(可编辑), 发送到选择的平台
 * (thirdpartyNames: qzone 经QQ空间分享; tSina, tQQ, renren 项目中没有它们的SDK, 交给系统的分享)
 */
public class PlayShareActivity extends BaseActivity {
	private ShareContentModel mContentModel;
	private String mThirdpartyName;
	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coresvc_play_share);
		initCommon();
		Intent intent = getIntent();
		mThirdpartyName = intent.getStringExtra("thirdpartyNames");
		try {
			// A parse exception is caught and treated like a null result, so both end in the toast
			// below.
			mContentModel = JSON.parseObject(intent.getStringExtra("content"), ShareContentModel.class);
		} catch (Exception e) {
			mContentModel = null;
		}
		// Without a model there is nothing to show or send, so the screen closes before any view
		// is set up.
		if (mContentModel == null) {
			Toast.makeText(this, "获取分享内容失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// An unknown key gives an empty platform name, so the title is just the prefix.
		setTitleText("分享到" + getPlatformName(mThirdpartyName));
		mEditText = (EditText) findViewById(R.id.coresvc_share_edit);
		if (mContentModel.content != null) {
			mEditText.setText(mContentModel.content);
			mEditText.setSelection(mEditText.getText().length());
		}
		findViewById(R.id.coresvc_share_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
	}

	private static String getPlatformName(String thirdpartyName) {
		if (BaseShareDialog.SHARE_STRING_QZONE.equals(thirdpartyName)) {
			return "QQ空间";
		} else if (BaseShareDialog.SHARE_STRING_T_SINA.equals(thirdpartyName)) {
			return "新浪微博";
		} else if (BaseShareDialog.SHARE_STRING_T_QQ.equals(thirdpartyName)) {
			return "腾讯微博";
		} else if (BaseShareDialog.SHARE_STRING_RENREN.equals(thirdpartyName)) {
			return "人人网";
		}
		return "";
	}

	private void share() {
		// Whitespace-only input trims to empty and is rejected without closing the screen.
		String text = mEditText.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, "分享内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (BaseShareDialog.SHARE_STRING_QZONE.equals(mThirdpartyName)) {
			new DoShareQQZoneContentTask(this, mContentModel, text).myexec();
		} else {
			// Adds the link only if the user did not keep it in the text, e.g. text "hi" with url
			// U becomes "hi U".
			if (!TextUtils.isEmpty(mContentModel.url) && !text.contains(mContentModel.url)) {
				text = text + " " + mContentModel.url;
			}
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, mContentModel.title);
			send.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(send, "分享到" + getPlatformName(mThirdpartyName)));
		}
		// Both branches close the screen after handing off.
		finish();
	}
}
