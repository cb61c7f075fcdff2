/*
 * Turns user requests to download a single track, a whole album or to resume paused tasks into
 * entries handed to DownloadHandler, after checking storage, connectivity and the saved
 * "is_download_enabled_in_3g" preference. On network type 1 the work starts at once; any other
 * connected type first shows one or two confirmation dialogs, and every dialog answer feeds the
 * same private helpers. Track downloads run as a chain of background tasks: downloadTemp starts
 * QueryDownloadInfo, which fetches download details from the server, fills in the DownloadTask and
 * then runs GoDownLoad to insert it. Album downloads fetch the track list in one background task
 * and insert it in bulk. Static helpers share SharedPreferences keys for the storage location
 * prompt and report missing local files to the user.
 */
package com.ximalaya.subting.android.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.DownloadConstants;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.BaseModel;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.SearchSoundOrderResponse;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.MyAsyncTask;
import com.ximalaya.subting.android.util.MyFileUtils;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Shared helper obtained through a reference-counted getInstance/release pair; the public download
 * entry points are synchronized on the instance, but the dialogs and background tasks they start
 * finish after the lock is released.
 */
public class DownLoadTools {
	/**
	 * Number of getInstance calls not yet matched by release; the cached instance is dropped only
	 * when this falls back to zero.
	 */
	private static volatile int count = 0;

	private static DownLoadTools dlt;

	/**
	 * Every call increments count, including calls that reuse the cached instance, so each caller
	 * must call release exactly once. Example: two callers take the instance (count 2), one
	 * releases (count 1, instance kept), the second releases (count 0, dlt set to null), and the
	 * next getInstance builds a fresh object.
	 */
	public static DownLoadTools getInstance(){
		count++;
		if(dlt == null){
			dlt = new DownLoadTools();
		}
		return dlt;
	}

	/**
	 * Pre-decrement means the instance is cleared on the call that brings count to zero, not one
	 * call later.
	 */
	public void release(){
		if(--count == 0){
			dlt = null;
		}
	}

