/*
 * Static helpers used across the app: screen size and dp/px conversion, duration and elapsed-time
 * text, MD5 and hex strings, device identity, input checks, notifications, alarm scheduling, image
 * shrinking, network reads and analytics events. The methods are independent except for a few call
 * chains: both getScreenWidth overloads share one cached width, and both getScreenHeight overloads
 * share one cached height. md5(String) feeds md5(InputStream), which feeds hexString. setNextAlarm
 * calls calculateAlarm. geDeviceInfo joins getPhoneVersion, getSystemVersion and getVersionName.
 * Most methods hold no state, and those that touch Android services expect a live Context.
 */
package com.ximalaya.subting.android.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.setting.AlarmReceiver;
import com.ximalaya.subting.android.model.setting.DaysOfWeek;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ToolUtil {

	/**
	 * Log tag used by both onEvent overloads.
	 */
	private final static String TAG = ToolUtil.class.getSimpleName();

	/**
	 * Cached screen width in pixels, shared by both getScreenWidth overloads; 0 means not read
	 * yet.
	 */
	private static int screenWidth = 0;
	/**
	 * Cached screen height in pixels, shared by both getScreenHeight overloads; 0 means not read
	 * yet.
	 */
	private static int screenHeight = 0;

	/**
	 * 
	 * @Description:获取屏幕的宽 
	 * @param context 
	 * @return int
	 */
	public static int getScreenWidth(Context context) {
		// The first nonzero width read is kept for the life of the process, so later calls return
		// it even if the display reports a different width.
		if (ToolUtil.screenWidth == 0) {
			if (context == null) {
				// A null context returns 0 without caching, so a later call with a real context
				// can still fill the cache.
				return 0;
			}
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			ToolUtil.screenWidth = display.getWidth();
		}
		return ToolUtil.screenWidth;
	}

	/**
	 * 解析query
	 * 
	 * @param query
	 * @return
	 */
	public static Map<String, String> getQueryMap(String query) {
		// Null or empty input gives null rather than an empty map, so callers must check for null.
		if (TextUtils.isEmpty(query)) {
			return null;
		}
		// No URL decoding is done, and a repeated name keeps only its last value. For example,
		// "a=1&a=2" maps a to "2".
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			// A limit of -1 keeps trailing empty strings, so "z=" gives ["z", ""]. Only the text
			// up to a second '=' is kept. For example, "x=1&y&z=" becomes {x=1, y=, z=}, and
			// "k=a=b" maps k to "a".
			String[] pair = param.split("=", -1);
			String name = pair[0];
			String value = pair.length > 1 ? pair[1] : "";
			map.put(name, value);
		}
		return map;
	}

	/**
	 * 
	 * @Description: 设置子视图可见与否
	 * @param view
	 * @param visibility
	 */
	public static void setVisibility(View view, int visibility) {
		if (view == null) {
			return;
		}
		// Any value other than the three View constants leaves the views unchanged.
		if ((visibility != View.GONE) && (visibility != View.VISIBLE) && (visibility != View.INVISIBLE)) {
			return;
		}
		// Only direct children are changed; grandchildren inside nested groups keep their own
		// visibility.
		if (view instanceof ViewGroup) {
			ViewGroup v = (ViewGroup) view;
			int childCount = v.getChildCount();
			if (childCount != 0) {
				for (int i = 0; i < childCount; i++) {
					View childView = v.getChildAt(i);
					if (childView != null) {
						childView.setVisibility(visibility);
					}
				}
			}
		}
		// The view itself is set after its children.
		view.setVisibility(visibility);
	}

	/**
	 * 将抓取到的信息转化成字符串
	 * 
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	public static String inStream2String(InputStream inputStream) throws Exception {
		// Reads in 1 KB chunks until end of stream. The stream is not closed here, and the bytes
		// are decoded with the platform default charset.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		return new String(baos.toByteArray());
	}

	/**
	 * 
	 * 
	 * @Description:判断是否有sd卡
	 * @return boolean
	 */
	public static boolean checkSdcard() {
		String state = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED. A mounted card that cannot be
		// written to still returns false.
		if ("mounted".equals(state) && (Environment.getExternalStorageDirectory().canWrite())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * 
	 * @Description: 是否连接网络
	 * @param context
	 * @return boolean
	 */
	public static boolean isConnectToNetwork(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		// Needs a non-null active network that reports both available and connected; otherwise
		// false.
		if ((info != null) && (info.isAvailable()) && (info.isConnected())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @Description: 返回安装时的版本号
	 * @param context
	 * @return String
	 */
	public static String getVersionName(Context context) {
		// The version text comes from a string resource, not from the package manager.
		return context.getString(R.string.version);
	}

	/**
	 * Returns a 32-character hex token kept under "DEVICE_TOKEN" in the "client_preferences"
	 * store. If no usable token is stored, it builds one from device identifiers and saves it, so
	 * later calls return the same value.
	 */
	public static String getDeviceToken(Context context) {
		String deviceToken = "";
		if (context == null) {
			return deviceToken;
		}

		String PREFS_NAME = "client_preferences";
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs == null) {
			return deviceToken;
		}
		// 判断值是否为空

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		deviceToken = sharedPrefs.getString("DEVICE_TOKEN", null);
		// A stored token is reused only if it is non-blank and not made up only of '0' characters.
		if (deviceToken != null && deviceToken.trim().length() != 0 && !deviceToken.matches("0+")) {
			deviceToken = sharedPrefs.getString("DEVICE_TOKEN", null);
	
		} else {

			final String tmDevice, tmSerial, androidId;
			// Prefixing "" turns a null identifier into the text "null", so hashCode below never
			// sees null.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

			// The high 64 bits come from the Android ID hash, and the low 64 bits combine the
			// device ID hash with the SIM serial hash.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			// Removing the dashes from the 36-character UUID form leaves 32 hex digits.
			deviceToken = deviceUuid.toString().replaceAll("-", "");

			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("DEVICE_TOKEN", deviceToken);
			// commit writes synchronously, so the token is stored before this method returns.
			editor.commit(); // 应用更改
		}

		return deviceToken;
	}

	/**
	 * 
	 * @Description: 获得手机型号
	 * @return String
	 */
	public static String getPhoneVersion() {
		String phoneVersion = Build.MODEL;
		return phoneVersion;
	}

	/**
	 * 
	 * @Description: 获得手机系统版本号
	 * @return String
	 */
	public static String getSystemVersion() {
		// Build.VERSION.SDK is the API level as text; for example, level 10 gives "Android-10".
		String phoneVersion = Build.VERSION.SDK;
		return "Android-" + phoneVersion;
	}

	/**
	 * 创建目录. 如果目录已经存在或创建成功, 返回 true; 否则返回 false
	 * 
	 * @param directory
	 * @return successfull
	 */
	public static boolean createDirectory(String directory) {
		boolean successfull = false;
		// Blank input (as judged by Utilities.isBlank) returns false without touching the file
		// system.
		if (!Utilities.isBlank(directory)) {
			try {
				File dir = new File(directory);
				// mkdir creates only the last path component, so the parent must already exist.
				// Any throwable is swallowed and reported as false.
				if (dir.exists() || dir.mkdir()) {
					successfull = true;
				}
			} catch (Throwable throwable) {
			}
		}
		return successfull;
	}

	/**
	 * 创建应用所需目录.
	 */
	public static void createAppDirectory() {
		try {
			try {
				// The base directory is created first because each later mkdir creates only one
				// level. Its result is not checked.
				createDirectory(AppConstants.APP_BASE_DIR);

				File dir = new File(AppConstants.DOWNLOAD_DIR);
				if (!dir.exists()) {
					if (!dir.mkdir()) {
						// A failed mkdir throws here, which skips every directory after it. The
						// inner catch drops the exception silently, so the outer Logger call is
						// reached only by non-Exception throwables.
						throw new Exception("目录不存在，创建失败！" + AppConstants.DOWNLOAD_DIR);
					}
				}

				dir = new File(AppConstants.PLAYER_DIR);
				if (!dir.exists()) {
					if (!dir.mkdir()) {
						throw new Exception("目录不存在，创建失败！" + AppConstants.PLAYER_DIR);
					}
				}

				dir = new File(AppConstants.LOG_DIR);
				if (!dir.exists()) {
					if (!dir.mkdir()) {
						throw new Exception("目录不存在，创建失败！" + AppConstants.LOG_DIR);
					}
				}

				dir = new File(AppConstants.UPDATE_DIR);
				if (!dir.exists()) {
					if (!dir.mkdir()) {
						throw new Exception("目录不存在，创建失败！" + AppConstants.UPDATE_DIR);
					}
				}

				dir = new File(AppConstants.FILE_DIR_PATH);
				if (!dir.exists()) {
					if (!dir.mkdir()) {
						throw new Exception("目录不存在，创建失败！" + AppConstants.FILE_DIR_PATH);
					}
				}

				dir = new File(AppConstants.COM_AUDIO_FILE_DIRECTORY);
				if (!dir.exists()) {
					if (!dir.mkdir()) {
						throw new Exception("目录不存在，创建失败！" + AppConstants.COM_AUDIO_FILE_DIRECTORY);
					}
				}

				dir = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
				if (!dir.exists()) {
					if (!dir.mkdir()) {
						throw new Exception("目录不存在，创建失败！" + AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
					}
				}
			} catch (Exception exception) {
			}
		} catch (Throwable throwable) {
			Logger.log("createAppDirectory", throwable.getMessage(), true);
		}
	}

	/***************************************************************************
	 * 判断是否有SIM卡
	 * 
	 * @param context
	 * @return
	 */
	public static String isSimExist(Context context) {

		// Only a ready SIM returns "1". The listed error states return Chinese status text, and
		// any state not listed returns "".
		String sim = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// 返回卡的状态
		int simState = tm.getSimState();
		switch (simState) {
			case TelephonyManager.SIM_STATE_ABSENT:
				sim = "检测不到SIM卡";
				break;
	
			case TelephonyManager.SIM_STATE_UNKNOWN:
				sim = "未知状态";
				break;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				sim = "需要PIN解锁";
				break;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				sim = "需要PUN解锁";
				break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				sim = "需要NetworkPIN解锁";
				break;
			case TelephonyManager.SIM_STATE_READY:
				sim = "1";
				break;
		}
		return sim;
	}

	/**
	 * 将字节数组转换为补零的十六进制字符串
	 * 
	 * @param bytes
	 * @return
	 */
	public static String hexString(byte[] bytes) {
		// BigInteger(1, …) treats the bytes as a positive number, and the width of two digits per
		// byte restores leading zeros. For example, {0x00, 0x0f} gives "000f", and a 16-byte MD5
		// digest gives 32 digits.
		return String.format("%0" + (bytes.length << 1) + "x", new BigInteger(1, bytes));
	}

	/**
	 * 
	 * @Description: MD5
	 * @param in
	 * @return String
	 */
	public static String md5(InputStream in) {
		String retValue = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int byteCount;
			// Reads 8 KB at a time until read returns -1 or 0. The stream is not closed here.
			while ((byteCount = in.read(buffer)) > 0) {
				md5.update(buffer, 0, byteCount);
			}
			retValue = hexString(md5.digest());
		}
		catch (IOException e) {
			// I/O errors are rethrown unchecked. If the MD5 algorithm is unavailable, the method
			// returns "".
			throw new RuntimeException(e);
		}
		catch (NoSuchAlgorithmException e) {

		}
		return retValue;
	}

	/**
	 * 
	 * 
	 * @Description: 字符串的MD5, 为空时返回 "playUrl is null"
	 * @param string
	 * @return String
	 */
	public static String md5(String string) {
		// Null or empty input returns this fixed sentence instead of a hash. Other strings are
		// hashed as their default-charset bytes.
		if (string == null || "".equalsIgnoreCase(string)) {
			return "playUrl is null";
		}
		return md5(new ByteArrayInputStream(string.getBytes()));
	}

	/**
	 * 
	 * 
	 * @Description: 获取屏幕的宽
	 * @param activity
	 * @return int
	 */
	public static int getScreenWidth(Activity activity) {
		// Shares the width cache with the Context overload. The activity must be non-null when the
		// cache is empty.
		if (ToolUtil.screenWidth == 0) {
			android.view.Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
			ToolUtil.screenWidth = display.getWidth();
		}
		return ToolUtil.screenWidth;
	}

	/**
	 * 
	 * 
	 * @Description: 获取屏幕的高
	 * @param activity
	 * @return int
	 */
	public static int getScreenHeight(Activity activity) {
		// Shares the height cache with the Context overload. The activity must be non-null when
		// the cache is empty.
		if (ToolUtil.screenHeight == 0) {
			android.view.Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
			ToolUtil.screenHeight = display.getHeight();
		}
		return ToolUtil.screenHeight;
	}

	/**
	 * 
	 * 
	 * @Description: 获取屏幕的高
	 * @param context
	 * @return int
	 */
	public static int getScreenHeight(Context context) {
		// A null context returns 0 without caching.
		if (ToolUtil.screenHeight == 0) {
			if (context == null) {
				return 0;
			}
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			ToolUtil.screenHeight = display.getHeight();
		}
		return ToolUtil.screenHeight;
	}

	/**
	 * 
	 * 
	 * @Description: dp 转 px
	 * @param context
	 * @param dpValue
	 * @return int
	 */
	public static int dp2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive results to the nearest pixel. For example,
		// 11 dp at density 1.5 gives 16.5 + 0.5 = 17.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 
	 * 
	 * @Description: px 转 dp
	 * @param context
	 * @param pxValue
	 * @return int
	 */
	public static int px2dp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in reverse. For example, 17 px at density 1.5 gives 11.33 + 0.5, which
		// truncates to 11 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * integer type of seconds to format time
	 * 
	 * @param time
	 * @return sRet Time format string
	 */
	public static String toTime(double time) {

		String sRet;
		// Formats seconds as HH:MM:SS from one hour up and as MM:SS below that; hours are not
		// capped. For example, 3725 gives "01:02:05" and 45.7 gives "00:45".
		if (time >= 3600) {
			int hour = (int) (time / 3600);
			int temp = (int) (time % 3600);
			if (temp >= 60) {
				int mimute = temp / 60;
				int second = temp % 60;
				sRet = ((hour < 10 ? "0" + hour : "" + hour) + ":" + (mimute < 10 ? "0" + mimute : "" + mimute) + ":" + (second < 10 ? "0" + second : "" + second));
			} else {
				// Fewer than 60 seconds past the hour gives a minutes field of "00". For example,
				// 3605 gives "01:00:05".
				sRet = ((hour < 10 ? "0" + hour : "" + hour) + ":" + (temp < 10 ? "00:0" + temp : "00:" + temp));
			}
		} else if (time >= 60) {
			int minute = (int) (time / 60);
			int second = (int) (time % 60);
			sRet = ((minute < 10 ? "0" + minute : "" + minute) + ":" + (second < 10 ? "0" + second : "" + second));
		} else {
			if (time < 10) {
				// Fractional seconds are truncated, not rounded.
				sRet = ("00:0" + (int) time);
			} else {
				sRet = ("00:" + (int) time);
			}
		}

		return sRet;

	}

	/**
	 * Turns a past time in epoch milliseconds into "N <unit> ago" text using the largest unit that
	 * is nonzero. 31104000 is 360 days of 86400 seconds, and 2592000 is 30 days. For example, 90
	 * days ago gives lmonth = 3, which yields "3个月前". Less than a minute gives "刚刚".
	 */
	public static String convertL2DFeed(long time) {
		String returnDate = "";
		long t = System.currentTimeMillis() - time;

		t /= 1000;// 得到秒

		long ldiff = t / 31104000;// 时长：年
		long lmonth = t / 2592000;// 时长：月
		long lday = t / 86400;// 时长：天
		long lhour = t % 86400 / 3600;// 时长：时
		long lminute = t % 3600 / 60;// 时长：分
		long lsecond = t % 60 / 60;// 时长：秒

		StringBuffer times = new StringBuffer();
		if (ldiff != 0) {// 当相隔时间为年的时候，显示为年
			times.append(ldiff + "年");
			returnDate = times.toString() + "前";
		} else if (ldiff == 0 && lmonth != 0) {// 当相隔时间为月的时候，显示为月
			times.append(lmonth + "个月");
			returnDate = times.toString() + "前";
		} else if (lmonth == 0 && lday != 0) {// 当相隔时间为天的时候，显示为天
			times.append(lday + "天");
			returnDate = times.toString() + "前";
		} else if (lday == 0 && lhour != 0) {// 当相隔时间为小时的时侯，显示为小时
			times.append(lhour + "小时");
			returnDate = times.toString() + "前";
		} else if (lhour == 0 && lminute != 0) {// 当相隔时间为分的时候，显示为分
			times.append(lminute + "分钟");
			returnDate = times.toString() + "前";
		} else if (lminute == 0 && lsecond != 0) {// 当相隔时间为秒的时候，显示为秒
			times.append(lsecond + "秒");
			returnDate = times.toString() + "前";
		} else {
			returnDate = "刚刚";
		}
		return returnDate;
	}

	// 字节转换为M
	public static String getSize(long l) {
		// 1048576 is 1024 × 1024, so 1572864 bytes gives "1.5M". String.format uses the default
		// locale's decimal separator.
		long k = 1048576;
		double newf = l / (double) k;
		return String.format("%.1f", newf) + "M";

	}

	/**
	 * integer type of seconds to format time
	 * 
	 * @param time
	 * @return sRet Time format string
	 */
	public static String toTime(long time) {

		String sRet;
		// Same layout as toTime(double), for whole seconds. For example, 59 gives "00:59" and 7200
		// gives "02:00:00".
		if (time >= 3600) {
			int hour = (int) (time / 3600);
			int temp = (int) (time % 3600);
			if (temp >= 60) {
				int mimute = temp / 60;
				int second = temp % 60;
				sRet = ((hour < 10 ? "0" + hour : "" + hour) + ":" + (mimute < 10 ? "0" + mimute : "" + mimute) + ":" + (second < 10 ? "0" + second : "" + second));
			} else {
				sRet = ((hour < 10 ? "0" + hour : "" + hour) + ":" + (temp < 10 ? "00:0" + temp : "00:" + temp));
			}
		} else if (time >= 60) {
			int minute = (int) (time / 60);
			int second = (int) (time % 60);
			sRet = ((minute < 10 ? "0" + minute : "" + minute) + ":" + (second < 10 ? "0" + second : "" + second));
		} else {
			if (time < 10) {
				sRet = ("00:0" + time);
			} else {
				sRet = ("00:" + time);
			}
		}

		return sRet;

	}

	/**
	 * 
	 * 
	 * @Description: 格式化时间, 时间不大于0时使用当前时间
	 * @param aTime
	 * @param style 时间格式,G年代（AD）,M月,d日，H,h时,m分,s秒
	 * @return String
	 */
	public static String formatTime(long aTime, String style) {
		long curTime;
		// A zero or negative time formats the current moment. A new SimpleDateFormat is built on
		// each call, so no formatter is shared between calls. An invalid style throws
		// IllegalArgumentException.
		if (aTime <= 0) {
			curTime = System.currentTimeMillis();
		} else {
			curTime = aTime;
		}
		SimpleDateFormat formatter = new SimpleDateFormat(style);
		Date curDate = new Date(curTime);
		String curTimeStr = formatter.format(curDate);
		return curTimeStr;
	}

	/**
	 * integer type of seconds to format time
	 * 
	 * @param nTime
	 * @return sRet Time format string
	 */
	public static String formatTime(double nTime) {

		String sRet;
		// Gives the same output as toTime(double) for the same input.
		if (nTime >= 3600) {
			int hour = (int) (nTime / 3600);
			int temp = (int) (nTime % 3600);
			if (temp >= 60) {
				int mimute = temp / 60;
				int second = temp % 60;
				sRet = ((hour < 10 ? "0" + hour : "" + hour) + ":" + (mimute < 10 ? "0" + mimute : "" + mimute) + ":" + (second < 10 ? "0" + second : "" + second));
			} else {
				sRet = ((hour < 10 ? "0" + hour : "" + hour) + ":" + (temp < 10 ? "00:0" + temp : "00:" + temp));
			}
		} else if (nTime >= 60) {
			int minute = (int) (nTime / 60);
			int second = (int) (nTime % 60);
			sRet = ((minute < 10 ? "0" + minute : "" + minute) + ":" + (second < 10 ? "0" + second : "" + second));
		} else {
			if (nTime < 10) {
				sRet = ("00:0" + (int) nTime);
			} else {
				sRet = ("00:" + (int) nTime);
			}
		}

		return sRet;

	}

	/**
	 * // 验证邮箱地址是否正确
	 * 
	 * @param email
	 * @return
	 */
	public static boolean verifiEmail(String email) {
		boolean flag = false;
		// matches() must cover the whole string. Leading and trailing whitespace are allowed, and
		// the domain must end in a dot followed by letters.
		String check = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(email);
		flag = matcher.matches();
		return flag;

	}

	/**
	 * // 验证昵称是否正确
	 * 
	 * @param str
	 * @return
	 */
	public static boolean verifiNickName(String str) {
		boolean flag = false;

		// The whole string must be one or more characters from the bracketed class, which includes
		// a CJK range; an empty string fails.
		String check = "^[_A-za-z0-9|一-龥]+$";

		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(str);
		flag = matcher.matches();
		return flag;

	}

	/**
	 * // 验证手机号码
	 * 
	 * @param str
	 * @return
	 */
	public static boolean verifiPhone(String str) {
		boolean flag = false;
		// Accepts exactly 11 digits that start with '1'. For example, "13812345678" matches and
		// "12812345678" does not.
		String check = "^(1[3|4|5|8][0-9])\\d{8}$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(str);
		flag = matcher.matches();
		return flag;
	}

	public static String getSimpleSystemVersion() {
		// Same as getSystemVersion but without the dash, for example "Android10".
		String phoneVersion = Build.VERSION.SDK;
		return "Android" + phoneVersion;
	}
	
	public static String geDeviceInfo(Context ctx){
		// Builds "MODEL/Android-<sdk>/<version resource>".
		StringBuffer deviceId = new StringBuffer();
		deviceId.append(ToolUtil.getPhoneVersion()).append("/");
		deviceId.append(ToolUtil.getSystemVersion()).append("/");
		deviceId.append(ToolUtil.getVersionName(ctx));
		return deviceId.toString();
	}
	
	static String getIncomPlayingAudioFilename(Context context) {
		// startService returns before the service is created, so getInstance may still be null on
		// the first call, in which case the method returns null.
		context.startService(new Intent(context, LocalMediaService.class));
		LocalMediaService localmediaservice = LocalMediaService.getInstance();
		if (localmediaservice != null) {
			String playurl = localmediaservice.getCurrentUrl();
			// Only URLs containing "http" get a name, which is the hex MD5 of the URL. Other URLs
			// and a missing service give null.
			if (playurl != null && playurl.contains("http")) {
				return ToolUtil.md5(playurl);
			}
		}
		return null;
	}

	public static String getIncomPlayingAudioFilename(LocalMediaService localmediaservice) {

		if (localmediaservice != null) {
			String playurl = localmediaservice.getCurrentUrl();
			// Same rule as the Context overload, but uses the service passed in and does not start
			// one.
			if (playurl != null && playurl.contains("http")) {
				return ToolUtil.md5(playurl);
			}
		}
		return null;
	}

	public static int getDelayMinutes(int checkDelay) {

		// Codes 1 to 5 map to 10, 20, 30, 60 and 90 minutes. Any other code, including 0, gives
		// 90.
		int ret = 90;
		switch (checkDelay) {
			case 1:
				ret = 10;
				break;
			case 2:
				ret = 20;
				break;
			case 3:
				ret = 30;
				break;
			case 4:
				ret = 60;
				break;
			case 5:
				ret = 90;
				break;
		}
		return ret;
	}

	// Get the next alarm from now, in milliseconds
	public static long calculateAlarm(int hour, int minute, DaysOfWeek daysOfWeek) {
		Calendar alarmcal = Calendar.getInstance();
		alarmcal.setTimeInMillis(System.currentTimeMillis());

		Calendar nowcal = Calendar.getInstance();
		nowcal.setTimeInMillis(System.currentTimeMillis());
		int currhourOfDay = nowcal.get(Calendar.HOUR_OF_DAY);
		int currminuteOfDay = nowcal.get(Calendar.MINUTE);

		// A time earlier than now, or equal to the current minute, moves to tomorrow. For example,
		// at 08:30 an alarm set for 08:30 fires tomorrow, while one for 09:00 fires today. Seconds
		// and milliseconds are zeroed in both branches.
		if (hour < currhourOfDay || (currhourOfDay == hour && minute <= currminuteOfDay)) {
			alarmcal.add(Calendar.DAY_OF_YEAR, 1);
			alarmcal.set(Calendar.HOUR_OF_DAY, hour);
			alarmcal.set(Calendar.MINUTE, minute);
			alarmcal.set(Calendar.SECOND, 0);
			alarmcal.set(Calendar.MILLISECOND, 0);
		} else {

			alarmcal.set(Calendar.HOUR_OF_DAY, hour);
			alarmcal.set(Calendar.MINUTE, minute);
			alarmcal.set(Calendar.SECOND, 0);
			alarmcal.set(Calendar.MILLISECOND, 0);
		}

		// DaysOfWeek decides how many more days to skip to reach a selected weekday. A result of 0
		// or less keeps the date chosen above.
		int addDays = daysOfWeek.getNextAlarm(alarmcal);
		if (addDays > 0)
			alarmcal.add(Calendar.DAY_OF_WEEK, addDays);

		return alarmcal.getTimeInMillis();

	}

	// Sets the next alarm from now in the alarm manager
	public static void setNextAlarm(Context context) {
		// Always cancels the earlier wake-up broadcast first. PendingIntent matching ignores
		// extras, so the same receiver and request code 0 find the earlier one. The default of -1
		// for hour or minute means no alarm is stored, so only the cancel takes effect.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		SharedPreferences settings = context.getSharedPreferences("alarm_setting", Context.MODE_PRIVATE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("intent_type", "wake_up");
		intent.putExtra("I_APP_ID", AppDataModelManage.getInstance().getId());
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		am.cancel(sender);
		// Get the current alarm
		int hour = settings.getInt("alarm_hour", -1);

		int minute = settings.getInt("alarm_minute", -1);

		int daysOfWeek = settings.getInt("repeat_week_days", 0);

		if (hour >= 0 && minute >= 0) {

			long time = calculateAlarm(hour, minute, new DaysOfWeek(daysOfWeek));

			am.set(AlarmManager.RTC_WAKEUP, time, sender);

			// The toast is shown only when an alarm was actually set. Toast needs a thread with a
			// Looper, so call this from the UI thread.
			Toast.makeText(context, "下一次闹钟设置成功", Toast.LENGTH_SHORT).show();
		}

	}

	// 发送通知测试信息
	public static void makeNotification(Context context, String tickerText, String notifyTitle, String notifyContent) {

		// 获得通知管理器
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// 构建通知
		Notification notification = new Notification();
		// Uses notification ID 1, so each call replaces the previous one. Tapping it brings
		// MainTabActivity to the front with tab_index and soundsIndex set to 0.
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = tickerText;
		notification.when = System.currentTimeMillis();

		Intent intent = new Intent(context, MainTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		intent.putExtra("tab_index", 0);
		intent.putExtra("soundsIndex", 0);

		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

		// 设置通知默认信息；
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// 一点击自动取消，一点击自动取消，即当用户点击之后，该通知主动被删除。
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// 设置通知具体信息
		notification.setLatestEventInfo(context, notifyTitle, notifyContent, pi);

		// 发出通知
		notificationManager.notify(1, notification);
	}

	public static void makePlayNotification(Context context, String tickerText, String notifyTitle, String notifyContent) {

		// 获得通知管理器
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// 构建通知
		Notification notification = new Notification();
		// Uses ID 2, separate from makeNotification's slot, so the two do not replace each other.
		// The tap intent carries no extras.
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = tickerText;
		notification.when = System.currentTimeMillis();

		Intent intent = new Intent(context, MainTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

		// 设置通知默认信息；
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// 一点击自动取消，一点击自动取消，即当用户点击之后，该通知主动被删除。
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// 设置通知具体信息
		notification.setLatestEventInfo(context, notifyTitle, notifyContent, pi);

		// 发出通知
		notificationManager.notify(2, notification);
	}

	public static void makeDownloadNotification(Context context, String tickerText, String notifyTitle, String notifyContent, int notificationID) {

		// 获得通知管理器
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// 构建通知
		Notification notification = new Notification();
		// The caller picks the ID, so several download notifications can be shown at once and each
		// can be updated by reusing its ID. The tap intent names no component.
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = tickerText;
		notification.when = System.currentTimeMillis();

		Intent intent = new Intent();
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

		// 设置通知默认信息；
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// 一点击自动取消，一点击自动取消，即当用户点击之后，该通知主动被删除。
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// 设置通知具体信息
		notification.setLatestEventInfo(context, notifyTitle, notifyContent, pi);

		// 发出通知
		notificationManager.notify(notificationID, notification);
	}

	/**
	 * 将图片数据压缩为150x150的JPEG缩略图
	 * 
	 * @param bb
	 * @return
	 */
	public static byte[] imageZoom32(byte[] bb) {
		// Null or empty input is returned as is. Otherwise the image is decoded, scaled and
		// center-cropped to 150×150, and encoded as JPEG at quality 70. The input bitmap is
		// recycled by the thumbnail call. Any exception, such as bytes that do not decode, returns
		// the original array. The log shows whole kilobytes.
		if (bb == null || bb.length == 0)
			return bb;

		try {

			android.graphics.Bitmap com_bitmap = BitmapFactory.decodeByteArray(bb, 0, bb.length);
	
			Bitmap bitmap = ThumbnailUtils.extractThumbnail(com_bitmap, 150, 150, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
			bb = baos.toByteArray();
			Logger.log("压缩后图片大小bitmap.compress：" + (long) (bb.length / 1024));
			baos.close();
		} catch (Exception e) {
		}

		return bb;
	}

	/**
	 * 将一个Bitmap图片大小压缩到32k以下
	 * 
	 * @param bitmap
	 * @return
	 */
	public static byte[] imageZoom32(Bitmap bitmap) {

		// Encodes at JPEG quality 100 and measures whole kilobytes with integer division. Over 32
		// KB, each side is divided by the square root of the size ratio, so the pixel area shrinks
		// by that ratio. Only one scaling pass is made, and the result is not measured again.
		double maxSize = 32.00;
		// 将bitmap放至数组中，意在bitmap的大小（与实际读取的原文件要大）
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] image = baos.toByteArray();
		// 将字节换成KB
		double mid = image.length / 1024;
		// 判断bitmap占用空间是否大于允许最大空间 如果大于则压缩 小于则不压缩
		if (mid > maxSize) {
			// 获取bitmap大小 是允许最大大小的多少倍
			double i = mid / maxSize;
			// For example, a 128 KB encoding gives a ratio of 4 and a square root of 2, so an
			// 800×600 bitmap becomes 400×300.
			float newWidth = (float) (bitmap.getWidth() / (Math.sqrt(i)));
			float newHeight = (float) (bitmap.getHeight() / (Math.sqrt(i)));
			float h = bitmap.getHeight();
			float w = bitmap.getWidth();
			// 定义预转换成的图片的宽度和高度
			// 计算缩放率，新尺寸除原始尺寸
			float scaleWidth = newWidth / w;
			float scaleHeight = newHeight / h;
			// 创建操作图片用的matrix对象
			Matrix matrix = new Matrix();
			// 缩放图片动作
			matrix.postScale(scaleWidth, scaleHeight);
			// The matrix scales the full source rectangle, and the true argument turns on
			// filtering while scaling.
			Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, (int) w, (int) h, matrix, true);
			// 清空原图数据，只保留缩放后的图片
			baos.reset();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			image = baos.toByteArray();
			try {
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.log("压缩后图片大小bitmap.compress：" + (long) (image.length));
		} else {
			try {
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return image;
	}

	/**
	 * 从网络加载数据
	 * @param url 地址
	 * @return 
	 */
	public static byte[] loadByteArrayFromNetwork(String url) {
		// Runs a blocking GET through the application's shared HttpClient and returns the entity
		// bytes whatever the status code. A missing application instance or any exception returns
		// null.
		byte[] bs = null;
		HttpClient mClient = null;
		MyApplication mainApp = (MyApplication) MyApplication.getMyApplicationContext();
		if (mainApp != null) {
			try {
				mClient = mainApp.getHttpClient();
				// 从网络获取
				HttpGet method = new HttpGet(url);
				HttpResponse httpResponse = mClient.execute(method);
				// 得到应答内容
				HttpEntity entity = httpResponse.getEntity();
				// 读取内容
				bs = EntityUtils.toByteArray(entity);
			} catch (Exception e) {
			}

		}
		return bs;
	}

	public static ProgressDialog createProgressDialog(Context context, int style, boolean isIndeterminate, boolean isCanCancel) {
		// The dialog is only configured here; the caller must show it.
		ProgressDialog dlg = new ProgressDialog(context);
	
		dlg.setProgressStyle(style);
		dlg.setIndeterminate(isIndeterminate);
		dlg.setCancelable(isCanCancel);
		return dlg;

	}
	
	/**
	 * 获取分享的字符串长度，中文占有两个长度 ，英文字母占有一个长度
	 * @param s
	 * @return
	 */
	public static int getShareContentLength(String s) {  
	    // Chinese characters count 1 each, and all other characters together count half their
	    // number, rounded down. For example, "你好ab c" has 2 + 3/2, which gives 3.
	    int countEn = 0, countCn = 0;
	    char[] c = s.toCharArray();
	    for (int i = 0; i < c.length; i++) {  
	        if (isChineseChar(c[i])) {  
	            countCn++;
	        } else {  
	            countEn++;  
	        }  
	    }  
	    return countCn + countEn / 2;  
	}

	public static boolean isChineseChar(char c) {  
	    // Any character that encodes to more than one byte in the default charset counts. Under
	    // UTF-8 that includes every non-ASCII character, such as accented Latin letters.
	    return String.valueOf(c).getBytes().length > 1;  
	}
	
	public static boolean  isTrue(String value){
		// Only null, "", "null" and "false" are false, compared case-sensitively. Anything else,
		// including "0" and "FALSE", is true.
		if(value==null||value.equals("")||value.equals("null")|| value.equals("false")){
			return false;
		}
			
		return true;
	}

	
	/**
	 * 事件统计
	 * @param context
	 * @param eventID
	 */
	public static void onEvent(Context context, String eventID) {
		// Sends the event to the analytics agent and logs it through Logger.e.
		MobclickAgent.onEvent(context, eventID);
		Logger.e(TAG, "事件统计" + eventID);

	}
	
	/**
	 * 事件统计
	 * @param context
	 * @param eventID
	 */
	public static void onEvent(Context context, String eventID, String label){
		// Same as the two-argument form, with a label attached to the event.
		MobclickAgent.onEvent(context, eventID, label);
		Logger.e(TAG, eventID + ":" + label);
	}
	
	/**
	 * 
	 * @Description: 历史记录的播放进度文字
	 * @param value
	 * @param alltime
	 * @return String
	 */
	public static String toTimeForHistory(double value,double alltime) {
		String sRet;
		// A position at or beyond the total length reports that playback finished. Otherwise the
		// Chinese 时/分/秒 text is built from the same split as toTime. For example, 3725 of 4000
		// gives "已播放到01时02分05秒".
		if(value>=alltime){
			sRet = "已播放完";
		}else if (value >= 3600) {
			int hour = (int) (value / 3600);
			int temp = (int) (value%3600);
			if (temp >= 60) {
				int mimute = temp / 60;
				int second = (int) (value % 60);
				sRet = "已播放到" + (hour < 10 ? "0" + hour : "" + hour) + "时"+ (mimute < 10 ? "0" + mimute : "" + mimute)
						+ "分" + (second < 10 ? "0" + second : "" + second)+"秒";
			}else{
			sRet = "已播放到"+(hour < 10 ? "0" + hour : "" + hour) + "时"  + (temp < 10 ? "00分0" + temp : "00分" + temp)+"秒";
			}
		} else if (value >= 60){
			int mimute = (int) (value / 60);
			int second = (int) (value % 60);
			sRet = "已播放到" + (mimute < 10 ? "0" + mimute : "" + mimute) + "分"
					+ (second < 10 ? "0" + second : "" + second)+"秒";
		} else {
			sRet = "已播放到"+(value < 10 ? "00分0" + (int)value+"秒" : "00分" + (int)value+"秒");
		}

		return sRet;
	}
	
	
	/**
	 * 
	 * @Description: 在顶层Activity的UI线程显示Toast
	 * @param message
	 */
	
	public static void showToast(final String message) {
	    
	    // With no top activity available, the message is dropped. Otherwise it is posted to that
	    // activity's UI thread, so this can be called from any thread.
	    if (MyApplication.isTopActivityAvaliable()) {
	        MyApplication.mTopActivity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                Toast.makeText(MyApplication.mTopActivity, message, Toast.LENGTH_SHORT).show();
	            }

	        });
	    }
	}

}
