/*
 * Keeps one process-wide MediaPlayer and a numeric playback state (0 idle through 9 released) that
 * the control methods check before they touch the player. Installing a source resets per-track
 * state and calls prepareAsync. onPrepared then seeks to a saved position or starts playback, and
 * onSeekComplete starts playback after a seek. Errors, network changes and bad durations come back
 * through replay, which reloads the playlist's current source. Start, pause, stop and completion
 * keep the wake lock, WiFi lock, audio focus, the progress ticker, the foreground notification and
 * the registered listeners in step with that state.
 */
package com.ximalaya.subting.android.service.play;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.fragment.play.PlayerNewFragment;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.pm.TingWifiManager;
import com.ximalaya.subting.android.pm.WakeLockManager;
import com.ximalaya.subting.android.transaction.proxy.StreamProxy;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MemorySpaceUtil;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.OutputUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 媒体播放类，里面主要是同步方法, 维护进程内作为音源的MediaPlayer实例, 单例
 * 
 * 全部播放状态在本类中维护
 * 
 */
@TargetApi(16)
public class TingMediaPlayer implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener {
	/**
	 * Lazily created singleton. It is volatile so the double-checked lock in getTingMediaPlayer
	 * hands other threads a fully built instance. release sets it back to null.
	 */
	private static volatile TingMediaPlayer tingMediaPlayer = null;
	/**
	 * Guards creation and teardown of the singleton. It is separate from the instance monitor that
	 * the synchronized control methods hold.
	 */
	private final static Object INSTANCE_LOCK = new Object();

	/**
	 * Context from the first getTingMediaPlayer call; later calls ignore their argument. Used for
	 * system services, broadcasts and receiver registration.
	 */
	private Context appContext = null;
	/**
	 * Caching proxy that turns http sources into local URIs. It is obtained in setupMediaPlayer
	 * and used by both install paths.
	 */
	private volatile StreamProxy mProxy = null;
	/**
	 * Set to null by release. Every method checks it for null first, so calls after release just
	 * return their defaults.
	 */
	public volatile MediaPlayer mediaplayer = null;

	// 播放状态: 0 空闲, 1 准备中, 2 已调用prepareAsync, 3 准备完毕, 4 播放中,
	// 5 暂停, 6 停止, 7 播放完成, 8 出错, 9 已释放
	public volatile int mediaPlayerState = 0;

	/**
	 * Focus is requested with pafcl in start and abandoned in pause, or in pafcl itself on a
	 * permanent loss.
	 */
	private AudioManager audioManager;// 音频焦点

	/**
	 * Registered with mPhoneStateListener in initListener and unregistered in removeListener.
	 */
	private TelephonyManager telephonyManager;

	/**
	 * Refreshed on every connectivity broadcast, together with netInfo below.
	 */
	private ConnectivityManager connectivityManager;

	private NetworkInfo netInfo;
	/**
	 * Built once by createNotificationPlayerController and then only updated. Null means no player
	 * notification is showing, and then the next/previous notification actions do nothing.
	 */
	public Notification notification = null;

	/**
	 * Handler bound to the thread that created the singleton; it runs the self-posting progress
	 * ticker.
	 */
	protected final Handler mUiHandler = new Handler();

	/**
	 * Set only when a ringing or off-hook call paused playback, so the idle call state resumes
	 * only playback that a call interrupted.
	 */
	private boolean telPauseFlag = false;

	/**
	 * Last buffering percent, kept in 0..100. onPrepared forces it to 100 for local files, and
	 * makeNotificationAtNetworkChanged uses it to estimate how much playing time is buffered.
	 */
	public volatile int bufferingPercent = 0;

	/**
	 * Tells onPrepared and onSeekComplete whether to call start. A seek that completes while it is
	 * false sets it back to true, so it suppresses only one auto-start.
	 */
	public boolean installToStart = true;

	/**
	 * Example: installAudioSource with startPos 90 stores 90000. onPrepared seeks there only if it
	 * is below the duration, then clears it.
	 */
	private int startPlayPosition = 0; // 下一次准备好开始播放的时候应该寻找的位置, 单位毫秒
										// 这个参数主要是为在onPrepared中接下来的操作服务的

	// -----------------------------------------------------------------------

	private int netChangedReplayState = 0; // replay的四种状态:

	// // 0:表示未进行replay；

	// // 1:replay时网络出错，临时先暂停播放；

	// // 2:已经恢复网络，重新replay；

	// 3:已接入缓冲控制。

	private int saveLastPositon = 0;

	/**
	 * Together with saveLastPositon, holds the state and position saved before a network-driven
	 * reload. If the saved state was 5 (paused), onSeekComplete does not resume; the default 4
	 * means playing.
	 */
	private int saveLastPlayerStatus = 4;

	/**
	 * Target of the last accepted seek. The progress ticker seeks back to it when the reported
	 * position runs far past the duration.
	 */
	private int lastSeekPosition = 0;

	/**
	 * True from updateOnStartPlayLogo until updateOnLogoPlayFinished, while the logo clip plays
	 * after a long track.
	 */
	public boolean isPlayingAds = false;

	/**
	 * Set right after mediaplayer.seekTo and cleared in onSeekComplete or onError. While it is
	 * true, start, pause, stop and seekTo return -1 and do nothing.
	 */
	public boolean seeking = false;

	/**
	 * Separate player for the logo clip. Its own completion or error listener releases it, and so
	 * does resetStatus when a new source is installed.
	 */
	private MediaPlayer adsPlayer = null;

	/**
	 * Last position seen while audio was playing; resetStatus clears it together with mDuration.
	 */
	public int mCurrentPosition=0;

	/**
	 * Duration cached in onPrepared; 0 until then and after resetStatus.
	 */
	public int mDuration=0;

