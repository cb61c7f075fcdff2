/*
 * Started service that downloads APK files on worker threads, one per distinct apk name.
 * onStartCommand claims the name in a static set and starts a thread. download streams the file
 * through downloadFile and redraws a notification through a main-looper handler. finishDownload,
 * posted to the main thread, releases the name, records success for ting_new, opens the installer
 * or shows a toast, and stops the service once no name remains. The static fields apk_name,
 * isDowning and isDownloadBg are shared across threads and instances.
 */
package com.ximalaya.subting.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.check_version.MsgCarry;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * 升级下载服务: 把apk下载到 AppConstants.UPDATE_DIR/apk_name.apk,
 * 前台下载(isDownloadBg为false)时在通知栏显示进度, 下载完成后打开安装界面
 */
public class UpdateService extends Service {
	/**
	 * Thirty seconds in milliseconds, used for both the connect and read timeouts.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * Message code for progress updates sent to the handler.
	 */
	private static final int DOWNLOAD_ING = 2;

	/** 正在下载的apk名称, "ting_new"为主应用 */
	public static String apk_name;
	/** 是否正在下载 */
	public static boolean isDowning = false;
	/** 是否后台下载(不显示进度, 下完不提示安装) */
	public static boolean isDownloadBg = false;

	/**
	 * Names that have a download running; guarded by its own lock.
	 */
	private static final Set<String> downloading = new HashSet<String>();
	private NotificationManager mNotificationManager;
	private Handler mHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Main-looper handler, so finishDownload runs on the UI thread, where the toast and the
		// installer start happen.
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String name = intent.getStringExtra("apk_name");
			final String url = intent.getStringExtra("download_url");
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) {
				synchronized (downloading) {
					// add returns false for a name that is already downloading, so a repeat
					// request is dropped while different names run in parallel.
					if (!downloading.add(name)) {
						return START_NOT_STICKY;
					}
					// apk_name keeps only the name started most recently.
					apk_name = name;
					isDowning = true;
				}
				new Thread(new Runnable() {
					public void run() {
						download(name, url);
					}
				}, "UpdateService").start();
			}
		}
		// With NOT_STICKY, the system does not restart the service to resume a download if the
		// process is killed.
		return START_NOT_STICKY;
	}

	private void download(final String name, String url) {
		final File file = new File(AppConstants.UPDATE_DIR, name + ".apk");
		// The name's hash is the notification id, so each apk has its own notification and cancel
		// removes the right one.
		final int notifyId = name.hashCode();
		final Notification notification = new Notification(R.drawable.ting, name + "开始下载", System.currentTimeMillis());
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
		notification.contentView.setTextViewText(R.id.notificationTitle, name);
		boolean success = false;
		try {
			downloadFile(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Progress is drawn only for foreground downloads; a background download runs
					// but never posts the notification.
					if (msg.what == DOWNLOAD_ING && !isDownloadBg) {
						int percent = ((MsgCarry) msg.obj).getPercent();
						notification.contentView.setTextViewText(R.id.notificationPercent, percent + "%");
						notification.contentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
						mNotificationManager.notify(notifyId, notification);
					}
				}
			}, url, file.toString());
			// Reached only when downloadFile returned without throwing.
			success = true;
		} catch (IOException e) {
			// The partial file is removed so no half-written apk stays in UPDATE_DIR.
			file.delete();
		}
		final boolean ok = success;
		// Posted so that updating the set, the toast and starting the installer all happen on the
		// main thread.
		mHandler.post(new Runnable() {
			public void run() {
				finishDownload(name, file, notifyId, ok);
			}
		});
	}

	private void finishDownload(String name, File file, int notifyId, boolean success) {
		mNotificationManager.cancel(notifyId);
		synchronized (downloading) {
			downloading.remove(name);
			// isDowning stays true while any other name is still in the set.
			isDowning = !downloading.isEmpty();
		}
		if (success) {
			// Only the ting_new apk sets the hasDownTingNew preference.
			if ("ting_new".equals(name)) {
				SharedPreferencesUtil.getInstance(getApplicationContext()).saveBoolean("hasDownTingNew", true);
			}
			if (!isDownloadBg) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK is needed because a Service, not an Activity, starts the installer.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				startActivity(install);
			}
		} else if (!isDownloadBg) {
			Toast.makeText(getApplicationContext(), name + "下载失败", Toast.LENGTH_SHORT).show();
		}
		// Stops only after the last running download, so an earlier finish does not end parallel
		// ones.
		if (!isDowning) {
			stopSelf();
		}
	}

	/**
	 * 下载url到savePath, 进度以 what=2, obj=MsgCarry(getPercent()为0~100) 发给handler, 完成时发且只发一次100; 失败时抛出异常
	 */
	public static void downloadFile(Handler handler, String url, String savePath) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		InputStream in = null;
		OutputStream out = null;
		try {
			int code = conn.getResponseCode();
			// Any status other than 200 fails the download before a file is created.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("download " + url + " returned " + code);
			}
			// getContentLength is -1 when the length is unknown; that turns off the percentages
			// and the completeness check below.
			long total = conn.getContentLength();
			File file = new File(savePath);
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				// Creates missing parent folders; if mkdirs fails, the error surfaces when
				// FileOutputStream opens.
				file.getParentFile().mkdirs();
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long count = 0;
			int lastPercent = -1;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				count += n;
				// Capped at 99 so that 100 is sent only after the file is closed and checked, e.g.
				// 5000 of 10000 bytes gives 50, and all 10000 still give 99; an unknown length
				// stays at 0.
				int percent = total > 0 ? (int) Math.min(99, count * 100 / total) : 0;
				// Only changed values are sent, so there are at most 100 progress messages before
				// the final one.
				if (percent != lastPercent) {
					lastPercent = percent;
					sendPercent(handler, url, percent);
				}
			}
			// Closed and nulled inside the try, so a close failure is thrown here and the finally
			// block does not close it twice.
			out.close();
			out = null;
			// A stream that ends early counts as a failure, e.g. 8000 of an announced 10000 bytes.
			if (total > 0 && count != total) {
				throw new IOException("download " + url + " incomplete: " + count + "/" + total);
			}
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			// Streams are closed and the connection released on success and on failure alike.
			conn.disconnect();
		}
		// Sent only after the try ends without an exception, so 100 means the file is complete.
		sendPercent(handler, url, 100);
	}

	private static void sendPercent(Handler handler, String url, int percent) {
		Message msg = handler.obtainMessage(DOWNLOAD_ING);
		// The version is left null; the URL and percent go to the handler.
		msg.obj = new MsgCarry(null, url, percent);
		handler.sendMessage(msg);
	}
}