	/**
	 * The return value reflects only the checks made before any dialog opens: once the duplicate
	 * test passes, ENUM_SUCCESS is returned even when the user has not yet answered a prompt. What
	 * actually happens to the task is decided later in downloadTemp. The applicationContext is
	 * passed on to QueryDownloadInfo, which casts it to MyApplication, so callers must pass the
	 * application object.
	 */
	public synchronized DownloadConstants.InsertResult goDownload(final DownloadTask downloadTask,final Context applicationContext){
		// Storage is checked before anything else, so with neither card available the user gets no
		// network or duplicate message.
		if(!StorageUtils.isInternalSDcardAvaliable() && !StorageUtils.isExternalSDcardAvaliable()){
			CustomToast.showToast(applicationContext, DownloadConstants.InsertResult.ENUM_NO_SDCARD.getName(),200);
			return DownloadConstants.InsertResult.ENUM_NO_SDCARD;
		}

		// The boolean result is ignored; the call is made for its side effect of marking the
		// location question as asked when an external card is present. This also makes
		// showDownloadLocationSelectDialog return false from then on, because both read the same
		// preference key.
		DownLoadTools.callDownloadLocationSelectDialog();

		DownloadTableHandler dth = new DownloadTableHandler(applicationContext);

		// Type -1 is treated as no connection and type 1 as the case that needs no confirmation;
		// every other value takes the mobile-data prompt path below.
		int networkType = NetworkUtils.getNetType(applicationContext);
		try {
			if(-1 == networkType){
				CustomToast.showToast(applicationContext, R.string.download_none_network,200);
				return DownloadConstants.InsertResult.ENUM_NONE_NETWORK;
			}

			// A trackId already present in the download table is rejected before any prompt, so
			// the same track cannot be queued twice from here.
			if(dth.contains(downloadTask.trackId)){
				CustomToast.showToast(applicationContext, R.string.download_duplicate,200);
				return DownloadConstants.InsertResult.ENUM_DUMP_TASK;
			}
			// Read once per call; when the user switches the setting in the dialog below, the new
			// value is written in the background and this local copy is not updated.
			boolean enableDownloadIn3G = SharedPreferencesUtil.getInstance(applicationContext).getBoolean("is_download_enabled_in_3g", false);
			// On type 1 the success toast appears before the download details are even requested;
			// a later failure is reported only through GoDownLoad's toast.
			if(1 == networkType){
				CustomToast.showToast(applicationContext, R.string.download_successful,200);
				downloadTemp(downloadTask,true,applicationContext);
			}
			else if(!enableDownloadIn3G){
				// The "WIFI only" setting is active: the negative answer still queues the task but
				// with isDownloadStart false, and the positive answer saves the setting and then
				// asks for a second confirmation about data use.
				new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示")
				.setMessage("亲，你的网络设置是\"仅WIFI下载\"，如要进行相关操作，需要将网络设置改为\"WIFI+3G/2G下载\"")
				.setNegativeButton("暂不切换", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(dialog!=null){
							dialog.dismiss();
							dialog.cancel();
							// Declining still calls downloadTemp, so the task is recorded and can
							// be resumed later; only the immediate start is skipped.
							downloadTemp(downloadTask,false,applicationContext);
						}
					}
				})
				.setPositiveButton("立即切换", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The preference write runs off the UI thread; onPostExecute shows the
						// data-use warning whatever the result, including when no application
						// context was available and nothing was saved.
						MyAsyncTask<Void, Void, Boolean> myAsyncTask = 
								new MyAsyncTask<Void, Void, Boolean>(){
									@Override
									protected Boolean doInBackground(Void... params) {
										boolean result = false;
										if(MyApplication.getMyApplicationContext()!=null){
											SharedPreferencesUtil
											.getInstance(MyApplication.getMyApplicationContext()).saveBoolean("is_download_enabled_in_3g", true);
											result = true;
										}
										return result;
									}
									@Override
									protected void onPostExecute(Boolean result) {
										super.onPostExecute(result);
										new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示")
										.setMessage("亲，你将使用3G/2G网络下载任务，如此会消耗流量哦")
										.setNegativeButton("暂时停止", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if(dialog!=null){
													dialog.dismiss();
													dialog.cancel();
													downloadTemp(downloadTask,false,applicationContext);
												}
											}
										})
										.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Only this path, reached after two confirmations,
												// starts the download immediately on mobile data.
												downloadTemp(downloadTask,true,applicationContext);
											}
										}).create().show();
									}
								};
								myAsyncTask.myexec();

					}
				}).create().show();
			}
			else{
				// Mobile data is already allowed, so a single data-use warning is shown; either
				// answer queues the task, differing only in isDownloadStart.
				new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示")
				.setMessage("亲，你将使用3G/2G网络下载任务，如此会消耗流量哦")
				.setNegativeButton("暂时停止", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(dialog!=null){
							dialog.dismiss();
							dialog.cancel();
							downloadTemp(downloadTask,false,applicationContext);
						}
					}
				})
				.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadTemp(downloadTask,true,applicationContext);
					}
				}).create().show();
			}
		} catch (Throwable e) {
			throw e;
		}
		// Reached right after a dialog is shown, before the user has chosen, as well as after the
		// type-1 path.
		return DownloadConstants.InsertResult.ENUM_SUCCESS;
	}


	/**
	 * Album counterpart of goDownload with no return value. Unlike goDownload it checks the
	 * network before storage, uses the top activity for its toasts, and has no duplicate check
	 * here; insertAll receives the whole list.
	 */
	public synchronized void goDownloadAlbum(final AlbumModel album){
		if(null == album || !MyApplication.isTopActivityAvaliable() || MyApplication.getMyApplicationContext() == null){
			return;
		}

		// The same type meanings apply: -1 means no connection, 1 proceeds without a prompt.
		int networkType = NetworkUtils.getNetType(MyApplication.getMyApplicationContext());
		if(-1 == networkType){
			ToolUtil.showToast(MyApplication.mTopActivity.getResources().getString(R.string.download_none_network));
			return ;
		}
		if(!StorageUtils.isInternalSDcardAvaliable() && !StorageUtils.isExternalSDcardAvaliable()){
			ToolUtil.showToast(DownloadConstants.InsertResult.ENUM_NO_SDCARD.getName());
			return;
		}
		// Read once per call; switching the setting through the dialog below does not change this
		// local copy.
		boolean enableDownloadIn3G = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext()).getBoolean("is_download_enabled_in_3g", false);
		if(1 == networkType){
			ToolUtil.showToast(MyApplication.mTopActivity.getResources().getString(R.string.download_successful));
			downloadAlbum(album,true);
		}
		else if(!enableDownloadIn3G){
			// "WIFI only" is active: declining queues the album without starting, and switching
			// saves the preference off the UI thread before a second data-use confirmation.
			new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示")
			.setMessage("亲，你的网络设置是\"仅WIFI下载\"，如要进行相关操作，需要将网络设置改为\"WIFI+3G/2G下载\"")
			.setNegativeButton("暂不切换", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(dialog!=null){
						dialog.dismiss();
						dialog.cancel();
						downloadAlbum(album,false);
					}
				}
			})
			.setPositiveButton("立即切换", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// onPostExecute shows the second dialog whatever the save result; only its
					// positive button starts the album download.
					MyAsyncTask<Void, Void, Boolean> myAsyncTask = 
							new MyAsyncTask<Void, Void, Boolean>(){
								@Override
								protected Boolean doInBackground(Void... params) {
									boolean result = false;
									if(MyApplication.getMyApplicationContext()!=null){
										SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext())
										.saveBoolean("is_download_enabled_in_3g", true);
										result = true;
									}
									return result;
								}
								@Override
								protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
									new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示")
									.setMessage("亲，您将使用3G/2G网络下载任务, 如此会消耗流量哦")
									.setNegativeButton("暂时停止", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if(dialog!=null){
												dialog.dismiss();
												dialog.cancel();
												downloadAlbum(album,false);
											}
										}
									})
									.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {														
											downloadAlbum(album,true);
										}
									}).create().show();
								}
							};
							myAsyncTask.myexec();
				}
			}).create().show();
		}
		else{
			// Mobile data is already allowed; both answers queue the album and differ only in
			// isDownloadStart.
			new AlertDialog.Builder(MyApplication.getAvaliableActivity()).setTitle("温馨提示")
			.setMessage("亲，你将使用3G/2G网络下载任务，如此会消耗流量哦")
			.setNegativeButton("暂时停止", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(dialog!=null){
						dialog.dismiss();
						dialog.cancel();
						downloadAlbum(album,false);
					}
				}
			})
			.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadAlbum(album,true);
				}
			}).create().show();
		}
		return;
	}

	/**
	 * Resumes a single task. There is no 3G preference check here: every type other than -1 and 1
	 * gets the data-use warning, and declining resumes nothing.
	 */
	public synchronized void resume(DownloadTask downloadTask){
		if(MyApplication.getAvaliableActivity()==null){
			return;
		}
		final Activity validAct = MyApplication.getAvaliableActivity();
		// The activity doubles as the context for the network check and for
		// DownloadHandler.getInstance, so the method returns early when no activity is available.
		int networkType = NetworkUtils.getNetType(validAct);
		if(-1 == networkType){
			ToolUtil.showToast(MyApplication.mTopActivity.getResources().getString(R.string.download_none_network));
			return ;
		}
		if(1 == networkType){
			DownloadHandler dh = DownloadHandler.getInstance(validAct);
			if(dh != null){
				dh.resume(downloadTask);
			}
		}
		else{
			// Unlike goDownload, the negative button here only closes the dialog; the task stays
			// as it was.
			new AlertDialog.Builder(validAct).setTitle("温馨提示")
			.setMessage("亲，你将使用3G/2G网络下载任务，如此会消耗流量哦")
			.setNegativeButton("暂时停止", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(dialog!=null){
						dialog.dismiss();
						dialog.cancel();
					}
				}
			})
			.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Resuming is done inside the click handler, after the user has agreed to use
					// mobile data.
					DownloadHandler dh = DownloadHandler.getInstance(validAct);
					if(dh != null){
						dh.resume(downloadTask);
					}
					
				}
			}).create().show();
		}
	}

	/**
	 * Always asks for confirmation first; the network type read here is captured by the click
	 * handler, so a change in connectivity while the dialog is open is not seen.
	 */
	public synchronized void resumeAll(){
		if(MyApplication.getAvaliableActivity()==null){
			return;
		}
		final Activity validAct = MyApplication.getAvaliableActivity();
		int networkType = NetworkUtils.getNetType(validAct);
		if(-1 == networkType){		
			ToolUtil.showToast(MyApplication.mTopActivity.getResources().getString(R.string.download_none_network));
			return ;
		}
		// The confirmation comes before the mobile-data warning, so on a non-type-1 network the
		// user answers two dialogs before anything resumes.
		new AlertDialog.Builder(validAct).setTitle(validAct.getString(R.string.select_need))
		.setMessage("确定要继续所有下载任务吗?")
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog!=null){
					dialog.dismiss();
					dialog.cancel();
				}
			}
		})
		.setPositiveButton("全部继续", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(1 == networkType){
					// resumeAllIncomplete runs in doInBackground while a blocking progress dialog
					// covers the screen, and the dialog is cancelled in onPostExecute.
					MyAsyncTask<Void, Void, Boolean> myAsyncTask = 
							new MyAsyncTask<Void, Void, Boolean>(){
						ProgressDialog pd = null;
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							pd = new ProgressDialog(validAct);
							pd.show();
							// Returning true consumes every key, including Back, and touches
							// outside are disabled below, so the dialog stays up until
							// onPostExecute cancels it.
							pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									return true;
								}
							});
							pd.setCanceledOnTouchOutside(false);
							pd.setMessage("正在启动所有未完成任务，请等待...");
						}
						@Override
						protected Boolean doInBackground(Void... params) {
							DownloadHandler dh = DownloadHandler.getInstance(validAct);
							dh.resumeAllIncomplete();
							return true;
						}
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							if(null!=pd){
								pd.cancel();
								pd = null;
							}
						}

					};
					myAsyncTask.myexec();
				}
				else{
					// Same background resume as the type-1 branch above, reached only after the
					// user accepts the mobile-data warning; declining resumes nothing.
					new AlertDialog.Builder(validAct).setTitle("温馨提示")
					.setMessage("亲，你将使用3G/2G网络下载任务，如此会消耗流量哦")
					.setNegativeButton("暂时停止", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(dialog!=null){
								dialog.dismiss();
								dialog.cancel();
							}
						}
					})
					.setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Duplicates the type-1 task, including the key-swallowing progress
							// dialog, so both paths behave the same once the user agrees.
							MyAsyncTask<Void, Void, Boolean> myAsyncTask = 
									new MyAsyncTask<Void, Void, Boolean>(){
								ProgressDialog pd = null;
								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									pd = new ProgressDialog(validAct);
									pd.show();
									pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

										@Override
										public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
											return true;
										}
									});
									pd.setCanceledOnTouchOutside(false);
									pd.setMessage("正在启动所有未完成任务，请等待...");
								}
								@Override
								protected Boolean doInBackground(Void... params) {
									DownloadHandler dh = DownloadHandler.getInstance(validAct);
									dh.resumeAllIncomplete();
									return true;
								}
								@Override
								protected void onPostExecute(Boolean result) {
									super.onPostExecute(result);
									if(null!=pd){
										pd.cancel();
										pd = null;
									}
								}

							};
							myAsyncTask.myexec();

						}
					}).create().show();
				}
			}
		}).create().show();
	}

	/**
	 * Blocking GET, so it must run off the UI thread; QueryDownloadInfo calls it from
	 * doInBackground. It returns null when the response cannot be parsed into SoundHeaderInfo, and
	 * the caller treats that as failure.
	 */
	public SoundHeaderInfo queryDownloadInfo(long uid,long trackID,Context context){
		SoundHeaderInfo dhi = null;
		String response = null;
		HashMap<String, String> dataMap = new HashMap<String, String>();

		// Path layout: host, app id, uid, "track", trackID, "download". Example: uid 5 and trackID
		// 9 give host + id + "/5/track/9/download". No query parameters are sent, so dataMap stays
		// empty.
		StringBuilder requestUrl = new StringBuilder(ApiUtil.getSubAppHost()).append(AppDataModelManage.getInstance().getId()).append("/").append(uid)
				.append("/track").append("/").append(trackID).append("/download");
		HttpUtil mHttpUtil = new HttpUtil(context);
		response = mHttpUtil.executeGet(requestUrl.toString(), dataMap);
		try {
			// Parse errors are caught and logged only, leaving dhi null.
			dhi = JSON.parseObject(response, SoundHeaderInfo.class);
		} catch (Exception e) {
			Logger.e("解析json异常", "解析json异常：" + e.getMessage() + Logger.getLineInfo());
		}
		return dhi;
	}


	/**
	 * Common end point of every goDownload branch; isDownloadStart decides whether the task starts
	 * right away or is only queued once it reaches DownloadHandler.insert.
	 */
	private void downloadTemp(DownloadTask downloadTask,boolean isDownloadStart,Context applicationContext){
		if(null == downloadTask || null == applicationContext){
			return ;
		}
		long uid = downloadTask.uid;
		long albumId = downloadTask.albumId;
		long trackId = downloadTask.trackId;
		// uid and trackId are both needed to build the query URL, so a zero in either stops here
		// with a toast. albumId may be zero, because the server's album id later replaces it.
		if(0L == uid || 0L == trackId){
			Toast.makeText(applicationContext, "无法获取下载地址，请稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}		

		// Results come back on QueryDownloadInfo's callbacks. The parameter order here (context,
		// albumId, uid, trackId, task) must match the casts in its doInBackground.
		QueryDownloadInfo queryDownload = new QueryDownloadInfo(isDownloadStart);
		queryDownload.myexec(applicationContext, albumId, uid, trackId, downloadTask);

		return ;
	}

	/**
	 * Fetches the album's download list from the server in one background task and inserts every
	 * track through insertAll, then posts the start record.
	 */
	private void downloadAlbum(final AlbumModel album,final boolean isDownloadStart){
		if(!MyApplication.isTopActivityAvaliable()){
			return;
		}

		// The dialog is always created but shown only when isDownloadStart is true; onPostExecute
		// checks isShowing, so the hidden dialog is never touched.
		final ProgressDialog mProgressDialog = ToolUtil.createProgressDialog(MyApplication.getAvaliableActivity(), ProgressDialog.STYLE_SPINNER, true, true);
		if(isDownloadStart){
			mProgressDialog.setMessage("正在获取专辑列表...");
			mProgressDialog.show();
		}

		MyAsyncTask<Void, Void, String> getAlbumAsyncTask = new MyAsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				String resultString = "";
				// Path layout: host, app id, "/albums/", albumId, "/download/new". Example:
				// albumId 42 gives host + id + "/albums/42/download/new".
				final String url = ApiUtil.getSubAppHost()+ AppDataModelManage.getInstance().getId()+"/albums/"+album.albumId+"/download/new";
				HashMap<String, String> apiParams = new HashMap<String, String>();

				if(MyApplication.getMyApplicationContext()==null){
					resultString = null;
					return resultString;
				}
				HttpUtil mHttpUtil = new HttpUtil(MyApplication.getMyApplicationContext());
				// The GET, the JSON parsing, insertAll and the start notification all run on the
				// worker thread; only the dialog updates are posted to the UI thread.
				String resultJson = mHttpUtil.executeGet(url, apiParams);	


				Logger.log("result:" + resultJson);

				if(resultJson != null){

					try {
						// Any exception in parsing, conversion or insertion is caught below and
						// reported as a JSON error message.
						JSONObject json = JSON.parseObject(resultJson);
						String result = json.get("ret").toString();
						// When ret is any value other than "0", resultString stays empty and
						// nothing is inserted.
						if("0".equals(result)){
							AlbumHeaderInfo albumDetailDTO = JSON.parseObject(resultJson, AlbumHeaderInfo.class);
							if(isDownloadStart){
								// Dialogs must be changed on the UI thread, so the progress text
								// is posted from the worker with runOnUiThread.
								MyApplication.getAvaliableActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (mProgressDialog!=null && mProgressDialog.isShowing()) {
											mProgressDialog.setMessage("加入下载队列中...");
										}
									}
								});
							}
							// Converts the server response into DownloadTask entries together with
							// the album model.
							List<DownloadTask> downloadList = ModelHelper.toDownloadList(albumDetailDTO, album);


							if(downloadList!=null && downloadList.size() > 0){
								DownloadHandler dh = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());

								// A null result is the only case treated as failure; any non-null
								// InsertResult is shown by name and triggers the start
								// notification.
								DownloadConstants.InsertResult ir = dh.insertAll(downloadList, isDownloadStart);
								if(ir!= null){
									resultString= ir.getName();
									// Sends the response's sequenceId with the album id;
									// notifyAlbumDownload does nothing when sequenceId is empty.
									notifyAlbumDownload(json.getString("sequenceId"),album.albumId,false);
								}
								else{
									resultString = "加入下载列表失败";
								}
							}
							else{
								// Reached when the conversion yields null or an empty list.
								resultString = "专辑列表为空,请重试";
							}
						}

					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
						resultString = "解析json异常";

					}
				}
				else{
					// A null response from executeGet is reported as a timeout.
					resultString = "网络请求超时，请重试";
				}
				return resultString;
			}
			@Override
			protected void onPostExecute(String result) {

				// The result text is set and the dialog dismissed right after.
				if (mProgressDialog!=null && mProgressDialog.isShowing() && isDownloadStart) {
					mProgressDialog.setMessage(result);
					mProgressDialog.dismiss();
				}
			}

		};
		getAlbumAsyncTask.myexec();

	}

	/**
	 * Blocking POST telling the server that a download started. It must run off the UI thread, and
	 * both callers invoke it from doInBackground. The response is only logged. The id goes under
	 * "album_id" when isAlbumId is true and under "track_id" otherwise; for example sequenceId
	 * "s1", id 42, false sends sequence_id=s1 and track_id=42.
	 */
	private void notifyAlbumDownload(String sequenceId,long id,boolean isAlbumId){
		// With an empty or null sequenceId nothing is sent.
		if (!TextUtils.isEmpty(sequenceId)) {
			final String url = ApiUtil.getSubAppHost() + AppDataModelManage.getInstance().getId() + "/download/record/start";
			HashMap<String, String> apiParams = new HashMap<String, String>();
		       apiParams.put("sequence_id", sequenceId);
		       if (isAlbumId) 
		       apiParams.put("album_id", id+"");
		       else 
		       apiParams.put("track_id", id+"");
		       // The parameters are built before this check, but no request is sent when there is
		       // no application context.
		       if(MyApplication.getMyApplicationContext()==null){
					return ;
				}
		       HttpUtil mHttpUtil = new HttpUtil(MyApplication.getMyApplicationContext());
		       String resultJson = mHttpUtil.executePost(url, apiParams);
		       Logger.log("result:" + resultJson);
		}
		
	}

	/**
	 * Variant of downloadAlbum that loads the track list from the paged album track API, numbers
	 * the tasks itself and sends no start notification.
	 */
	private void downloadAlbum2(final AlbumModel album,final boolean isDownloadStart){
		if(!MyApplication.isTopActivityAvaliable()){
			return;
		}

		final ProgressDialog mProgressDialog = ToolUtil.createProgressDialog(MyApplication.getAvaliableActivity(), ProgressDialog.STYLE_SPINNER, true, true);
		if(isDownloadStart){
			mProgressDialog.setMessage("正在获取专辑列表...");
			mProgressDialog.show();
		}

		MyAsyncTask<Void, Void, String> getAlbumAsyncTask = new MyAsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				String resultString = "";
				// The URL uses the general API host rather than the sub-app host used by the other
				// requests.
				final String url = ApiUtil.getApiHost()+"mobile/album/track";
				HashMap<String, String> apiParams = new HashMap<String, String>();
				apiParams.put("albumId", ""+album.albumId);
				apiParams.put("albumUid", ""+album.uid);
				apiParams.put("pageId", "1");
				// Page 1 with a page size equal to the album's totalCount asks for every track in
				// one response. For example, totalCount 37 requests a single page of 37 tracks.
				apiParams.put("pageSize", ""+album.totalCount);

				if(MyApplication.getMyApplicationContext()==null){
					resultString = null;
					return resultString;
				}
				HttpUtil mHttpUtil = new HttpUtil(MyApplication.getMyApplicationContext());
				String resultJson = mHttpUtil.executeGet(url, apiParams);	


				Logger.log("result:" + resultJson);

				if(resultJson != null){

					try {
						JSONObject json = JSON.parseObject(resultJson);
						String result = json.get("ret").toString();
						if("0".equals(result)){
							// Takes the "list" array inside the "tracks" object; if either is
							// missing, the exception is caught below and reported as a JSON error.
							List<AlbumSoundModel> albumSoundlist = JSON.parseArray(json.getJSONObject("tracks").getString("list"), AlbumSoundModel.class);
							if(isDownloadStart){
								MyApplication.getAvaliableActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (mProgressDialog!=null && mProgressDialog.isShowing()) {
											mProgressDialog.setMessage("加入下载队列中...");
										}
									}
								});
							}
							// The conversion runs before the emptiness check, which tests the
							// source list rather than downloadList.
							List<DownloadTask> downloadList = ModelHelper.toDownloadListForAlbum(albumSoundlist);


							if(albumSoundlist!=null && albumSoundlist.size() > 0){
								// Order numbers are assigned locally from list position rather
								// than taken from the server.
								setOrderNumber(downloadList);
								DownloadHandler dh = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());

								DownloadConstants.InsertResult ir = dh.insertAll(downloadList, isDownloadStart);
								if(ir!= null){
									resultString= ir.getName();
								}
								else{
									resultString = "加入下载列表失败";
								}
							}
							else{
								resultString = "专辑列表为空,请重试";
							}
						}

					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
						resultString = "解析json异常";

					}
				}
				else{
					resultString = "网络请求超时，请重试";
				}
				return resultString;
			}
			@Override
			protected void onPostExecute(String result) {

				if (mProgressDialog!=null && mProgressDialog.isShowing() && isDownloadStart) {
					mProgressDialog.setMessage(result);
					mProgressDialog.dismiss();
				}
			}

		};
		getAlbumAsyncTask.myexec();

	}

	/**
	 * Renumbers the tasks by list position starting at 0, overwriting any existing orderNum.
	 * Example: three tasks get 0, 1 and 2. An empty list changes nothing; a null list throws.
	 */
	private void setOrderNumber(final List<DownloadTask> downloadList){
		int i=0;
		Iterator<DownloadTask> itr = downloadList.iterator();
		while(itr.hasNext()){
			DownloadTask dt = itr.next();
			dt.orderNum = i;
			i++;
		}
	}

	/**
	 * Background task that looks up a track's position in its album and then inserts it through
	 * GoDownLoad. The parameters must be passed in the order MyApplication, albumId, albumUid,
	 * trackId, DownloadTask, matching the casts and indexes below.
	 */
	private class QueryOrderNumInAlbum2 extends MyAsyncTask<Object, Void, Integer>{
		MyApplication app =null;
		SearchSoundOrderResponse ssor = null;
		DownloadTask downloadTask = null;
		boolean isDownloadStart = true;
		public QueryOrderNumInAlbum2(boolean isStart){
			isDownloadStart = isStart;
		}

		@Override
		protected Integer doInBackground(Object... params) {

			// params[0] must be the application object itself, or the cast throws.
			app = (MyApplication) params[0];

			HashMap<String, String> apiParams = new HashMap<String, String>();
			apiParams.put("albumId", String.valueOf(params[1]));
			apiParams.put("albumUid", String.valueOf(params[2]));
			apiParams.put("trackId", String.valueOf(params[3]));
			downloadTask = (DownloadTask) params[4];


			HttpUtil mHttpUtil = new HttpUtil(app.getApplicationContext());
			// Blocking GET made on the worker thread, with the album id, album uid and track id as
			// query parameters.
			String resultJson = mHttpUtil.executeGet(ApiUtil.getUrlSoundOrderAlbum(), apiParams);	


			Logger.log("result:" + resultJson);
			try {
				JSONObject json = JSON.parseObject(resultJson);
				String resultCode = json.get("ret").toString();
				// A non-zero ret returns 3 at once, so onPostExecute still inserts the task, just
				// without changing its orderNum.
				if(!"0".equals(resultCode)){
					return 3;
				}
				String response = json.get("data").toString();
				ssor = JSON.parseObject(response, SearchSoundOrderResponse.class);

			} catch (Exception e) {
				Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
			}
			// 2 means the order info could not be parsed (including any exception caught above),
			// and no insert follows; 3 means proceed.
			return (null == ssor)?2:3;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// With result 3 the order number is copied only when ssor was parsed, and the task is
			// inserted either way.
			if(result == 3){
				if(ssor != null && downloadTask!=null){
					downloadTask.orderNum = ssor.orderNum;
				}

				if(downloadTask!=null){

					GoDownLoad goDownLoad = new GoDownLoad(isDownloadStart);
					goDownLoad.myexec(downloadTask,app.getApplicationContext());

				}

			}
		}

	}

	/**
	 * Second link of the single-track chain: fetches download details with queryDownloadInfo in
	 * the background, posts the start record, then on the UI thread copies the server fields into
	 * the DownloadTask and runs GoDownLoad. Results are 2 (failure, nothing further happens, no
	 * message shown) and 3 (success).
	 */
	private class QueryDownloadInfo extends MyAsyncTask<Object, Void, Integer>{
		MyApplication app =null;
		SoundHeaderInfo dhi = null;
		DownloadTask downloadTask = null;
		boolean isDownloadStart = true;
		Long albumId = null;
		Long uid = null;
		Long trackId = null;
		/**
		 * isStart is carried through unchanged to GoDownLoad and finally to
		 * DownloadHandler.insert.
		 */
		public QueryDownloadInfo(boolean isStart){
			isDownloadStart = isStart;
		}
		/**
		 * Parameter order is fixed by downloadTemp: the context must be the MyApplication
		 * instance, and the three ids arrive as boxed Longs from the long fields.
		 */
		@Override
		protected Integer doInBackground(Object... params) {
			app = (MyApplication) params[0];
			albumId = (Long)params[1];
			uid = (Long) params[2];
			trackId = (Long)params[3];
			downloadTask = (DownloadTask) params[4];
			// Blocking network call made on the worker thread.
			dhi = queryDownloadInfo(uid,trackId,app);

			// A missing response, a non-zero ret or a missing data object all count as failure.
			if(null == dhi || dhi.ret!=0 || null==dhi.data){
				return 2;
			}
			else{
				//通知服务器该声音开始下载
				notifyAlbumDownload(dhi.sequenceId,dhi.data.trackId,false);
			}
			return 3;
		}
		/**
		 * Runs on the UI thread, so the task is changed there and then inserted in the background
		 * by GoDownLoad.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result == 3 && dhi != null && downloadTask!=null){
				// On API level 10 the task keeps its 64 playback URL as the download URL; every
				// other level uses the URL returned by the server.
				if(android.os.Build.VERSION.SDK_INT == 10){
					downloadTask.downLoadUrl = downloadTask.playUrl64;
				}
				else{
					downloadTask.downLoadUrl = dhi.data.downloadUrl;
				}
				// The server's album id, order number, download type and sequenceId replace the
				// values the caller supplied; sequenceId is what downloadStatistics later sends
				// back.
				downloadTask.orderNum = dhi.data.orderNum;
				downloadTask.downloadType = dhi.downloadType;
				downloadTask.sequnceId = dhi.sequenceId;
				downloadTask.uid = uid;
				downloadTask.albumId = dhi.data.albumId; 
				// An empty album title from the server leaves the existing album name as it was.
				if(!TextUtils.isEmpty(dhi.data.albumTitle)){
					downloadTask.albumName = dhi.data.albumTitle;					
				}
				downloadTask.albumCoverPath = dhi.data.albumCoverSmall;
				downloadTask.coverSmall = dhi.data.coverSmall;
				// A new AlbumHeadInfoDTO is built from the server data and the uid that was used
				// for the request.
				downloadTask.albumHeader = new AlbumHeadInfoDTO();
				downloadTask.albumHeader.albumId = dhi.data.albumId;
				downloadTask.albumHeader.title = dhi.data.albumTitle;
				downloadTask.albumHeader.coverSmall = dhi.data.coverSmall;
				downloadTask.albumHeader.uid = uid;
				// Final link of the chain; a non-success insert result is shown as a toast by
				// GoDownLoad.
				GoDownLoad goDownLoad = new GoDownLoad(isDownloadStart);
				goDownLoad.myexec(downloadTask,app.getApplicationContext());
			}
		}

	}

	/**
	 * 外置存储卡可用且尚未询问过下载位置时，记录为已询问并返回 true
	 */
	public static boolean callDownloadLocationSelectDialog(){	
		// Despite its name, no dialog is shown: the method only records the question as asked. It
		// returns true at most once per stored preference, the first time an external card is
		// found while a top activity exists.
		if(MyApplication.isTopActivityAvaliable()){
			SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext());
			boolean isDownloadLocationsInformerHasCalled = spu.getBoolean("is_download_locations_selector_has_called", false);
			// Returns false without writing anything when there is no external card or the flag is
			// already set.
			if(!StorageUtils.isExternalSDcardAvaliable() || isDownloadLocationsInformerHasCalled){
				return false;
			}
			// Setting this flag also stops showDownloadLocationSelectDialog, which checks the same
			// key.
			spu.saveBoolean("is_download_locations_selector_has_called", true);
		}
		else{
			return false;
		}
		return true;
	}

	/**
	 * Asks once whether to download to the external card. It returns true only when the dialog was
	 * shown, and false when there is no application context, no external card, or the question was
	 * already marked as asked, including by callDownloadLocationSelectDialog.
	 */
	public static boolean showDownloadLocationSelectDialog(){

		if(MyApplication.getMyApplicationContext()!=null){
			SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext());
			boolean isDownloadLocationsInformerHasCalled = spu.getBoolean("is_download_locations_selector_has_called", false);
			if(!StorageUtils.isExternalSDcardAvaliable() || isDownloadLocationsInformerHasCalled){
				return false;
			}
			// The dialog is bound to the current top activity, while the preferences come from the
			// application context.
			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(MyApplication.mTopActivity);
			alert.setTitle("温馨提示").setMessage("检测到您的手机正在使用外置存储卡, 是否将声音下载至外置存储卡？")
			.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					// Confirming stores the first external download path, if one exists; with an
					// empty list no location is saved.
					if(StorageUtils.externalDownloadPaths.size()>0){
						SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext());
						spu.saveString("download_location", StorageUtils.externalDownloadPaths.get(0));

					}
					dialog.dismiss();
				}
			}).setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext());
					// Cancelling stores the internal location, so either button leaves an explicit
					// "download_location" value.
					spu.saveString("download_location", StorageUtils.getInternalLocation());
					dialog.dismiss();
				}
			});
			alert.create().show();
			// The flag is written right after show(), before the user answers, so dismissing the
			// dialog some other way still stops it from appearing again.
			spu.saveBoolean("is_download_locations_selector_has_called", true);
			return true;
		}
		else{
			return false;
		}
	}



	/**
	 * Last link of the single-track chain: inserts the task through DownloadHandler in the
	 * background and reports any result other than ENUM_SUCCESS. Its parameters are the
	 * DownloadTask first and the context second.
	 */
	private class GoDownLoad extends MyAsyncTask<Object, Void, DownloadConstants.InsertResult>{
		Context con = null;
		DownloadTask downloadTask = null;
		boolean isDownloadStart = true;
		public GoDownLoad(boolean isStart){
			isDownloadStart = isStart;
		}

		@Override
		protected DownloadConstants.InsertResult doInBackground(Object... params) {
			// The index order here is the reverse of the other tasks: the task is params[0] and
			// the context params[1].
			con = (Context) params[1];
			downloadTask = (DownloadTask) params[0];
			DownloadConstants.InsertResult result;
			if(MyApplication.getMyApplicationContext()!=null)
			{
				DownloadHandler dh = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
				// Without an application context the insert is skipped and ENUM_SAVE_FAILED is
				// reported instead.
				result = dh.insert(downloadTask, isDownloadStart);
			}
			else
			{
				result = DownloadConstants.InsertResult.ENUM_SAVE_FAILED;
			}

			return result;
		}
		@Override
		protected void onPostExecute(DownloadConstants.InsertResult result) {
			// ENUM_SUCCESS stays silent; every other result, duplicates included, shows its name
			// as a toast.
			if(result!= DownloadConstants.InsertResult.ENUM_SUCCESS){
				ToolUtil.showToast(result.getName());
			}
		}	
	}

	/**
	 * Tells the user that a downloaded sound cannot be played. When the card is not ready it says
	 * whether the card is missing or still being read; when the card is ready it offers to delete
	 * the task or download it again. A toast or dialog is used when an activity is showing, and a
	 * notification otherwise.
	 */
	public static final void showDialogOnDownloadFileMiss(final SoundInfo curSound){
		// Card not prepared: isSDcardInvalid tells a missing card apart from one that is still
		// being read, and the message differs accordingly.
		if(!MyFileUtils.isSDcardPrepared()){
			if(MyFileUtils.isSDcardInvalid()){
				if(MyApplication.isTopActivityAvaliable()){
					Toast.makeText(MyApplication.mTopActivity, "检测不到储存卡，声音文件[" + curSound.title + "]无法读取" , Toast.LENGTH_LONG).show();
				}
				else{
					String notifyTicker = "喜马拉雅";
					String notifyTitle = "温馨提示";
					String notifyContent="检测不到储存卡，声音文件[" + curSound.title + "]无法读取";
					ToolUtil.makePlayNotification(MyApplication.getMyApplicationContext(), notifyTicker, notifyTitle, notifyContent);
				}

			}
			else{
				if(MyApplication.isTopActivityAvaliable()){
					Toast.makeText(MyApplication.mTopActivity, "手机正在读取储存卡中声音文件，请稍等...", Toast.LENGTH_LONG).show();			
				}
				else{
					String notifyTicker = "喜马拉雅";
					String notifyTitle = "温馨提示";
					String notifyContent="手机正在读取储存卡中声音文件，请稍等...";
					ToolUtil.makePlayNotification(MyApplication.getMyApplicationContext(), notifyTicker, notifyTitle, notifyContent);
				}

			}
		}
		else {
			// The dialog is posted with runOnUiThread, so this method can be called from a worker
			// thread.
			if(MyApplication.mTopActivity!=null){
				MyApplication.mTopActivity.runOnUiThread(
						new Runnable(){
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.mTopActivity);
								builder.setTitle(R.string.download_alert_title);
								// Delete builds a DownloadTask from the sound, removes it through
								// DownloadHandler and refreshes the download list UI.
								builder.setMessage(R.string.download_alert_content_soundfile_miss).setPositiveButton("删除", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(dialog != null){
											DownloadTask downloadTask = new DownloadTask(curSound);
											DownloadHandler dh = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
											if(dh != null){
												dh.delDownloadTask(downloadTask);
												dh.refreshDownloadListUI();
											}
											dialog.dismiss();
										}
									}
								}).setNegativeButton(R.string.download_alert_button_name_redownload,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(dialog != null){
											int networkType = NetworkUtils.getNetType(MyApplication.getMyApplicationContext());
											// With no network a toast is shown and the dialog
											// stays open, so the user can try again.
											if(-1 == networkType){
												Toast.makeText(MyApplication.mTopActivity, "没有检测到可用网络" , Toast.LENGTH_LONG).show();
											}
											else{
												new Thread(new Runnable(){

													@Override
													public void run() {
														DownloadTask downloadTask = new DownloadTask(curSound);
														DownloadHandler dh = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
														if(dh != null){
															dh.delDownloadTask(downloadTask);
															// isRunning is set before insert so the new record
															// starts as a running download.
															downloadTask.isRunning = true;
															dh.insert(downloadTask);
															dh.refreshDownloadListUI();
														}
													}

												}).start();
												// The dialog is dismissed right after the thread
												// starts, without waiting for the insert.
												dialog.dismiss();
											}
										}
									}
								});
								builder.create().show(); 
							}
						});
			}
			else{
				// No activity is available, so a notification says the local file was deleted and
				// cannot be played.
				String notifyTicker = "喜马拉雅";
				String notifyTitle = "温馨提示";
				String notifyContent="您下载的[" + curSound.title + "]的本地文件已被删除，无法播放";
				ToolUtil.makePlayNotification(MyApplication.getMyApplicationContext(), notifyTicker, notifyTitle, notifyContent);
			}

		}
	}

	/**
	 * Reports a finished download to the server with a blocking POST, so it must be called off the
	 * UI thread. The response is only logged.
	 */
	public void downloadStatistics(DownloadTask downloadTask,Context context){
		// The event is sent whenever the flag is set, before any of the task checks below.
		if(AppConstants.IS_KUAI_YA){
			ToolUtil.onEvent(context,"sound_download_finish");
		}
		// Nothing is sent for a null task or context, a blank sequenceId, a trackId of 0 or less,
		// or a negative downloadType. The sequenceId comes from QueryDownloadInfo, so tasks that
		// never got one are not reported.
		if(downloadTask == null || context == null || Utilities.isBlank(downloadTask.sequnceId)
				|| downloadTask.trackId<=0 || downloadTask.downloadType <0)
			return;

		BaseModel bm = null;
		String response = null;
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("sequenceId", downloadTask.sequnceId);
		dataMap.put("trackId", String.valueOf(downloadTask.trackId));


		// Path layout: host, app id, "/download/record", with sequenceId and trackId sent as form
		// fields.
		StringBuffer requestUrl = new StringBuffer(ApiUtil.getSubAppHost()).append(AppDataModelManage.getInstance().getId()).append("/download/record");
		HttpUtil mHttpUtil = new HttpUtil(context);
		response = mHttpUtil.executePost(requestUrl.toString(), dataMap);
		try {
			// A null or unparseable response, which leaves bm null, ends up in the catch below and
			// is only logged; ret 0 only adds a log line.
			bm = JSON.parseObject(response, BaseModel.class);
			if(bm.ret == 0){
				Logger.log("downloadTJ","==下载统计回传=="+downloadTask.title);
			}
		} catch (Exception e) {
			Logger.e("解析json异常", "解析json异常：" + e.getMessage() + Logger.getLineInfo());
		}
	}

}
