package com.ximalaya.subting.android;

import android.os.Environment;

/**
 * 应用程序常量
 */
public class AppConstants {

	/** 快牙随身听定制版 **/
	public static boolean IS_KUAI_YA = false;

	/** true 时使用测试服务器 **/
	public static boolean isTest = false;

	/** 首次启动时是否弹出 3G/2G 网络使用提示 **/
	public static boolean IS_TO_ASK_3G_AUTHORITY = false;

	/** 网络音频是否经过缓存代理（取不到时长时由播放器关闭） **/
	public static boolean IS_PROXY_ENABLE = true;

	/** 缓存代理的缓冲控制：开始播放后打开，拖动和重试期间关闭 **/
	public static boolean IS_BUFFER_CONTROL_ENABLE = false;

	/** 打开 MainTabActivity 时要显示的 Fragment 类（Intent extra 键） **/
	public static final String FRAGMENT_CLASS_NAME = "fragment_class_name";

	/** 打开 MainTabActivity 时传给该 Fragment 的参数（Intent extra 键） **/
	public static final String FRAGMENT_BUNDLE = "fragment_bundle";

	/** 服务器环境标识，用作设备 cookie 名的前缀 **/
	public static final int environmentId = 1;

	/** 列表每页条数 **/
	public static final int mPageSize = 30;

	/** 应用在 SD 卡上的根目录 **/
	public static final String APP_BASE_DIR = Environment.getExternalStorageDirectory() + "/subting";

	/** 以下目录由 ToolUtil.createAppDirectory() 依次逐级创建 **/
	public static final String DOWNLOAD_DIR = APP_BASE_DIR + "/download";
	public static final String PLAYER_DIR = APP_BASE_DIR + "/player";
	public static final String LOG_DIR = APP_BASE_DIR + "/log";
	public static final String UPDATE_DIR = APP_BASE_DIR + "/update";
	public static final String FILE_DIR_PATH = APP_BASE_DIR + "/files";
	/** 缓存代理：已完整缓存的音频 **/
	public static final String COM_AUDIO_FILE_DIRECTORY = PLAYER_DIR + "/complete";
	/** 缓存代理：正在缓存的音频（.chunk/.index） **/
	public static final String INCOM_AUDIO_FILE_DIRECTORY = PLAYER_DIR + "/incomplete";

	/** 内置存储卡上的默认下载目录 **/
	public static final String INTERNAL_DOWNLOAD_DIR = DOWNLOAD_DIR;

	/** 图片缓存目录 **/
	public static final String CACHE_DIR = APP_BASE_DIR + "/images";

	/** 积分配置 **/
	public static class ScoreConfig {
		/** 初始积分（原值无从得知；积分是下载专辑的门槛，不预送） **/
		public static final int INIT_SCORE = 0;
	}
}
