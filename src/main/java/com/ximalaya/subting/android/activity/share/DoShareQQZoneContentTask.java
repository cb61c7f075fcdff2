/*
 * Shares text, a link and one picture to QQ Zone through the Tencent SDK as an async task.
 * onPreExecute creates the Tencent instance, and doInBackground builds the share bundle and hands
 * it to shareToQzone with a listener. The listener shows a toast on success and reports the share
 * to ScoreManage, or records the error on failure. isError and errorString are written by
 * doInBackground or the listener and read by onPostExecute to show an error toast.
 */
package com.ximalaya.subting.android.activity.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.ximalaya.subting.android.model.share.ShareContentModel;
import com.ximalaya.subting.android.pm.ScoreManage;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MyAsyncTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class DoShareQQZoneContentTask extends MyAsyncTask<Void, Void, String> {
	private ShareContentModel contentModel;
	ProgressDialog pd;
	/**
	 * Set either when no Tencent instance exists in doInBackground or by the listener's onError.
	 */
	boolean isError = false;
	String errorString = null;
	Activity mActivity;
	private Tencent tencent;
	private ScoreManage mScoreManage;
	private String content;
	protected static final String TAG = "DoShareQQZoneContentTask";
	
	public DoShareQQZoneContentTask(Activity activity,
			ShareContentModel contentModel, String content) {
		super();
		this.mActivity = activity;
		this.content = content;
		this.contentModel = contentModel;
		this.mScoreManage = ScoreManage.getInstance(activity.getApplicationContext());
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		if(tencent == null) {
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.mActivity);
		}
	}

	@Override
	public String doInBackground(Void... params) {
		Bundle bundle = new Bundle();
		bundle.putInt("req_type", 1);
		bundle.putString("title", content);
		bundle.putString("targetUrl", contentModel.url);
		ArrayList<String> imageUrls = new ArrayList<String>();
		// A null or empty picUrl both fall back to the fixed default image, so the list always
		// holds exactly one URL.
		if(!TextUtils.isEmpty(contentModel.picUrl)) {
			imageUrls.add(contentModel.picUrl);
		} else {
			// 默认的应用图标
			imageUrls.add("http://s1.cdn.example/css/img/common/track_640.jpg"); 
		}
		bundle.putStringArrayList("imageUrl", imageUrls);
		// Reached only if onPreExecute did not run or the SDK returned null.
		if(tencent == null) {
			isError = true;
			errorString = "tencent 未获取";
		} else {
			tencent.shareToQzone(this.mActivity, bundle, new IUiListener() {
				
				@Override
				public void onCancel() {
					Logger.d(TAG, "qq ZONE 取消分享");
				}
				
				@Override
				public void onComplete(Object response) {
					Logger.e(TAG, "分享QQ空间后：" + "responseObject=" + response);
					// Starts at -10 so that a response that is not a JSONObject, or lacks an int
					// "ret", falls through the empty catch as a failure with no toast and no
					// score.
					int ret = -10;
					try {
						JSONObject jsonObject = (JSONObject) response;
						ret = jsonObject.getInt("ret");
					} catch (Exception e) {
					}
					Logger.e(TAG, "分享QQ空间后：" + "ret=" + ret);
					if(ret == 0) {
						if(mActivity != null) {
							Toast.makeText(mActivity, "分享成功", Toast.LENGTH_SHORT).show();
						}
						if(mScoreManage != null) {
							mScoreManage.onShareFinishMain(2);
						}
					}
				}
				
				@Override
				public void onError(UiError error) {
					isError =true;
					errorString =error.errorMessage;
					if(mActivity != null) {
						Toast.makeText(mActivity, "分享错误:"+errorString, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		// The result is always empty; onPostExecute ignores it and looks only at isError.
		return "";
	}

	@Override
	public void onPostExecute(String result) {
		if(mActivity != null && isError ) {
			Toast.makeText(mActivity, "分享错误:"+errorString, Toast.LENGTH_SHORT).show();
		}
	}
}