	/**
	 * Only a permanent focus loss is handled, and only by abandoning focus. Playback itself is not
	 * paused here, and transient losses are ignored.
	 */
	private AudioManager.OnAudioFocusChangeListener pafcl = new AudioManager.OnAudioFocusChangeListener() {// 焦点监听
			@Override
			public void onAudioFocusChange(int focusChange) {
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					if (audioManager != null) {
						audioManager.abandonAudioFocus(pafcl);
					}
				}
			}
		};

	/**
	 * Progress ticker. It reposts itself while mediaplayer is non-null; start starts it, and
	 * pause, seekTo, completion and every install remove it.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mediaplayer != null) {
				int currentPosition = getCurrentPosition();
				int totalDuration = getDuration();
				// Times the next tick just past the next whole second. At position 12340 ms, 12340
				// % 1000 = 340, so the delay is 1050 - 340 = 710 ms and the next tick lands near
				// 13050 ms.
				long delayTime = 1050 - currentPosition % 1000;
				if (currentPosition > 0 && totalDuration > 0) {
					// A position above 1.5 times the duration is treated as bogus. For example, a
					// 200000 ms track accepts positions up to 299999 ms.
					if (currentPosition < 1.5 * totalDuration) {

						// Listeners get progress only while audio is actually playing, but the
						// network check below runs on every tick.
						if (mediaplayer.isPlaying()) {
							mCurrentPosition = currentPosition;
							updateOnPlayProgressUpdate(currentPosition,
									totalDuration);
						}
						// 提前提醒用户网络切换
						makeNotificationAtNetworkChanged();
					} else {
						// 这种情况下, MediaPlayer很可能已经进入了OnCompletion的后续流程，seekTo会引发IllegalStateException
						// 但是, 还是好的, 最终又调用OnCompletion继续按照正常流程运行
						seekTo(lastSeekPosition);
						// After the corrective seek, wait a full second rather than aligning to
						// the second boundary.
						delayTime = 1000;
					}
				}
				// Reposts even when the position or duration is still 0, so the ticker keeps
				// polling while a stream loads.
				mUiHandler.postDelayed(mUpdateTimeTask, delayTime);
			}
		}
	};

	/**
	 * Re-posts the notification once an image has loaded into it, but only on API 16+ and only
	 * when an expanded view is set.
	 */
	private ImageManager2.DisplayCompleteCallback mRemoteViewCallback = new ImageManager2.DisplayCompleteCallback() {

		@Override
		public void onCompleteDisplay() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
					&& notification != null
					&& notification.bigContentView != null) {
				NotificationManager nm = (NotificationManager) appContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Id 3 is the same id that startForeground and every other notify/cancel here use,
				// so each call replaces the one player notification.
				nm.notify(3, notification);
			}
		}
	};

	/**
	 * 下面是需要维护的委托
	 */
	public List<OnPlayerStatusUpdateListener> mPlayerStatusUpdateListenerList = new ArrayList<TingMediaPlayer.OnPlayerStatusUpdateListener>();

	/**
	 * Private, so only getTingMediaPlayer creates it. The player is configured before the
	 * receivers and the phone listener are registered, so any callback that reaches mediaplayer
	 * finds it set up.
	 */
	@SuppressWarnings("deprecation")
	private TingMediaPlayer(Context context) {
		this.appContext = context;
		mediaplayer = new MediaPlayer();

		setupMediaPlayer();
		initListener();
	}

	/**
	 * Double-checked locking. The first read skips the lock once the instance exists; the second
	 * check inside the lock stops two threads from both constructing. The context of the first
	 * call wins.
	 */
	public final static TingMediaPlayer getTingMediaPlayer(Context appContext) {

		if (tingMediaPlayer == null) {
			synchronized (INSTANCE_LOCK) {
				if (tingMediaPlayer == null) {
					tingMediaPlayer = new TingMediaPlayer(appContext);
				}
			}
		}

		return tingMediaPlayer;
	}

	/**
	 * Sets CPU wake mode and the music stream, and sends every player callback to this instance.
	 * The listeners belong to the MediaPlayer object, so a new MediaPlayer would need this again.
	 */
	private final void setupMediaPlayer() {
		if (mediaplayer != null) {
			mediaplayer.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK); // 允许休眠下使用cpu
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC); // 音乐音频流
			// 事件回调
			mediaplayer.setOnCompletionListener(this);
			mediaplayer.setOnPreparedListener(this);
			mediaplayer.setOnBufferingUpdateListener(this);
			mediaplayer.setOnSeekCompleteListener(this);
			mediaplayer.setOnInfoListener(this);
			mediaplayer.setOnErrorListener(this);
			// Fetched here so that installAudioSource and reinstallAudioSource can rewrite http
			// sources through the proxy.
			mProxy = StreamProxy.initInstance();
		}
	}

	/**
	 * These convenience overloads all lead to the four-argument form, which defaults to start
	 * position 0, auto-start and proxying on.
	 */
	public final synchronized void installAudioSource(String audioSrc) {
		installAudioSource(audioSrc, 0, true);
	}

	public final synchronized void installAudioSource(String audioSrc, int start) {
		installAudioSource(audioSrc, start, true);
	}

	public final synchronized void installAudioSource(String audioSrc,
			boolean toStart) {
		installAudioSource(audioSrc, 0, toStart);
	}

	public final synchronized void installAudioSource(String src, int startPos,
			boolean toStart) {
		installAudioSource(src, startPos, toStart, true);
	}

	/**
	 * 
	 * @param audioSrc
	 * @param startPos
	 *            上次播放的进度, 单位秒
	 * @param toStart
	 *            准备就绪后是否主动开始播放
	 * @param useProxy
	 *            网络音频是否经过缓存代理
	 */
	public final synchronized void installAudioSource(String audioSrc,
			int startPos, boolean toStart, boolean useProxy) {
		// Order matters here. resetStatus clears per-track flags and the logo player, and reset()
		// must come before setDataSource because MediaPlayer accepts a data source only when idle.
		// The state moves 0 → 1 → 2 around prepareAsync.
		if (mediaplayer != null) {

			// Clears per-track flags, stops the ticker and releases any logo player before the new
			// source goes in.
			resetStatus();
			// 根据传过来的上次播放进度设置startPlayPosition, 前提是历史播放开关开启
			if (startPos > 0
					&& SharedPreferencesUtil.getInstance(appContext)
							.getBoolean("historySwitch", true)) {
				// startPos is in seconds, so 75 becomes 75000 ms for onPrepared. With 0, or with
				// the history preference off, startPlayPosition keeps whatever value it already
				// had.
				startPlayPosition = startPos * 1000;
			}

			stopUpdateProgress();

			// reset puts the player back to idle, the only state in which setDataSource is
			// allowed.
			mediaplayer.reset();
			mediaPlayerState = 0;
			OutputUtils.showCurrentTime("1-11");
			// An http source is rewritten to the proxy's local URI only when useProxy is true, the
			// device is on API 9+ and the global proxy flag is on. getDuration can clear that
			// flag, which sends later installs straight to the network.
			try {
				// proxy stuff for cache...
				if (audioSrc.contains("http") && useProxy
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
						&& AppConstants.IS_PROXY_ENABLE) {

					// Start the caching//
					Uri localUri = this.mProxy.createUri(audioSrc, null);

					audioSrc = localUri.toString();
				}

				// Local files are opened and passed by file descriptor. Any other string,
				// including a proxy URI, goes to setDataSource as is.
				if (PlayTools.isLocalAudioSource(audioSrc)) {
					FileInputStream fis = new FileInputStream(audioSrc);
					mediaplayer.setDataSource(fis.getFD());
				} else {
					mediaplayer.setDataSource(audioSrc);
				}

				// States 1 and 2 bracket prepareAsync. If prepareAsync throws, the state stays 1
				// and installToStart keeps its old value.
				mediaPlayerState = 1;
				mediaplayer.prepareAsync();
				mediaPlayerState = 2;
				installToStart = toStart;

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				// On an illegal-state failure, replay rebuilds from the playlist's current source
				// through the proxy. The exception reaches the caller only if that reload also
				// fails.
				if (!replay(true)) {
					throw e;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 更改通知栏的按钮内容
			updateNotifyNextButton();
		}
	}

	/**
	 * 用当前播放列表的音源重新设置MediaPlayer并异步准备, 成功返回0, 否则返回-1
	 * */
	private final synchronized int reinstallAudioSource(boolean useProxy) {
		// Starts at -1, so every failure path, including a blank source, returns it.
		int bRet = -1;
		// Reads the source from the playlist manager instead of taking an argument, so replay
		// always reloads the current track.
		String audioSrc = PlayListControl.getPlayListManager().curPlaySrc; // 直接从实例的属性里获取数据源

		if (mediaplayer == null || Utilities.isBlank(audioSrc)) {
			bRet = -1;
		} else {
			
			mediaplayer.reset();
			mediaPlayerState = 0;
			// Unlike installAudioSource, proxying here also requires external storage and ignores
			// the global proxy flag. Local paths are passed as strings, not file descriptors.
			try {
				// proxy stuff
				if (audioSrc.contains("http") && useProxy
						&& MemorySpaceUtil.isExternalMemoryAvailable()
						&& Build.VERSION.SDK_INT >= 9) {

					// Start the caching//
					Uri localUri = this.mProxy.createUri(audioSrc, null);

					audioSrc = localUri.toString();
				}

				mediaplayer.setDataSource(audioSrc);

				mediaPlayerState = 1;
				mediaplayer.prepareAsync();
				mediaPlayerState = 2;
				// 0 means prepareAsync was accepted. Whether preparation works shows up later in
				// onPrepared or onError.
				bRet = 0;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		return bRet;
	}

	/**
	 * 初始化具体需要监听的东西
	 */
	private void initListener() {
		// Listens for headset plugging, connectivity changes and the four notification actions.
		// The permission argument means only senders holding that permission reach this receiver.
		if (appContext != null) {
			// 初始化音频管理器
			audioManager = (AudioManager) appContext
					.getSystemService(Context.AUDIO_SERVICE);

			// 初始化电话管理
			telephonyManager = (TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Call-state events drive pausing and resuming in mPhoneStateListener.
			telephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.intent.action.HEADSET_PLUG");// 耳机插拔
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");// 网络连接变化
			intentFilter
					.addAction("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE");
			intentFilter
					.addAction("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_NEXT");
			intentFilter
					.addAction("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_PRE");
			intentFilter
					.addAction("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_EXIT");

			// removeListener undoes this registration, so the two must stay paired one to one.
			appContext.registerReceiver(mBroadcastReceiver, intentFilter,
					"com.ximalaya.subting.android.permission.PLAYER_CONTROL", null);
		}
	}

	/**
	 * 移除具体需要监听的东西
	 */
	private void removeListener() {

		// Called only from release, inside the singleton lock, before the singleton is cleared.
		if (appContext != null) {
			appContext.unregisterReceiver(mBroadcastReceiver);
			telephonyManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Runs on the main thread. Each branch turns one broadcast into a control call on this
	 * singleton.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.log("debug_play", "===onReceive===="+action);
			// Exit shuts down the application and then the whole process, so nothing after this
			// branch runs.
			if (action.equals("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_EXIT")) {
				((MyApplication) context.getApplicationContext()).exitApp();
				System.exit(0);
			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) { // 耳机插拔
				// Any state other than 1, including a missing extra that defaults to 0, counts as
				// unplugged and pauses active playback.
				int state = intent.getIntExtra("state", 0);
				if (state != 1) {
					if (mediaplayer != null && mediaplayer.isPlaying()) {

						try {
							pause();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Acts only while the stream is not fully buffered. Losing the network sets
				// recovery state 1; if it comes back on type 1 (the WiFi case) while in state 1,
				// the state and position are saved, the state becomes 2 and the source is reloaded
				// so onPrepared can seek back.
				connectivityManager = (ConnectivityManager) appContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				netInfo = connectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isAvailable()) {
					/* 获取网络连接的类别,具体表现的形式是wifi还是gprs等等 */
					String name = netInfo.getTypeName();

					Logger.d("NetTypeChanged", "当前网络名称：" + name);
					if (bufferingPercent < 100) {

						if (1 == netChangedReplayState) {

							// 网络恢复且为WIFI时, 从断网前的位置重新加载
							if (mediaplayer != null
									&& NetworkUtils.getNetType(appContext) == 1) {

								// 保存当前的状态和播放的位置
								saveLastPlayerStatus = mediaPlayerState;
								saveLastPositon = getCurrentPosition();
								netChangedReplayState = 2;
								replay(true);
							}
						}
					}
				} else {

					// Records the drop. makeNotificationAtNetworkChanged looks for state 1 on
					// every progress tick.
					netChangedReplayState = 1;
				}
			} else if (action
					.equals("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE")) {
				// Paused resumes, playing pauses, and completed reloads from the start through the
				// proxy. Other states, such as preparing, ignore the button.
				if (mediaPlayerState == 5) {
					start();
				} else if (mediaPlayerState == 4) {
					pause();
				} else if (mediaPlayerState == 7) {
					replay(true); // 当前播放已完成的歌曲，又需要重新播放的情况下
				}
			} else if (action.equals("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_NEXT")) {
				// Next and previous act only while the player notification exists, so they do
				// nothing after removeNotifications.
				if (notification != null) {
					LocalMediaService localMusicService = LocalMediaService
							.getInstance();
					if (localMusicService != null) {
						Logger.log("debug_play", "==playNext==05=");
						localMusicService.playNext(true);
					}

				}
			} else if (action.equals("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_PRE")) {
				if (notification != null) {
					LocalMediaService localMusicService = LocalMediaService
							.getInstance();
					if (localMusicService != null) {
						localMusicService.playPrev(true);
					}

				}
			}
		}
	};

	/**
	 * 媒体播放完毕事件监听
	 */

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Handles completion only in state 4, so completions reported in any other state are
		// ignored.
		synchronized (this) {
			if(mediaPlayerState == 4){
				mediaPlayerState = 7;
				stopUpdateProgress();
				Logger.log("dl_seek", "onCompletion:"+getCurrentPosition() + " / "+getDuration());
				updateOnPlayCompleted();
				updateNoification(7);

				// 播放下一首
				if (LocalMediaService.getInstance() != null) {
					// The logo plays only when the position reached the duration and the track is
					// longer than 10 minutes (600000 ms). A 12-minute track that ends normally
					// plays the logo first; a 5-minute track goes straight to the next one.
					if(getCurrentPosition()>=getDuration() && getDuration()>10*60*1000){
						// 开始播放logo
						updateOnStartPlayLogo();
						Logger.log("dl_ads", "updateOnStartPlayLogo");
						// The logo clip gets its own player, created from a raw resource. Its
						// completion path and its error path both release it, notify listeners and
						// move to the next track.
						adsPlayer = MediaPlayer.create(
								MyApplication.getMyApplicationContext(),
								R.raw.ximalaya_logo);
						adsPlayer.start();
						adsPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(
											MediaPlayer mediaplayer) {
										Logger.log("dl_ads",
												"updateOnAdsComplete");
										updateOnLogoPlayFinished();

										if (adsPlayer != null) {
											adsPlayer.release();
											adsPlayer = null;
										}

										LocalMediaService localMusicService = LocalMediaService
												.getInstance();
										if (localMusicService != null) {
											Logger.log("debug_play",
													"==playNext==01=");
											localMusicService.playNext(false);
										}
									}
								});
						adsPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

							@Override
							public boolean onError(MediaPlayer mp, int what,
									int extra) {

								Logger.log("dl_ads", "onOnAdsError" + what
										+ ", " + extra);
								updateOnLogoPlayFinished();

								if (adsPlayer != null) {
									adsPlayer.release();
									adsPlayer = null;
								}

								LocalMediaService localMusicService = LocalMediaService
										.getInstance();
								if (localMusicService != null) {
									Logger.log("debug_play", "==playNext==02=");
									localMusicService.playNext(false);
								}

								// Returning true marks the error as handled, so the logo player
								// does not also fire its completion listener.
								return true;
							}
						});
					}else{
						Logger.log("debug_play", "==playNext==03=");
						LocalMediaService.getInstance().playNext(false);
					}
				}
			}
		}
	}

	/**
	 * Setting state 3 first lets the seekTo and start calls below pass their state checks.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {

		// 当seek到末尾的时候，预加载获取不到末端的音频数据，引起完成

		// 到第一个状态设置为prepared的时候还是可以seekTo的, 只是到了后面, 就只能start了, 不然异常
		mediaPlayerState = 3;

		// 如果是本地音频文件, 那么就直接预加载完毕就可以了
		if (Utilities
				.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc)
				&& !PlayListControl.getPlayListManager().curPlaySrc
						.contains("http")) {
			// Local sources never report buffering, so they count as fully buffered right away.
			bufferingPercent = 100;
			updateOnBufferUpdated(100);
		}

		mDuration = getDuration();
		// 准备就绪部分
		updateOnSoundPrepared(getDuration());

		// Order of choice: a network-driven reload seeks back to the saved position; otherwise a
		// history start position below the duration is used; otherwise playback auto-starts. The
		// first two start through onSeekComplete. A start position at or past the duration is
		// ignored.
		if (netChangedReplayState == 2) {
			// 网络切换后，重新seek

			netChangedReplayState = 3;
			seekTo(saveLastPositon);
		} else if (startPlayPosition > 0 && startPlayPosition < getDuration()) {
			// 从上次记录的播放位置开始
			seekTo(startPlayPosition);
			// Cleared so that a later prepare does not seek to it again.
			startPlayPosition = 0;
		} else if (installToStart) {
			start();
		}
	}

	// 缓冲更新
	@Override
	public void onBufferingUpdate(MediaPlayer mp, final int percent) {
		// Buffer updates are ignored while a network recovery is in progress (state not 0), when
		// the value is unchanged, and when it falls outside 0..100.
		if (netChangedReplayState == 0) {
			if (percent != bufferingPercent) {
				if (percent <= 100 && percent >= 0) {
					bufferingPercent = percent;
					updateOnBufferUpdated(bufferingPercent);
				}
			}
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

		// Clearing seeking first lets the start calls below pass their guard.
		seeking = false;
		// After a network-driven reload, playback resumes only if it was not paused (5) before the
		// drop. Recovery state then returns to 0, so buffering updates flow again.
		if (netChangedReplayState == 3) {
			if (saveLastPlayerStatus != 5) {
				if (installToStart) {
					Logger.log("dl_seek","onSeekComplete:"+getCurrentPosition() + " / "+getDuration());
					start();
				} else {
					installToStart = true;
				}
			}
			netChangedReplayState = 0;
		} else {

			// seek结束后，然后开始播放
			if (installToStart) {
				start();
			} else {
				installToStart = true;
			}
		}

	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		// return true if the method handled the info message, false if it
		// didn't.

		Logger.log("SUPER", "onInfo, what="+what + ", extra="+extra);

		// 701 reports buffering as true and 702 as false. Any other code also reports false, and
		// every message is marked handled.
		boolean isBuffering = false;
		switch (what) {
		case 701:
			isBuffering = true;
			break;
		case 702:
			isBuffering = false;
			break;
		}
		updateOnPlayerBuffering(isBuffering);
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		Logger.log("SUPER", "onError, what="+what + ", extra="+extra);

		// State 8 makes start, pause, seekTo and stop refuse until a reload installs the source
		// again.
		mediaPlayerState = 8;
		seeking = false;
		boolean goodSign = true;

		// System, server-died and IO errors retry without the proxy and always return true. Other
		// errors retry through the proxy only when no network recovery is in progress.
		if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
				&& (extra == MediaPlayer.MEDIA_ERROR_SYSTEM)) {
			// 底层系统错误, 不走代理直接重试
			replay(false);
		} else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			// 服务崩溃, 重试
			replay(false);
		} else if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
				&& (extra == MediaPlayer.MEDIA_ERROR_IO)) {
			// IO错误, 不走代理直接重试
			replay(false);
		} else {
			// 网络出错, 视情况处理
			switch (netChangedReplayState) {
			// In state 0 no recovery is running, so reload now and report whether the reload was
			// accepted. In states 1 to 3 the connectivity receiver or the dialog drives the
			// reload, so just report the error as handled.
			case 0:
				goodSign = replay(true);
				break;
			case 1:
				goodSign = true;
				break;
			case 2:
				goodSign = true;
				break;
			case 3:
				goodSign = true;
				break;

			default:
				goodSign = false;
				break;
			}
		}

		return goodSign;
	}

	// start-------------------------------------

	/**
	 * 开始播放
	 * 
	 * @return 成功为0；否则为-1
	 */
	public final synchronized int start() {
		// Starts at -1; returns 0 only when the current state allowed starting.
		int bPlaySuccess = -1;

		// While a seek is pending, start is refused, because onSeekComplete starts playback
		// itself.
		if (seeking) {
			return bPlaySuccess;
		}

		if (mediaplayer != null) {

			switch (mediaPlayerState) {
			// Allowed from prepared, playing, paused and completed.
			case 3:
			case 4:
			case 5:
			case 7:
				OutputUtils.endTime = System.currentTimeMillis();
				OutputUtils.logPlayStartTime();
				OutputUtils.showCurrentTime(12);
				// Takes the CPU wake lock and, for network playback on WiFi, the WiFi lock. pause,
				// stop and release give them back.
				WakeLockManager.getInstance(
						MyApplication.getMyApplicationContext()).acquire(); // 保持后台cpu正常工作

				// 启动 WiFi lock
				enableWifiLock();
				
				mediaplayer.start();
				mediaPlayerState = 4;
				updateOnPlayStarted();
				// The ticker starts after the state becomes 4, so its first tick sees playback
				// running.
				startUpdateProgress();
				if (audioManager != null) {
					audioManager.requestAudioFocus(pafcl,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
				}
				updateNoification(4);

				// Builds the notification and enters the foreground only the first time. Later
				// starts skip it because notification is no longer null.
				createNotificationPlayerController();
				bPlaySuccess = 0;
				
				// Buffer control turns on only once playback runs. resetStatus, seekTo and replay
				// turn it off.
				AppConstants.IS_BUFFER_CONTROL_ENABLE = true;
				break;

			default:
				break;
			}
		}
		return bPlaySuccess;
	}

	/**
	 * 暂停播放
	 * 
	 * @return 成功为0；否则为 -1
	 */
	public final synchronized int pause() {

		// State 5 is also accepted, so a quick second tap still releases the locks and re-sends
		// the pause updates.
		int bSuccess = -1;

		if (seeking) {
			return bSuccess;
		}

		if (mediaplayer != null) {

			switch (mediaPlayerState) {
			case 4:
			case 5: // 在用户快速点击的情况下，第二次的时候状态没变， 直接调用
			case 7:
				WakeLockManager.getInstance(
						MyApplication.getMyApplicationContext()).release(); // 放弃cpu工作
				// 放弃 WiFi lock
				disableWifiLock();
				mediaplayer.pause();
				mediaPlayerState = 5;
				stopUpdateProgress();
				updateOnPlayPaused();
				if (audioManager != null) {
					audioManager.abandonAudioFocus(pafcl);
				}
				updateNoification(5);
				bSuccess = 0;
				break;
			default:
				break;
			}
		}
		return bSuccess;
	}

	/**
	 * 停止播放
	 * 
	 * @return 成功为0；否则为-1
	 */
	public final synchronized int stop() {

		// Allowed from prepared through completed, including when already stopped. It also stops
		// the playlist manager and shows the play icon.
		int bSuccess = -1;

		if (seeking) {
			return bSuccess;
		}

		if (mediaplayer != null) {

			switch (mediaPlayerState) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				WakeLockManager.getInstance(
						MyApplication.getMyApplicationContext()).release(); // 放弃cpu工作
				// 放弃 WiFi lock
				disableWifiLock();

				mediaplayer.stop();
				mediaPlayerState = 6;
				PlayListControl.getPlayListManager().stop();
				updateNoification(6);
				bSuccess = 0;
				break;
			default:
				break;
			}
		}
		return bSuccess;
	}

	/**
	 * seek到播放位置
	 * 
	 * @return: 播放成功为0，播放位置等于最大播放时长为1；seek失败为-1
	 */
	public final synchronized int seekTo(int position) {
		// Returns 0 when a seek was issued, 1 when the target is the end and the next track was
		// requested, and -1 otherwise.
		int bSuccess = -1;
		if (seeking) {
			return bSuccess;
		}
		if (mediaplayer != null) {
			switch (mediaPlayerState) {
			case 3:
			case 4:
			case 5:
			case 7:
				Logger.log("dl_seek", "seekTo:" + position + " / " + getDuration());
				// A target within 2 ms of the duration skips the seek and asks the service for the
				// next track. For example, duration 300000 and target 299999 differ by 1, which is
				// less than 2.
				if (Math.abs(getDuration() - position) < 2
						&& LocalMediaService.getInstance() != null) {
					Logger.log("debug_play", "==playNext==04=");
					LocalMediaService.getInstance().playNext(false); // 已到末尾, 直接播放下一曲
					bSuccess = 1;
				} else {
					
					// Buffer control stays off during the seek; start turns it back on.
					AppConstants.IS_BUFFER_CONTROL_ENABLE = false;
					
					stopUpdateProgress();
					// seeking is set right after the call; onSeekComplete clears it and starts
					// playback if installToStart holds.
					mediaplayer.seekTo(position);
					seeking = true;
					lastSeekPosition = position;
					// Shows the play icon while seeking, since playback resumes only after
					// onSeekComplete.
					updateNoification(5);
					bSuccess = 0;
				}
				break;
			default:
				break;
			}
		}
		return bSuccess;
	}

	/**
	 * 按进度比例seek到播放位置
	 * 
	 * @return: 播放成功为0；seek失败为-1
	 */
	public final synchronized int seekToProgress(int progress, int maxProgress) {

		int bSuccess = -1;
		if (progress >= 0 && maxProgress >= 0 && progress <= maxProgress) {

			// Maps a slider value to milliseconds. Progress 30 of 100 on a 200000 ms track gives
			// 30 * 200000 / 100 = 60000. The double math keeps progress times duration from
			// overflowing int.
			double percent = (double) progress * getDuration() / maxProgress;

			bSuccess = seekTo((int) percent);
		}

		return bSuccess;
	}

	/**
	 * 获取音频总时长
	 * 
	 * @return 时长（ms）, 如果获取失败, 返回0
	 */
	public final int getDuration() {
		// Asks the player only in states that have a duration; in every other state it returns 0.
		int iDuration = 0;
		if (mediaplayer != null) {
			switch (mediaPlayerState) {
			case 3:
			case 4:
			case 5:
			case 7:
				iDuration = mediaplayer.getDuration();
				// A non-positive duration from a prepared source is treated as a bad stream. If
				// the network is available, proxying is switched off globally and the source is
				// reloaded directly.
				if (iDuration <= 0) {
					// 网络没有挂的时候, 直接重试, 然后不要代理
					if (NetworkUtils.isNetworkAvaliable(appContext)) {
						AppConstants.IS_PROXY_ENABLE = false;
						replay(false);
					}
				}
				break;
			default:
				break;
			}
		}

		return iDuration;
	}

	/**
	 * 获取当前播放位置
	 * 
	 * @return 当前位置（ms）, 获取不到时为0
	 */
	public final int getCurrentPosition() {

		// Skips states 2, 8 and 9, where the player is not asked, and clamps negative positions to
		// 0.
		int iCurPos = 0;

		if (mediaplayer != null) {
			switch (mediaPlayerState) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				iCurPos = mediaplayer.getCurrentPosition();
				break;
			}
		}

		return (iCurPos < 0) ? 0 : iCurPos;
	}

	/**
	 * 正在播放？
	 * 
	 * @return 正在播放为true；否则false,
	 */

	public final synchronized boolean isPlaying() {
		// True for a non-null player in every state except 2, 8 and 9. It means a usable source is
		// loaded, not that audio is sounding; isPlaying2 asks the player itself.
		boolean bPlaying = false;
		if (mediaplayer != null) {
			switch (mediaPlayerState) {
			case 0:
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				bPlaying = true;
				break;
			default:
				break;
			}
		}

		return bPlaying;
	}

	public final synchronized boolean isPlaying2() {
		return (mediaplayer == null) ? false : mediaplayer.isPlaying();

	}

	// -----------------------------------------------------------------------------
	private final boolean replay(boolean useProxy) {
		// Reloads from position 0.
		return replay(useProxy, 0);
	}

	/**
	 * 播放遇到错误时的重试机制, 重新加载当前音源
	 * 
	 * @param useProxy
	 *            是否经过缓存代理
	 * @param pos
	 *            准备好后开始播放的位置
	 * @return 是否重试成功, 已退出应用时为true
	 */
	private final boolean replay(boolean useProxy, int pos) {
		int replayRet;
		// After the app has exited nothing is reloaded, and true is returned so error paths treat
		// the error as handled.
		if (MyApplication.hasExit) {
			return true;
		} else {
			// Replaces any pending start position. With pos 0, onPrepared goes on to the
			// network-recovery seek or to auto-start.
			startPlayPosition = pos;

			// 重试期间关闭缓冲控制
			AppConstants.IS_BUFFER_CONTROL_ENABLE = false;

			replayRet = reinstallAudioSource(useProxy);
			return (replayRet == 0);
		}
	}

	/**
	 * 彻底释放播放器占用的资源
	 */
	public final synchronized void release() {
		// Teardown runs in two parts. Under the singleton lock it drops the locks, unregisters the
		// receivers and clears the singleton, so the next getTingMediaPlayer builds a fresh
		// instance. It then stops the player, and the finally block releases it even when stop
		// throws.
		if (tingMediaPlayer != null) {
			synchronized (INSTANCE_LOCK) {
				if (tingMediaPlayer != null) {
					// 放弃cpu工作
					WakeLockManager.getInstance(
							MyApplication.getMyApplicationContext()).release();
					// 放弃 WiFi lock
					disableWifiLock();

					removeListener();

					tingMediaPlayer = null;
				}
			}
		}

		if (mediaplayer != null) {
			try {
				stop();
			} catch (IllegalStateException ex) {
				return;
			} finally {
				mediaplayer.release();
				mediaPlayerState = 9;
				mediaplayer = null;
			}
		}

	}

	/**
	 * Per-track reset run before a new source is installed. It leaves startPlayPosition,
	 * installToStart and the notification untouched.
	 */
	private void resetStatus() {
		telPauseFlag = false;
		bufferingPercent = 0;

		netChangedReplayState = 0;
		saveLastPositon = 0;
		saveLastPlayerStatus = 4;
		lastSeekPosition = 0;
		isPlayingAds = false;
		seeking = false;
		stopUpdateProgress();
		if (adsPlayer != null) {
			adsPlayer.release();
			adsPlayer = null;
		}

		// 用于缓存控制
		mCurrentPosition = 0;
		mDuration = 0;
		
		AppConstants.IS_BUFFER_CONTROL_ENABLE = false;
	}

	/**
	 * First tick comes one second after start; after that the task times itself.
	 */
	private void startUpdateProgress() {
		mUiHandler.postDelayed(mUpdateTimeTask, 1000);
	}

	/**
	 * Removing the callback also drops any pending self-post, which stops the ticker loop.
	 */
	private void stopUpdateProgress() {
		mUiHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * Runs on every progress tick. It acts only for an http source that is playing after the
	 * network dropped (state 1).
	 */
	private void makeNotificationAtNetworkChanged() {
		// 当剩余的buffer空间能播放5秒之内, 提示网络改变
		String curSoundSrc = PlayListControl.getPlayListManager().curPlaySrc;

		if (curSoundSrc != null && curSoundSrc.contains("http")
				&& mediaplayer != null && mediaplayer.isPlaying()
				&& netChangedReplayState == 1) {
			if (bufferingPercent > 0 && bufferingPercent < 100) {
				// Estimates buffered time. 40% of a 300000 ms track is 120000 ms; at position
				// 116000 ms only 4000 ms remain, which is within 5000, so playback pauses and the
				// user is warned. The long math avoids int overflow.
				long cacheTime = (long) bufferingPercent * getDuration() / 100L;
				// 此位置其实可能并不准确, 实际为依最后一次缓存更新的时间为准
				if (cacheTime - getCurrentPosition() <= 5000) {
					// 提醒网络切换, 先暂停
					pause();
					if (appContext != null) {

						// 需要在主线程更新UI实现询问过程

						// 1.先看有无活动的Activity
						if (MyApplication.mTopActivity != null
								&& !MyApplication.mTopActivity.isFinishing()) {

							// Dialogs need an activity and the UI thread, so they go through the
							// top activity when one is alive. Otherwise only a status-bar notice
							// is posted, in the else branch below.
							MyApplication.mTopActivity.runOnUiThread(new Runnable() {
								public void run() {

									String ticker = "喜马拉雅";
									String title = "温馨提示";
									String content = null;

									int curNetType = NetworkUtils
											.getNetType(appContext);
									// Type -1 gets the no-network message and an OK-only dialog.
									// Type 0 offers to continue, which sets up a network-recovery
									// reload from the current position, or to stop the playback
									// task.
									if (curNetType == -1) {
										content = "没有可用网络, 请连接网络再继续播放";
										ToolUtil.makePlayNotification(appContext,
												ticker, title, content);
										AlertDialog.Builder builder3 = new AlertDialog.Builder(
												MyApplication.mTopActivity);
										builder3.setTitle("温馨提示")
												.setMessage(content)
												.setPositiveButton(
														"好的",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
															}
														});
										builder3.create().show();

									} else if (curNetType == 0) {
										// 提醒状态恢复, 继续 or 不播放
										content = "喜马拉雅将要使用你的移动流量播放声音,要继续吗？";
										ToolUtil.makePlayNotification(appContext,
												ticker, title, content);
										AlertDialog.Builder builder2 = new AlertDialog.Builder(
												MyApplication.mTopActivity);
										builder2.setTitle("温馨提示")
												.setMessage(content)
												.setPositiveButton(
														"继续播放",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// Records playing as the state before the drop, so
																// onSeekComplete resumes after the reload.
																saveLastPlayerStatus = 4;
																saveLastPositon = getCurrentPosition();
																netChangedReplayState = 2;

																replay(true);

																dialog.dismiss();
															}
														})
												.setNegativeButton(
														"不用播放",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
																LocalMediaService localMusicService = LocalMediaService
																		.getInstance();
																if (localMusicService != null) {
																	localMusicService
																			.stopPlayTask();
																}
															}
														});

										builder2.create().show();
									}
								}

							});

						} else { // 后台提醒

							// With no live activity only the notice is posted; nothing here
							// resumes playback.
							String ticker = "喜马拉雅";
							String title = "温馨提示";
							String content = null;
							int curNetType = NetworkUtils.getNetType(appContext);
							if (curNetType == -1) {
								content = "没有可用网络, 请连接网络再继续播放";
								ToolUtil.makePlayNotification(appContext, ticker,
										title, content);
							} else if (curNetType == 0) {
								// 提醒状态恢复, 继续 or 不播放
								content = "喜马拉雅将要使用你的移动流量播放声音,要继续吗？";
								ToolUtil.makePlayNotification(appContext, ticker,
										title, content);
							}

						}

					}
				}
			}
		}

	}

	/**
	 * 根据通知栏按钮的动作生成对应的广播PendingIntent, 未知动作时不做任何事
	 */
	@SuppressWarnings("deprecation")
	private PendingIntent returnPendingIntentByTag(String tag) {
		// Every intent uses request code 0 with FLAG_UPDATE_CURRENT and differs only by action, so
		// each action gets its own PendingIntent. Unknown tags get the do-nothing action, so the
		// result is never null.
		PendingIntent playOrPause = null;
		if (tag.equals("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE")) {
			playOrPause = PendingIntent
					.getBroadcast(
							appContext,
							0,
							new Intent(
									"com.ximalaya.subting.android.action.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE"),
							PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (tag.equals("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_NEXT")) {
			playOrPause = PendingIntent.getBroadcast(appContext, 0, new Intent(
					"com.ximalaya.subting.android.action.ACTION_NOTIFICATION_NEXT"),
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (tag.equals("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_DO_NOTHING")) {
			playOrPause = PendingIntent.getBroadcast(appContext, 0, new Intent(
					"com.ximalaya.subting.android.action.ACTION_NOTIFICATION_DO_NOTHING"),
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (tag.equals("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_PRE")) {
			playOrPause = PendingIntent.getBroadcast(appContext, 0, new Intent(
					"com.ximalaya.subting.android.action.ACTION_NOTIFICATION_PRE"),
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (tag.equals("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_EXIT")) {
			playOrPause = PendingIntent.getBroadcast(appContext, 0, new Intent(
					"com.ximalaya.subting.android.action.ACTION_NOTIFICATION_EXIT"),
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			playOrPause = PendingIntent.getBroadcast(appContext, 0, new Intent(
					"com.ximalaya.subting.android.action.ACTION_NOTIFICATION_DO_NOTHING"),
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return playOrPause;
	}

	/**
	 * 创建通知栏播放控制, 并让播放服务进入前台; API 14 以下只显示标题
	 */

	@SuppressWarnings("deprecation")
	private void createNotificationPlayerController() {
		// Needs both the service instance and a current sound; otherwise nothing happens.
		LocalMediaService localMusicService = LocalMediaService.getInstance();
		if (localMusicService != null) {
			int versionLevel = android.os.Build.VERSION.SDK_INT;

			List<SoundInfo> playlist = PlayListControl.getPlayListManager().playlist;
			SoundInfo si = PlayListControl.getPlayListManager().getCurSound();

			if (si != null) {
				if (versionLevel >= 14) {
					// Built only once. While notification is non-null, the title and buttons
					// change through updateNotifyNextButton and updateNoification instead.
					if (notification == null) {
						notification = new Notification();
						notification.icon = R.drawable.ic_launcher;

						notification.tickerText = AppDataModelManage
								.getInstance().getTitle();
						notification.when = System.currentTimeMillis();

						Intent notificationIntent = new Intent(appContext,
								MainTabActivity.class);
						notificationIntent
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// Tells the main activity to show the player fragment when the
						// notification is tapped.
						notificationIntent.putExtra(
								AppConstants.FRAGMENT_CLASS_NAME,
								PlayerNewFragment.class);

						// 设置通知
						notification.contentView = new RemoteViews(appContext
								.getPackageName(),
								R.layout.notify_show_playmusic);
						notification.contentView
								.setTextViewText(R.id.txt_notifyMusicName,
										si.title);
						notification.contentView
								.setTextViewText(R.id.txt_notifyNickName,
										si.nickname);
						// Next is enabled unless the current index is the last one or the list has
						// one item. For example, index 2 in a 3-item list shows the disabled icon
						// and wires the do-nothing action.
						if (playlist != null && playlist.size() > 0) {
							if (PlayListControl.getPlayListManager().curIndex != playlist
											.size() - 1 // 最后一首提示下一首按钮不能按
									&& playlist.size() != 1) {
								notification.contentView.setImageViewResource(
										R.id.img_notifyNext,
										R.drawable.notify_next_xml);
								notification.contentView
										.setOnClickPendingIntent(
												R.id.img_notifyNext,
												returnPendingIntentByTag("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_NEXT"));
							} else {
								notification.contentView.setImageViewResource(
										R.id.img_notifyNext,
										R.drawable.notify_disnext_normal);
								notification.contentView
										.setOnClickPendingIntent(
												R.id.img_notifyNext,
												returnPendingIntentByTag("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_DO_NOTHING"));
							}
						}

						notification.contentView
								.setOnClickPendingIntent(
										R.id.img_notifyPlayOrPause,
										returnPendingIntentByTag("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE"));

						// 通知栏显示所用到的PendingIntent
						PendingIntent pendingIntent = PendingIntent
								.getActivity(appContext, 0, notificationIntent,
										PendingIntent.FLAG_UPDATE_CURRENT);
						notification.contentIntent = pendingIntent;

						// startForeground with id 3 puts the service in the foreground; later
						// updates reuse the same id.
						localMusicService.startForeground(3, notification);
					}
				} else {
					// Below API 14 only the title is shown, with no buttons.
					if (notification == null) {
						notification = new Notification();
						notification.icon = R.drawable.ic_launcher;

						notification.tickerText = AppDataModelManage
								.getInstance().getTitle();
						notification.when = System.currentTimeMillis();

						Intent notificationIntent = new Intent(appContext,
								MainTabActivity.class);
						notificationIntent
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						notification.contentView = new RemoteViews(appContext
								.getPackageName(),
								R.layout.notify_show_playmusic_under_14);
						notification.contentView
								.setTextViewText(R.id.txt_notifyMusicName,
										si.title);

						// 通知栏显示所用到的PendingIntent
						PendingIntent pendingIntent = PendingIntent
								.getActivity(appContext, 0, notificationIntent,
										PendingIntent.FLAG_UPDATE_CURRENT);
						notification.contentIntent = pendingIntent;

						localMusicService.startForeground(3, notification);
					} else {
						// For an existing notification, only the title text is refreshed and
						// re-posted.
						NotificationManager nm = (NotificationManager) appContext
								.getSystemService(Context.NOTIFICATION_SERVICE);

						notification.contentView
								.setTextViewText(R.id.txt_notifyMusicName,
										si.title);

						nm.notify(3, notification);
					}
				}
			}
		}
	}

	/**
	 * 按当前声音更新通知栏的标题和下一首按钮
	 */

	private void updateNotifyNextButton() {

		// Called after each install; it does nothing until the notification exists.
		if (notification != null) {
			if (appContext != null) {
				NotificationManager nm = (NotificationManager) appContext
						.getSystemService(Context.NOTIFICATION_SERVICE);

				PlayListControl playlistManager = PlayListControl
						.getPlayListManager();
				SoundInfo si = playlistManager.getCurSound();

				if (si != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						notification.contentView.setTextViewText(
								R.id.txt_notifyMusicName, si.title);
						notification.contentView.setTextViewText(
								R.id.txt_notifyNickName, si.nickname);

						// Only the last index disables next. A one-item list has index 0 = size -
						// 1, so it matches the rule in createNotificationPlayerController.
						if (playlistManager.curIndex >= 0
								&& playlistManager.playlist != null
								&& playlistManager.curIndex == playlistManager.playlist
										.size() - 1) {
							notification.contentView.setImageViewResource(
									R.id.img_notifyNext,
									R.drawable.notify_disnext_normal);
							notification.contentView
									.setOnClickPendingIntent(
											R.id.img_notifyNext,
											returnPendingIntentByTag("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_DO_NOTHING"));
						} else {
							notification.contentView.setImageViewResource(
									R.id.img_notifyNext,
									R.drawable.notify_next_xml);
							notification.contentView
									.setOnClickPendingIntent(
											R.id.img_notifyNext,
											returnPendingIntentByTag("com.ximalaya.subting.android.action.ACTION_NOTIFICATION_NEXT"));
						}

					} else {
						notification.contentView.setTextViewText(
								R.id.txt_notifyMusicName, si.title);
					}

					nm.notify(3, notification);
				}
			}
		}
	}

	/**
	 * 按播放状态更新通知栏的播放/暂停按钮
	 * 
	 * @param state
	 *            播放状态
	 */

	@SuppressWarnings("deprecation")
	private void updateNoification(int state) {

		// State 4 shows the pause icon, and states 5 and 6 show the play icon. Any other state
		// leaves the icon as it is but still re-posts the notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& notification != null) {
			NotificationManager nm = (NotificationManager) appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			switch (state) {
			case 4:
				notification.contentView.setImageViewResource(
						R.id.img_notifyPlayOrPause, R.drawable.notify_pause_xml);
				break;
			case 5:
				notification.contentView.setImageViewResource(
						R.id.img_notifyPlayOrPause, R.drawable.notify_play_xml);
				break;

			case 6:
				notification.contentView.setImageViewResource(
						R.id.img_notifyPlayOrPause, R.drawable.notify_play_xml);
				break;
			}
			nm.notify(3, notification);
		}
	}

	/**
	 * 移除播放控制通知
	 */

	public void removeNotifications() {
		// Clearing the field lets the next start build a fresh notification and go to the
		// foreground again.
		if (notification != null) {
			NotificationManager nm = (NotificationManager) appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(3);

			notification = null;
		}
	}

	// WIFI锁，一直保持运行
	private void enableWifiLock() {
		// Taken only for network playback while on network type 1, the WiFi case.
		LocalMediaService aPlayerService = LocalMediaService.getInstance();

		if (aPlayerService != null) {

			if (aPlayerService.isPlayFromNetwork()) {
				// 至少保证是网络的时候，才打开WiFi lock
				int dataStatus = NetworkUtils.getNetType(appContext);
				if (dataStatus == 1) { // WiFi环境下才能用wifi锁，其他网络状态下不行
					TingWifiManager wifiManager = TingWifiManager
							.getInstance(appContext);
					if (null != wifiManager) {
						wifiManager.acquire();
					}
				}
			}
		}
	}

	/**
	 * Counterpart of enableWifiLock, used by pause, stop and release.
	 */
	private void disableWifiLock() {
		TingWifiManager wifiManager = TingWifiManager
				.getInstance(appContext);
		if (null != wifiManager) {
			wifiManager.release();
		}

	}

	/**
	 * 电话状态监听,注意播放phone状态冲突时处理
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		// Ringing or off-hook pauses active playback and remembers that it did. Idle resumes only
		// when this listener did the pausing.
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING: // 响铃
				if (mediaplayer != null && mediaplayer.isPlaying()) {
					pause();
					telPauseFlag = true;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK: // 摘机
				if (mediaplayer != null && mediaplayer.isPlaying()) {
					pause();
					telPauseFlag = true;
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE: // 空闲
				if (mediaplayer != null && (!mediaplayer.isPlaying())) {
					// The flag is cleared only after start returns. If start throws, the flag
					// stays set for the next idle event.
					if (telPauseFlag) {
						try {
							start();
							telPauseFlag = false;
						} catch (IllegalStateException ex) {
							ex.printStackTrace();
						}
					}

				}
				break;
			}
		}
	};

	// --------------------------------委托部分
	// ----------------------------------------------

	/**
	 * 订阅播放状态信息变化的委托
	 */
	public static interface OnPlayerStatusUpdateListener {

		/**
		 * 准备好开始播放了
		 */
		public void onSoundPrepared(int duration);

		/**
		 * 切换为播放状态
		 */
		public void onPlayStarted();

		/**
		 * 切换为暂停状态
		 */
		public void onPlayPaused();

		/**
		 * 播放结束事件的委托
		 */
		public void onPlayCompleted();

		/**
		 * 播放进度更新
		 * 
		 * @param current
		 *            当前位置
		 * @param duration
		 *            总时间
		 */
		public void onPlayProgressUpdate(int current, int duration);

		/**
		 * MediaPlayer的获取缓存进度信息
		 * 
		 * @param percent
		 */
		public void onBufferUpdated(int percent);

		/**
		 * Logo开始播放了
		 */
		public void onStartPlayLogo();

		/**
		 * Logo播放完毕
		 */
		public void onLogoPlayFinished();
	
		/**
		 * Fed from onInfo: true when buffering starts, false for any other info code.
		 */
		public void onPlayerBuffering(boolean isBuffering);

	}

	/**
	 * Each updateOn method walks the public listener list on the caller's thread and skips null
	 * entries. Listeners register by being added to that list directly.
	 */
	public void updateOnSoundPrepared(int duration) {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener pl : mPlayerStatusUpdateListenerList) {
				if (pl != null) {
					pl.onSoundPrepared(duration);
				}
			}
		}
	}

	public void updateOnPlayStarted() {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener pl : mPlayerStatusUpdateListenerList) {
				if (pl != null) {
					pl.onPlayStarted();
				}
			}
		}

		if (appContext != null) {
			// Also broadcasts a start action for receivers outside the listener list.
			Intent intent = new Intent("subting.action.player.START");
			appContext.sendBroadcast(intent);
		}

	}

	public void updateOnPlayPaused() {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener pl : mPlayerStatusUpdateListenerList) {
				if (pl != null) {
					pl.onPlayPaused();
				}
			}
		}

		if (appContext != null) {
			Intent intent = new Intent("subting.action.player.PAUSE");
			appContext.sendBroadcast(intent);
		}
	}

	public void updateOnPlayCompleted() {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener pl : mPlayerStatusUpdateListenerList) {
				if (pl != null) {
					pl.onPlayCompleted();
				}
			}
		}

		if (appContext != null) {
			// Completion sends the same pause action as pausing, so broadcast receivers cannot
			// tell the two apart.
			Intent intent = new Intent("subting.action.player.PAUSE");
			appContext.sendBroadcast(intent);
		}
	}

	public void updateOnBufferUpdated(int percent) {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener pl : mPlayerStatusUpdateListenerList) {
				if (pl != null) {
					pl.onBufferUpdated(percent);
				}
			}
		}
	}

	/**
	 * Drops inconsistent pairs; for example, current 5000 with duration 4000 is not delivered.
	 */
	public void updateOnPlayProgressUpdate(int current, int duration) {
		/*
		 * 只有当两个参数都合法的情况下, 才进行回调
		 */
		if (current >= 0 && duration >= 0 && current <= duration) {

			if (mPlayerStatusUpdateListenerList != null) {
				for (OnPlayerStatusUpdateListener pl : mPlayerStatusUpdateListenerList) {
					if (pl != null) {
						pl.onPlayProgressUpdate(current, duration);
					}
				}
			}
		}
	}

	public void updateOnPlayerBuffering(boolean isBuffering){
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener pl : mPlayerStatusUpdateListenerList) {
				if (pl != null) {
					pl.onPlayerBuffering(isBuffering);
				}
			}
		}
	}
	
	public void updateOnStartPlayLogo() {
		// The flag is set before listeners run, so they already read isPlayingAds as true.
		isPlayingAds = true;
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener pl : mPlayerStatusUpdateListenerList) {
				if (pl != null) {
					pl.onStartPlayLogo();
				}
			}
		}
	}

	public void updateOnLogoPlayFinished() {
		// Cleared before notifying, so listeners see the logo as finished.
		isPlayingAds = false;
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener pl : mPlayerStatusUpdateListenerList) {
				if (pl != null) {
					pl.onLogoPlayFinished();
				}
			}
		}
	}

}
