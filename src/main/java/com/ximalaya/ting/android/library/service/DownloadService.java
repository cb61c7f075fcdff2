/*
 * Downloads files, normally APKs, in the background, one worker thread per distinct URL, and
 * reports progress and outcome in the status bar. onStartCommand builds a DownloadTask either from
 * a JSON-encoded AppAd extra or from plain extras, ignores it if a task with the same URL is still
 * running, and starts a DownloadThread. That thread calls downloadUpdateFile, which resumes from
 * any partial file and updates a progress notification, then posts a result code (3 success, 4
 * failure, 5 timeout) to UpdateHandler on the main thread. The handler swaps the progress
 * notification for a final one. showInNotification and openAppAction are service-wide and
 * overwritten by each start intent.
 */
package com.ximalaya.ting.android.library.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ximalaya.ting.android.library.R;
import com.ximalaya.ting.android.library.constants.LibraryConstants;
import com.ximalaya.ting.android.library.model.AppAd;
import com.ximalaya.ting.android.library.util.Logger;
import com.ximalaya.ting.android.library.util.SharedPreferencesUtil;
import com.ximalaya.ting.android.library.util.ToolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载服务
 */
public class DownloadService extends Service {
	private static final String TAG = DownloadService.class.getSimpleName();
	/* 超时时间 */
	private static final int TIMEOUT = 30000;
	/** 是否显示在通知栏 */
	public static String SHOWINNOTIFICATION = "showInNotification";
	/** 广告 */
	public static String APPAD = "AppAd";
	/** 是否保存下载结果到SharedPreferences */
	public static String SHALLKEEPKEY = "keepDownResultKey";
	/** 点击下载通知时打开应用的Action */
	public static String OPENG_APP_ACTION = "openAppAction";

	/**
	 * Created in onCreate on the main thread; worker threads use it to post toasts and result
	 * messages back there.
	 */
	private Handler mHandler;
	/* 通知栏 */
	private NotificationManager mNotificationManager;
	/** 是否显示在通知栏 */
	private boolean showInNotification = true;
	/** 点击下载通知时打开应用的Action */
	private String openAppAction = LibraryConstants.OPEN_APP_ACTION;

	/**
	 * Tasks currently downloading. A task is added before its thread starts and removed in the
	 * thread's finally block, so a URL is treated as a duplicate only while its download is
	 * running.
	 */
	private List<DownloadTask> mDownloadTaskList = new ArrayList<DownloadTask>();

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Defaults to true when the extra is absent, and the new value also affects any
			// downloads already running.
			showInNotification = intent.getBooleanExtra(SHOWINNOTIFICATION, true);
			String keepDownResultKey = intent.getStringExtra(SHALLKEEPKEY);
			// Without the extra, the action from an earlier intent (or the library default) is
			// kept.
			if (intent.hasExtra(OPENG_APP_ACTION)) {
				openAppAction = intent.getStringExtra(OPENG_APP_ACTION);
			}
			DownloadTask task = null;
			if (intent.hasExtra(APPAD)) {
				String appAdStr = intent.getStringExtra(APPAD);
				// The ad supplies no save path, so downloadUpdateFile later falls back to
				// LibraryConstants.ADS_DIR.
				AppAd appAd = JSON.parseObject(appAdStr, AppAd.class);
				task = new DownloadTask();
				task.keepDownResultKey = keepDownResultKey;
				// Also used as the notification id after truncation to int, so progress and result
				// notifications of one task replace each other.
				task.id = System.currentTimeMillis();
				task.url = appAd.getLink();
				task.name = appAd.getName();
				task.isAutoNotifyInstall = appAd.getIsAutoNotifyInstall();
				Logger.e(TAG, "isAutoNotifyInstall(appad):" + task.isAutoNotifyInstall);
			} else {
				String mFileName = intent.getStringExtra("file_name");
				String mDownloadUrl = intent.getStringExtra("download_url");
				String mSavePath = intent.getStringExtra("save_path");
				boolean isAutoNotifyInstall = intent.getBooleanExtra("isAutoNotifyInstall", false);
				Logger.e(TAG, "isAutoNotifyInstall:" + isAutoNotifyInstall);
				Logger.e(TAG, "mFileName:" + mFileName);
				Logger.e(TAG, "mDownloadUrl:" + mDownloadUrl);
				// An intent with no URL creates no task and is ignored.
				if (!TextUtils.isEmpty(mDownloadUrl)) {
					task = new DownloadTask();
					task.id = System.currentTimeMillis();
					task.url = mDownloadUrl;
					task.name = mFileName;
					task.path = mSavePath;
					task.keepDownResultKey = keepDownResultKey;
					task.isAutoNotifyInstall = isAutoNotifyInstall;
				}
			}
			if (task != null) {
				// equals compares only URLs, so a second request for a running URL returns without
				// starting another thread.
				for (DownloadTask dt : mDownloadTaskList) {
					if (task.equals(dt)) {
						return super.onStartCommand(intent, flags, startId);
					}
				}
				mDownloadTaskList.add(task);
				DownloadThread thread = new DownloadThread(task);
				thread.start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mHandler = new UpdateHandler();
	}

