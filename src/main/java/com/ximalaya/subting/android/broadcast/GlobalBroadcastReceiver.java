/*
 * Reacts to connectivity broadcasts by steering downloads. On network type 1, it resumes downloads
 * on a background thread through DownloadHandler.getInstance with code 161. On type 0, it posts a
 * notification and asks through a dialog on the top activity whether to resume. When no usable
 * network exists, it pauses every download of the existing handler. Other network types and other
 * actions are ignored.
 */
package com.ximalaya.subting.android.broadcast;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.ToolUtil;

/**
 * A BroadcastReceiver to handle the network changes from 3g to wifi or no
 * connection, and do some continue-download logic.
 */
public class GlobalBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {

		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

			// A null NetworkInfo means there is no active network and falls through to the pause
			// branch.
			if (netInfo != null && netInfo.isAvailable()) {
				// getNetType is queried separately for each branch. A value other than 1 or 0
				// leaves downloads untouched.
				if (NetworkUtils.getNetType(context) == 1) {
					//如果是WIFI，恢复下载
					new Thread() {
						public void run() {
							DownloadHandler.getInstance(context, 161);
						}
					}.start();
				} else if (NetworkUtils.getNetType(context) == 0) {
					//如果是2G/3G,问用户是否恢复下载
					verifyForContinueDownload(context.getApplicationContext());
				}
			} else {
				new Thread() {
					public void run() {
						// getCurrentInstance may return null, which means there is nothing to
						// pause.
						DownloadHandler dh = DownloadHandler.getCurrentInstance();
						if (dh != null) {
							dh.pauseAllDownload();
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Does nothing unless the context is non-null, a top activity is recorded, a handler exists
	 * and at least one download is incomplete.
	 */
	private void verifyForContinueDownload(final Context appContext) {
		if (appContext != null) {
			DownloadHandler dh = DownloadHandler.getInstance(appContext);
			if (MyApplication.mTopActivity != null && dh != null) {
				if (dh.getIncompleteTaskCount() > 0) {
					// The dialog is built on the top activity's UI thread because it attaches to
					// that activity.
					MyApplication.mTopActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							String notifyTicker = "提示";
							String notifyTitle = "温馨提示";
							String notifyContent = "检测到3G/2G网络，需要继续未完成的下载吗?";

							final MyApplication tingApp = (MyApplication) MyApplication.getMyApplicationContext();

							if (tingApp != null) {
								// The notification is posted regardless of how the user answers
								// the dialog, using the same text.
								ToolUtil.makeDownloadNotification(tingApp, notifyTicker, notifyTitle, notifyContent, 5);

								AlertDialog.Builder alert = new AlertDialog.Builder(MyApplication.mTopActivity);

								alert.setTitle("温馨提示").setMessage("检测到3G/2G网络，需要继续未完成的下载吗?")
										.setPositiveButton("好的", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {

												dialog.dismiss();
												/* Fire a resume-all-download task */
												new Thread() {
													public void run() {
														DownloadHandler.getInstance(appContext, 161);
													}
												}.start();
											}
										}).setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Declining only closes the dialog; incomplete
												// downloads stay as they are.
												dialog.dismiss();
											}
										});
								AlertDialog alertDialog = alert.create();
								alertDialog.show();
							}
						}
					});
				}
			}
		}
	}
}
