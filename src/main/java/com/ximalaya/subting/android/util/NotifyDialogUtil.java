/*
 * Warns the user that disk space is low. If MyApplication records a top activity, a dialog is
 * built on that activity's UI thread, and one of its buttons opens UsedSpaceSizeAct. Otherwise a
 * notification is posted through ToolUtil.makePlayNotification with the application context, or
 * nothing happens if that context is null.
 */
package com.ximalaya.subting.android.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.activity.setting.UsedSpaceSizeAct;

public final class NotifyDialogUtil{

	public static final void showDialogOnSpaceShortage(){
		if(MyApplication.mTopActivity != null){
			// The dialog is built inside runOnUiThread, so this method can be called from any
			// thread.
			MyApplication.mTopActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.mTopActivity);
					builder.setTitle("温馨提示");
					// The negative button is the "clean now" action, while the positive button
					// only dismisses the dialog.
					builder.setMessage("磁盘空间不足，为了不影响正常使用，请及时清理缓存和下载文件").setNegativeButton("立即清理", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(dialog != null){
								// mTopActivity is read again when the button is clicked, not kept
								// from when the dialog was built.
								MyApplication.mTopActivity.startActivity(new Intent(MyApplication.mTopActivity, UsedSpaceSizeAct.class));
								dialog.dismiss();
							}
						}
					}).setPositiveButton("以后再说", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(dialog != null){
								dialog.dismiss();
							}
						}
					});
					builder.create().show();
				}
			});

		}else{
			String notifyTicker = "喜马拉雅";
			String notifyTitle = "温馨提示";
			String notifyContent = "磁盘空间不足，为了不影响正常使用，请及时清理缓存文件";
			if(MyApplication.getMyApplicationContext() != null){
				ToolUtil.makePlayNotification(MyApplication.getMyApplicationContext(), notifyTicker, notifyTitle, notifyContent);
			}
		}

	}
}