	/**
	 * Builds the initial 0% progress notification from the custom layout and stores it in
	 * task.notification, which changeNotification and UpdateHandler later reuse. Tapping it
	 * launches an activity for openAppAction.
	 */
	public void createNotification(DownloadTask task) {
		Notification notification = new Notification(R.drawable.ting, task.name + "开始下载",
				System.currentTimeMillis());
		/* 自定义 Notification 的显示 */
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
		contentView.setTextViewText(R.id.notificationTitle, "正在下载");
		contentView.setTextViewText(R.id.notificationPercent, "0%");
		contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		notification.contentView = contentView;
		/* 当点击消息时就会向系统发送 updateIntent */
		Intent updateIntent = new Intent(openAppAction);
		updateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		notification.contentIntent = pendingIntent;
		task.notification = notification;
		// 將 Notification 送到狀態列中
		mNotificationManager.notify((int) task.id, notification);
	}

	/**
	 * Returns the total bytes now in the target file (earlier partial bytes plus newly read ones);
	 * the caller treats 0 as failure. It fills in task.name and task.path when they are missing.
	 */
	public long downloadUpdateFile(DownloadTask task) throws IOException {
		long downloadCount = 0;
		int updateCount = 0;
		URL url = new URL(task.url);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		if (TextUtils.isEmpty(task.name)) {
			String connUrl = httpURLConnection.getURL().toString();
			// Takes the last URL segment, e.g. ".../files/My%20App.apk" gives "My%20App.apk",
			// which decoding turns into "My App.apk".
			task.name = connUrl.substring(connUrl.lastIndexOf("/") + 1, connUrl.length());
			task.name = URLDecoder.decode(task.name, "utf-8");
			// Repeated after decoding because an encoded "%2F" becomes a slash, e.g. "a%2Fb" gives
			// "b".
			task.name = task.name.substring(task.name.lastIndexOf("/") + 1, task.name.length());
		}
		// Forces a trailing ".apk": "game.zip" becomes "game.zip.apk", while "x.apk" is unchanged.
		if (task.name.lastIndexOf(".apk") == -1 || task.name.lastIndexOf(".apk") != task.name.length() - 4) {
			task.name = task.name + ".apk";
		}
		if (TextUtils.isEmpty(task.path)) {
			task.path = LibraryConstants.ADS_DIR;
		}
		File file = new File(task.path);
		if (!file.exists()) {
			// If the directory cannot be created, 0 is returned and the caller reports failure.
			if (!file.mkdirs()) {
				return downloadCount;
			}
		}

		// 创建 Notification
		if (showInNotification) {
			createNotification(task);
		}
		// Opened in append mode so an earlier partial file is kept, and its size becomes the
		// resume offset.
		FileOutputStream outputStream = new FileOutputStream(new File(task.getFilePath()), true);
		FileChannel fc = outputStream.getChannel();
		if (fc.size() > 0) {
			downloadCount = fc.size();
			// Must be set before getContentLength, which opens the connection; the server is asked
			// only for bytes from the offset on.
			httpURLConnection.setRequestProperty("RANGE", "bytes=" + downloadCount + "-");
		}
		long contentLength = httpURLConnection.getContentLength();
		// If the server ignores the range (not 206) and the file already holds at least the full
		// length, the file counts as complete and its size is returned.
		if (contentLength > 0 && downloadCount >= contentLength
				&& httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
			outputStream.close();
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		} else {
			httpURLConnection.setConnectTimeout(TIMEOUT);
			httpURLConnection.setReadTimeout(TIMEOUT);
			// 416 means the requested range starts past the end, i.e. the file is already whole.
			// The bar jumps to 100% and the existing size is returned, which counts as success
			// when it is nonzero.
			if (contentLength == 0 || httpURLConnection.getResponseCode() == 416) {
				outputStream.close();
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
				if (showInNotification) {
					changeNotification(task, 100);
				}
				return downloadCount;
			}
			// With a range request the reported length is only the remainder, e.g. 400 bytes on
			// disk plus 600 remaining gives 1000.
			long totalSize = httpURLConnection.getContentLength() + downloadCount;
			if (httpURLConnection.getResponseCode() == 404) {
				Logger.throwRuntimeException("下载更新文件，服务器返回404");
				outputStream.close();
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
				return 0;
			}
			InputStream inputStream = httpURLConnection.getInputStream();
			int down_step = 5;
			byte[] buffer = new byte[1024];
			int readsize;
			while ((readsize = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, readsize);
				downloadCount += readsize;
				// Throttles notification updates to 5% steps: the first chunk shows 5%, and each
				// later update needs the real percentage to be at least one step beyond the shown
				// one. With totalSize 1000, the display moves to 10% once 100 bytes are in.
				if (showInNotification
						&& (updateCount == 0 || (downloadCount * 100 / totalSize - down_step) >= updateCount)) {
					updateCount += down_step;
					changeNotification(task, updateCount);
				}
			}
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
			inputStream.close();
			outputStream.close();
		}
		return downloadCount;
	}

