/*
 * Application object for the whole process. onCreate stores it as the static context, sets up
 * preferences and sub-app data, and starts LocalMediaService each time any activity is created.
 * initApp and exitApp toggle hasExit and bring the database, directories, play list, downloads and
 * player up and down in a fixed order. The static helpers read mTopActivity to find a foreground
 * activity that can host a dialog. getHttpClient lazily builds a single pooled HTTP client that
 * every caller shares.
 */
package com.ximalaya.subting.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ximalaya.subting.android.database.DataBaseHelper;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.SoundListenRecord;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.ting.android.library.BaseApplication;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class MyApplication extends BaseApplication {

	/**
	 * Ten seconds in milliseconds, used for the pool wait, connect and socket-read timeouts of the
	 * shared client.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * Set in onCreate, so getMyApplicationContext returns null before that point.
	 */
	private static MyApplication mApplication;

	/** 当前处于前台的 Activity（onResume 时设置，onPause 时清除） **/
	public static Activity mTopActivity;

	/** 已退出应用 **/
	public static boolean hasExit = false;

	/** 本次是否为安装后首次启动 **/
	public boolean isFirstStart = false;

	/** 最近一次分享到微信的类型 **/
	public int flagShareToWX;

	/**
	 * Created on the first getHttpClient call and reused afterwards; only touched under that
	 * method's lock.
	 */
	private HttpClient mHttpClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before any other setup so getMyApplicationContext is non-null for everything that
		// runs afterwards.
		mApplication = this;
		SharedPreferencesUtil.getInstance(this);
		// 闹钟、通知启动进程时不经过WelcomeActivity，子应用数据在进程启动时加载
		AppDataModelManage.getInstance().initSubAppData(this);
		// Of all the callbacks, only onActivityCreated does any work; the rest are empty.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// 播放服务需提前启动：PlayTools在主线程里等待它创建（从通知进入或退出后再进入时也一样）
				startService(LocalMediaService.getIntent(activity));
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public static Context getMyApplicationContext() {
		return mApplication;
	}

	/**
	 * Reads the field once into a local so the null check and isFinishing act on the same activity
	 * even if the field changes meanwhile.
	 */
	public static boolean isTopActivityAvaliable() {
		Activity activity = mTopActivity;
		return activity != null && !activity.isFinishing();
	}

	/**
	 * @return 可用于弹出对话框的前台 Activity，没有时返回 null
	 */
	public static Activity getAvaliableActivity() {
		Activity activity = mTopActivity;
		if (activity != null && !activity.isFinishing()) {
			return activity;
		}
		return null;
	}

	/**
	 * 在前台 Activity 上弹出提示框，可在任意线程调用；应用不在前台时不提示
	 */
	public static void showReminderDialog(final String title, final String message) {
		// Returns quietly when no foreground activity is available, so a message raised while the
		// app is in the background is dropped.
		final Activity activity = getAvaliableActivity();
		if (activity == null) {
			return;
		}
		// Posting to the activity's UI thread lets worker threads request the dialog.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again on the UI thread, because the activity may have started finishing
				// between the post and the run.
				if (activity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
						.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
		});
	}

	/**
	 * 启动时的初始化（由 WelcomeActivity 调用）
	 */
	public void initApp(MyApplication app) {
		// Cleared on every start, so a relaunch in the same process after exitApp is not treated
		// as exited.
		hasExit = false;
		// The steps run in this order: database cleanup, then the app directories, then the saved
		// play list is read.
		DataBaseHelper.cleanOnAppStart(app);
		ToolUtil.createAppDirectory();
		PlayListControl.readPlayList();
	}

	/**
	 * 退出应用：保存播放列表，停止下载和播放，释放资源
	 */
	public void exitApp() {
		// The flag is set before anything is released.
		hasExit = true;
		// The play list is saved before PlayListControl and the database are released further
		// down.
		PlayListControl.savePlayList();
		DownloadHandler.releaseOnExit();
		SoundListenRecord.getSoundListenRecord(this).onDestory();
		LocalMediaService.releaseOnExit();
		PlayListControl.releaseOnExit();
		DataBaseHelper.releaseOnExit();
	}

	public String getVersion() {
		return ToolUtil.getVersionName(this);
	}

	public String getDeviceId_2() {
		return ToolUtil.getDeviceToken(this);
	}

	public String getDevice() {
		return "android";
	}

	public String getUserAgent() {
		return ToolUtil.geDeviceInfo(this);
	}

	/**
	 * @return 应用共用的 HttpClient，可在多个线程同时使用
	 */
	public synchronized HttpClient getHttpClient() {
		// Built only once; because the method is synchronized, two threads cannot create separate
		// clients.
		if (mHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpProtocolParams.setUserAgent(params, getUserAgent());
			// At most 20 pooled connections in total, and at most 10 to any one host.
			ConnManagerParams.setMaxTotalConnections(params, 20);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
			ConnManagerParams.setTimeout(params, TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Plain HTTP on port 80 and TLS on port 443.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// ThreadSafeClientConnManager lets the single client serve requests from several
			// threads at once.
			mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
		}
		return mHttpClient;
	}
}
