/*
 * Base callback for the loopj async client that turns a response body into a string and checks its
 * JSON "ret" field before passing it on. A ret of 50 clears the saved login result and reopens
 * MainTabActivity to ask for a new login. Any other body, including one that is not JSON, reaches
 * the subclass's onSuccess(String). On failure the subclass gets onNetError, and a 503 also shows
 * a maintenance toast.
 */
package com.ximalaya.subting.android.http;

import android.content.Intent;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import org.apache.http.Header;

/**
 * http回调,带json回调
 * 
 */
public abstract class HttpCallback extends AsyncHttpResponseHandler {
	/**
	 * The value retHandle assumes when "ret" is missing or not a number, so such bodies reach
	 * onSuccess(String).
	 */
	public final static int STATUS_RET_OK=0;
	
	@Override
	@Deprecated
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		// An empty or missing body calls neither onSuccess(String) nor onNetError.
		if (responseBody == null || responseBody.length <= 0) {
			return;
		}

		String rawResult = new String(responseBody);
		// retHandle returns true when it has already acted on the response, and then the subclass
		// is not called.
		if (!retHandle(rawResult)) {
			onSuccess(rawResult);
		}
	}

	public abstract void onSuccess(String content);

	@Override
	@Deprecated
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		Logger.log("statusCode:" + statusCode + " 网络错误:" + error.toString());
		// The toast is extra; onNetError below still runs for a 503.
		if (statusCode == 503) {
			retToast();
		}
		onNetError(statusCode, error.getMessage());
	}

	public abstract void onNetError(int statusCode, String description);

	@Override
	public void onStart() {}

	@Override
	public void onFinish() {}

	@Override
	public void onProgress(int currentBytes, int totalBytes) {
	}

	private void retToast() {
		// The toast is shown only while the main activity exists.
		if (MainTabActivity.mainTabActivity != null) {
			Toast.makeText(MyApplication.getMyApplicationContext(), "服务器在维护中，请稍后重试!", Toast.LENGTH_LONG).show();
		}
	}

	private boolean retHandle(String content) {
		boolean isDone = true;

		if (content != null) {
			int ret = STATUS_RET_OK;
			try {
				// For example, {"ret":"50"} gives 50; a body that does not parse keeps 0.
				ret = Integer.parseInt(JSON.parseObject(content).getString("ret"));
			} catch (Exception e) {
			}

			if (ret == 50) {
				// Even when the activity is gone, a ret of 50 still returns true, so the subclass
				// never sees that response.
				if (MainTabActivity.mainTabActivity != null) {
					SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext()).saveString(
							"loginforesult", null);// 清除loginforesult
					Intent intent = new Intent(MainTabActivity.mainTabActivity, MainTabActivity.class);
					intent.putExtra("shouldRelogin", true);
					MainTabActivity.mainTabActivity.startActivity(intent);
				}
			} else {
				isDone = false;
			}
		}

		return isDone;
	}

}