	/**
	 * Requires task.notification from createNotification, so it is only reached when
	 * showInNotification is set. Reposting under the same id replaces the existing entry.
	 */
	private void changeNotification(DownloadTask task, int updateCount) {
		RemoteViews contentView = task.notification.contentView;
		contentView.setTextViewText(R.id.notificationPercent, updateCount + "%");
		contentView.setTextViewText(R.id.notificationTitle, task.name);
		contentView.setProgressBar(R.id.notificationProgress, 100, updateCount, false);
		mNotificationManager.notify((int) task.id, task.notification);
	}

	/**
	 * Runs on the main thread and turns a worker's result code into the final notification. An
	 * existing progress notification is reused and its custom view is dropped, so the standard
	 * layout from setLatestEventInfo is shown instead.
	 */
	@SuppressLint("HandlerLeak")
	private class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			DownloadTask task = (DownloadTask) msg.obj;
			Notification notification = task.notification;
			String title;
			if (TextUtils.isEmpty(task.name)) {
				title = task.url;
			} else {
				title = task.name;
			}
			if (notification == null) {
				notification = new Notification(R.drawable.ting, title + "下载失败！", System.currentTimeMillis());
			}

			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.contentView = null;
			notification.when = System.currentTimeMillis();

			switch (msg.what) {
			case 3:
				// Only files ending in .APK get a success notification; other names return here
				// and leave the progress notification as it was.
				File file = new File(task.getFilePath());
				if (file != null) {
					String fileName = file.getName().toUpperCase();
					if (TextUtils.isEmpty(fileName) || !fileName.endsWith(".APK")) {
						return;
					}
					Uri uri = Uri.fromFile(file);
					String exName = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(exName);
					// 安装APK Intent初始化
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Needed because the activity is started from a Service, not from an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (!TextUtils.isEmpty(mimeType)) {
						intent.setDataAndType(uri, mimeType);
						// Opens the installer at once, in addition to the tap-to-install
						// notification.
						if (task.isAutoNotifyInstall) {
							Intent installIntent = new Intent(Intent.ACTION_VIEW);
							installIntent.setDataAndType(uri, mimeType);
							installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(installIntent);
						}
					}

					PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, // Context
							0, // Request code
							intent, // 点击后所携带的Intent，此处我们之前新建的安装Intent
							0); // 标签
					notification.tickerText = task.name + "下载完成";
					notification.setLatestEventInfo(DownloadService.this, task.name, "下载成功，点击打开", pendingIntent);
				}
				break;
			case 4:
				notification.setLatestEventInfo(DownloadService.this, title, "下载失败", null);
				break;
			case 5:
				notification.setLatestEventInfo(DownloadService.this, title, "下载失败，请求超时", null);
				break;
			}
			mNotificationManager.notify((int) task.id, notification);
		}
	}

	/**
	 * Runs one task off the main thread and maps its outcome to a handler message.
	 */
	private class DownloadThread extends Thread {
		private DownloadTask task;

		public DownloadThread(DownloadTask task) {
			this.task = task;
		}

		public void run() {
			Message message = null;
			try {
				// 开始下载提示
				if (showInNotification) {
					String toastText = "开始下载";
					if (TextUtils.isEmpty(task.name)) {
						toastText += "";
					} else {
						toastText += task.name;
					}
					showToast(toastText);
				}
				// Without an SD card no message is created, so nothing is posted and the task is
				// simply removed.
				if (ToolUtil.checkSdcard()) {
					long tempsize = downloadUpdateFile(task);
					if (tempsize > 0) {
						message = Message.obtain();
						message.what = 3;
						message.obj = task;
						// On success, true is stored under the caller's key so the result can be
						// checked later.
						if (!TextUtils.isEmpty(task.keepDownResultKey)) {
							SharedPreferencesUtil.getInstance(getApplicationContext()).saveBoolean(
									task.keepDownResultKey, true);
						}
					} else {
						message = Message.obtain();
						message.what = 4;
						message.obj = task;
					}
				}
			} catch (SocketTimeoutException e) {
				// Caught before IOException because SocketTimeoutException is a subclass of it and
				// needs its own message.
				message = Message.obtain();
				message.what = 5;
				message.obj = task;
			} catch (IOException e) {
				message = Message.obtain();
				message.what = 4;
				message.obj = task;
			} finally {
				// Results are shown only when notifications are enabled.
				if (message != null && mHandler != null && showInNotification) {
					mHandler.sendMessage(message);
				}
				// Runs even after unchecked exceptions, so the same URL can be requested again
				// later.
				mDownloadTaskList.remove(task);
			}
		}
	}

	/**
	 * 弹出Toast消息
	 */
	private void showToast(final String msg) {
		// Toasts must be shown from the main thread, hence the post.
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Location a file with this name gets when a task has no save path.
	 */
	public static String getFilePath(String name) {
		return LibraryConstants.ADS_DIR + File.separator + name;
	}

	/**
	 * Identity is the URL alone; the other fields do not affect equality.
	 */
	public class DownloadTask {
		/** 唯一id */
		public long id;
		/** 下载链接 */
		public String url;
		/** 文件名 */
		public String name;
		/** 文件路径 */
		public String path;
		/** 保存下载结果所用的key */
		public String keepDownResultKey;
		public boolean isAutoNotifyInstall;
		/** 通知 */
		public Notification notification;

		public String getFilePath() {
			// Valid only after downloadUpdateFile has filled in path and name.
			return path + File.separator + name;
		}

		/**
		 * Hashes only the URL, consistent with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof DownloadTask))
				return false;
			DownloadTask other = (DownloadTask) obj;
			// A task with a null URL is never equal to anything, not even itself, so it never
			// counts as a duplicate.
			if (url == null || other.url == null)
				return false;
			return url.equals(other.url);
		}

	}
}
