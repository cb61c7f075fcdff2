/*
 * Shows toasts from any thread by posting both the creation and the display to the main looper.
 * The looper runs posts in FIFO order, so the show task normally finds the toast created just
 * before it. It then clears mToast.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class CustomToast {
	
	private static Toast mToast;
	public static final int SHOW_TIME_NORMAL = 1000;
	public static final int SHOW_TIME_LONG = 2000;
	public static final int SHOW_TIME_SHORT = 200;
	
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	private static Runnable cancelTask = new Runnable() {

		@Override
		public void run() {
			if (mToast != null) {
				mToast.cancel();
			}
		}
	};

	private static Runnable sShowTask = new Runnable() {

		@Override
		public void run() {
			if (mToast != null) {
				mToast.show();
				mToast = null;
			}
		}
	};
	
	
	public static void showToast(Context mContext, String content, int duration){
		if (mContext != null) {
			// The posted runnable holds the application context, so an activity passed in is not
			// retained until the post runs.
			final Context context = mContext.getApplicationContext();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mToast = Toast.makeText(context, content, duration);
				}
			});
			mHandler.post(sShowTask);
		}
	}
	
	
	public static void showToast(Context mContext, int id, int duration) {
		showToast(mContext, mContext.getResources().getString(id), duration);
	}
}
