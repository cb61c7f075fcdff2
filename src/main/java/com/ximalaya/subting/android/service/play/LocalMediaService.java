/*
 * Runs playback as an Android service: it wraps a TingMediaPlayer and plays whatever sound the
 * PlayListControl singleton marks as current, keeping a static reference to itself once created. A
 * play request resolves the current sound's audio source and returns early if that source is
 * already loaded. Otherwise it stores the source in PlayListControl.curPlaySrc, tells the
 * registered OnPlayServiceUpdateListener objects, and hands the source and a start position to the
 * player. Track switches first go through PlayListControl and then through doPlay, and a
 * CHANGE_SOUND broadcast reports the old track's position when the track id changes. Listener
 * lists share one static lock and can be nulled on exit, so each access checks for null.
 */
package com.ximalaya.subting.android.service.play;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MemorySpaceUtil;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.NotifyDialogUtil;
import com.ximalaya.subting.android.util.OutputUtils;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 负责管理播放状态及与UI交互的服务
 */
public class LocalMediaService extends Service {

	/**
	 * Created in onCreate. State queries below read its mediaPlayerState codes: 4 is treated as
	 * started and 5 as paused.
	 */
	private TingMediaPlayer mp = null;

	/**
	 * Set in onCreate and cleared only by releaseOnExit; null until the service has been created.
	 */
	private static LocalMediaService service = null;

	private PlayListControl playListManager = null;

	private final IBinder mBinder = new LocalBinder();

	// 限制切换频率，2秒内不允许重复切换
	private boolean canSwitch = true;

	/**
	 * Id of the last sound that doPlay(boolean) handed to the player, or -1. Switch methods use it
	 * as the previous track when the play list has no current sound.
	 */
	public long lastPlayTrackID = -1;

	/**
	 * Poll limit for startLocalMediaService, not a time in seconds; each poll sleeps 200 ms.
	 */
	public static final int MAX_WAIT_TIME_START_SERVICE = 10;

	/**
	 * Holds the pending task that re-enables canSwitch; each accepted switch replaces it.
	 */
	private Timer mTimer;

	private Context appContext;

	/*****************************************************/
	/********************* 服务创建、运行和销毁 *********************/
	/*****************************************************/
	public class LocalBinder extends Binder {
		public LocalMediaService getService() {
			return LocalMediaService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public static LocalMediaService getInstance() {
		return service;
	}

	public static Intent getIntent(Context ctx) {

		Context context = (ctx == null) ? MyApplication.getMyApplicationContext() : ctx;

		return new Intent(context, LocalMediaService.class);
	}

	/**
	 * 启动播放服务，并等待单例创建完成
	 * 
	 * @param appContext
	 * @return 服务单例是否已存在
	 */
	public final static boolean startLocalMediaService(Context appContext) {
		appContext.startService(LocalMediaService.getIntent(appContext));

		// Polls every 200 ms until onCreate has set the singleton. count is compared before it is
		// incremented, so the values 0 through 10 are checked and the wait ends after at most 11
		// polls, about 2.2 s.
		int count = 0;
		try {
			while (true) {
				Thread.sleep(200);
				if ((LocalMediaService.getInstance() != null) || (count++ >= MAX_WAIT_TIME_START_SERVICE)) {
					break;
				}
			}
		} catch (Exception e) {
			Logger.throwRuntimeException("loading页面启动service失败" + Logger.getLineInfo());

		}
		// False means the singleton still did not exist when the polling stopped.
		return !(getInstance() == null);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		appContext = this.getApplicationContext();

		mp = TingMediaPlayer.getTingMediaPlayer(this);
		// The singleton is published only after the player exists, so getInstance callers see a
		// non-null mp.
		service = this;
		playListManager = PlayListControl.getPlayListManager();

		// 记录上一次播放的音乐
		this.lastPlayTrackID = -1;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Obtains the SoundListenRecord for the application context on each start request, then
		// keeps the default start behaviour.
		SoundListenRecord.getSoundListenRecord(appContext);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Playback is stopped before the player is released; onDestroy also removes the
		// SoundListenRecord receivers and leaves the foreground.
		stop();

		this.lastPlayTrackID = -1;

		mp.release();
		// 清除所有在侦听播放状态的后台任务
		SoundListenRecord.getSoundListenRecord(getApplicationContext()).removeReceivers();
		stopForeground(true);

		appContext = null;
	}

	/*****************************************************/
	/********************* 对外的播放服务接口 *********************/
	/*****************************************************/
	/**
	 * 播放信息初始化并开始播放
	 * 
	 * @return
	 */
	public boolean doPlay(boolean isPlay) {
		// Timing baseline for the OutputUtils.showCurrentTime checkpoints.
		OutputUtils.startTime = System.currentTimeMillis();

		// 重新获取单曲对象
		SoundInfo curSound = playListManager.getCurSound();
		if (curSound == null) {
			return false;
		}

		// A blank result means the sound has no playable source, so nothing is sent to the player.
		String audioSrc = PlayListControl.getAudioSourceForPlayer(curSound);

		if (Utilities.isBlank(audioSrc)) {
			return false;
		}

		// 下载列表中的声音不是本地音源时，进行提示
		if ((!PlayTools.isLocalAudioSource(audioSrc)) && PlayListControl.getPlayListManager().listType == 2) {
			// 如果本地文件还未下载完成
			DownLoadTools.showDialogOnDownloadFileMiss(curSound);
			return false;
		}

		// 已经在播放；
		if (Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc)
				&& PlayListControl.getPlayListManager().curPlaySrc.equalsIgnoreCase(audioSrc)) {

			// A source equal to curPlaySrc, compared case-insensitively, counts as already loaded,
			// and the player is left untouched. restart clears curPlaySrc to get past this check.
			return true;
		}

		// 记录上一次播放的音乐ID
		this.lastPlayTrackID = curSound.trackId;

		// 更新tracklist数据
		PlayListControl.getPlayListManager().curPlaySrc = audioSrc;
		// curPlaySrc is set first, so listeners that read it during onSoundChanged already see the
		// new source.
		updateOnSoundChanged(); // 将数据推给UI界面

		OutputUtils.showCurrentTime(10);

		boolean useProxy = isProxyAvaliable(curSound); // 检测磁盘空间

		// List type 1 always starts at 0. Other list types resume from the position HistoryManage
		// has stored for the track id.
		if (PlayListControl.getPlayListManager().listType == 1) {
			mp.installAudioSource(audioSrc, 0, isPlay, useProxy);
		} else {
			mp.installAudioSource(audioSrc, HistoryManage.getInstance().getHistoryPlayedPosition(curSound.trackId),
					isPlay, useProxy);
		}

		return true;
	}

	/**
	 * 确认是否开启cache类型的proxy<br>
	 * 外部存储不可用，或剩余空间不足（按 8192*duration 估算）时返回false
	 * 
	 * @param soundInfo
	 * @return
	 */
	public boolean isProxyAvaliable(SoundInfo soundInfo) {
		if (soundInfo != null) {
			// Example: a duration of 300 gives an estimate of 2,457,600. The proxy is refused and
			// a space dialog is shown when the free size is at or below that. A null sound returns
			// true.
			double maxFilesize = soundInfo.duration * 8192.0;
			if (!MemorySpaceUtil.isExternalMemoryAvailable()) {
				return false;
			} else {
				if (maxFilesize >= StorageUtils.getInternalSDcardFreeSize()) {
					NotifyDialogUtil.showDialogOnSpaceShortage();
					return false;
				}
			}
		}
		return true;
	}

	public boolean doPlay() {
		return doPlay(true);
	}

	/**
	 * 播放下一个并返回切换后的索引
	 * 
	 * @param manual
	 * @return
	 */
	public final int playNext(boolean manual) {
		// 已经在执行切换过程；或者太频繁；获取当前index并直接返回
		if (mp.seeking || isSwitchTooFast()) {
			// A rejected switch reports the unchanged index, so callers cannot tell it apart from
			// a switch that did not move.
			return PlayListControl.getPlayListManager().curIndex;
		}

		// switchNext returns the new index or a negative value. Only a non-negative index is
		// played, through doPlay(int), which switches to that index again.
		int ret = PlayListControl.getPlayListManager().switchNext(manual);
		if (ret >= 0) {
			doPlay(ret);
		}
		return ret;
	}

	/**
	 * 判断切换是否太快
	 * 
	 * @return
	 */
	private boolean isSwitchTooFast() {
		// The first call in a window clears canSwitch and schedules a task that sets it back after
		// 2000 ms. Calls inside that window return true. Example: switches at 0 s and 1.5 s reject
		// the second; a switch at 2.1 s is accepted.
		if (canSwitch) {
			canSwitch = false;

			if (mTimer != null) {
				// Cancelling the old timer leaves only one pending re-enable task.
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					canSwitch = true;
				}
			}, 2000L);
			return false;
		}
		return true;
	}

	/**
	 * 播放上一个并返回切换后的索引
	 * 
	 * @param manual
	 * @return
	 */
	public final int playPrev(boolean manual) {
		// 已经在执行切换过程；或者太频繁；获取当前index并直接返回
		if (mp.seeking || isSwitchTooFast()) {
			return PlayListControl.getPlayListManager().curIndex;
		}

		int ret = playListManager.switchPrev(manual);
		if (ret >= 0) {
			// Same path as playNext: doPlay(int) switches to ret, broadcasts a track change if
			// there is one, and starts playing.
			doPlay(ret);
		}
		return ret;
	}

	/**
	 * 更新播放列表，切换到其中的某首歌曲并播放；index越界时返回false
	 * 
	 * @param index
	 * @return
	 */

	public final boolean doPlayAndUpdatePlaylist(int type, List<SoundInfo> lst, int index) {
		return doPlayAndUpdatePlaylist(type, lst, index, true);
	}

	public final boolean doPlayAndUpdatePlaylist(int type, List<SoundInfo> lst, int index, boolean isPlay) {
		// Example: with 3 sounds only index 0 to 2 is accepted.
		if (lst == null || lst.size() <= 0 || index < 0 || index >= lst.size()) {
			return false;
		}

		OutputUtils.showCurrentTime(3);

		PlayListControl plc = PlayListControl.getPlayListManager();
		// Captures the previous track before the list is replaced. The position and duration come
		// from the player's cached fields, not from live queries.
		long lastTrackId = lastPlayTrackID;
		long curTrackId = -1;
		int CurrentPosition = 0;
		int duration = 0;
		SoundInfo si = plc.getCurSound();
		if (si != null) {
			lastTrackId = si.trackId;
			CurrentPosition = getCurPositionAssist();
			duration = getDurationAssist();
		}

		// Reads as (neither paused nor playing) or (different sound). If the same sound is
		// requested while it is playing or paused, nothing is stopped, and doPlay later finds the
		// same source and returns true.
		if (!isMediaPlayerPaused() && !isPlaying() || !lst.get(index).equals(si)) {
			stopPlayTask();
		}

		OutputUtils.showCurrentTime(4);

		plc.playlist.clear();
		plc.playlist.addAll(lst);
		plc.listType = type;

		OutputUtils.showCurrentTime(5);

		// Example: 40 cached details plus a 15-sound list makes 55, which clears the cache; 30
		// plus 20 makes 50, which keeps it.
		if (plc.details.size() + lst.size() > 50) {
			plc.details.clear();
		}

		OutputUtils.showCurrentTime(6);
		boolean result = playListManager.swtichTo(index);
		if (result) {
			si = plc.getCurSound();
			if (si != null) {
				curTrackId = si.trackId;
				Logger.log("SWITCH", "=" + plc.curIndex + "========CurTrackId: " + curTrackId);
			}
			// 在切中之后，如果当前有播放的歌曲，而且和之前的歌曲不一样，就发送广播
			if (lastTrackId > 0 && curTrackId > 0 && lastTrackId != curTrackId) {
				Intent intent = new Intent();
				intent.setAction("subting.action.player.CHANGE_SOUND");
				intent.putExtra("position1", CurrentPosition);
				intent.putExtra("duration1", duration);
				intent.putExtra("trackId1", lastTrackId);
				intent.putExtra("trackId2", curTrackId);
				sendBroadcast(intent);
			}
			OutputUtils.showCurrentTime(7);
			// Passes isPlay through, so a new list can be loaded without starting playback.
			return doPlay(isPlay);
		} else {
			return false;
		}
	}

	// 切换到当前列表中的某首歌曲并播放；若index小于0，返回false
	// 如果之前播放的声音和切换后的音频不是同一个对象，就发送广播
	public final boolean doPlay(int index) {

		if (index < 0) {
			return false;
		}
		long lastTrackId = lastPlayTrackID;
		long curTrackId = -1;
		int CurrentPosition = 0;
		int duration = 0;
		SoundInfo si = PlayListControl.getPlayListManager().getCurSound();
		if (si != null) {
			lastTrackId = si.trackId;
			CurrentPosition = getCurPositionAssist();
			duration = getDurationAssist();
		}

		Logger.log("SWITCH", "=" + PlayListControl.getPlayListManager().curIndex + "========LastTrackId: " + lastTrackId);
		// Unlike doPlayAndUpdatePlaylist, this path ends in doPlay(), which always starts
		// playback.
		boolean result = playListManager.swtichTo(index);
		if (result) {
			si = PlayListControl.getPlayListManager().getCurSound();
			if (si != null) {
				curTrackId = si.trackId;
				Logger.log("SWITCH", "=" + PlayListControl.getPlayListManager().curIndex + "========CurTrackId: " + curTrackId);
			}
			if (lastTrackId > 0 && curTrackId > 0 && lastTrackId != curTrackId) {
				Intent intent = new Intent();
				intent.setAction("subting.action.player.CHANGE_SOUND");
				intent.putExtra("position1", CurrentPosition);
				intent.putExtra("duration1", duration);
				intent.putExtra("trackId1", lastTrackId);
				intent.putExtra("trackId2", curTrackId);
				sendBroadcast(intent);
			}
			return doPlay();
		} else {
			return false;
		}
	}

	public void start() {
		// Ignored while an ad is playing; stop has no such guard.
		if (!isPlayingAds() && mp != null) {
			mp.start();
		}
	}

	public void pause() {
		if (!isPlayingAds() && mp != null) {
			mp.pause();
		}
	}

	/**
	 * 停止播放
	 */
	public void stop() {
		if (mp != null) {
			mp.stop();
		}
	}

	/**
	 * 清除播放任务：停止播放、清除通知并通知侦听者
	 */
	public void stopPlayTask() {

		// Order: stop the player, leave the foreground and remove notifications, then tell
		// listeners through onPlayCanceled.
		stop();
		stopForeground(true); // 将此service放到后台
		mp.removeNotifications();
		updateOnPlayCanceled();
	}

	public void restart() {
		// 清空当前播放源后重新播放
		if (mp.mediaPlayerState == 8 || mp.mediaPlayerState == 2) {
			PlayListControl.getPlayListManager().curPlaySrc = "";
			doPlay();
		}

	}

	/**************************************************
	 * ****************** 对外的播放状态接口 *********************
	 **************************************************/
	// 两个方式获取播放状态
	/**
	 * 是否正在播放；考虑到播放广告状态，多数情况下建议用isStarted
	 * 
	 * @return
	 */
	public boolean isPlaying() {
		if (mp != null) {
			return mp.isPlaying();
		} else {
			return false;
		}
	}

	/**
	 * 播放器是否处于开始播放状态
	 * 
	 * @return
	 */
	public boolean isStarted() {
		return (mp.mediaPlayerState == 4);
	}

	/**
	 * 当前是否处于暂停状态
	 * 
	 * @return
	 */
	public boolean isPaused() {
		return mp.mediaPlayerState == 5;
	}

	/**
	 * 当前是否处于播放广告状态
	 * 
	 * @return
	 */
	public boolean isPlayingAds() {
		if (mp != null) {
			return mp.isPlayingAds;
		} else {
			return false;
		}
	}

	/**
	 * 是否正在播放网络声音
	 * 
	 * @return
	 */
	public final boolean isNowPlayingAndOnline() {
		// A source counts as online when it contains "http", so https sources count too. The next
		// three methods use the same test.
		return isPlaying() && Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc)
				&& PlayListControl.getPlayListManager().curPlaySrc.contains("http");
	}

	/**
	 * 是否正在播放本地
	 * 
	 * @return
	 */
	public final boolean isNowPlayingAndLocal() {
		return isPlaying() && Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc)
				&& !PlayListControl.getPlayListManager().curPlaySrc.contains("http");
	}

	/**
	 * 是否准备从网络播放
	 * 
	 * @return
	 */
	public final boolean isPlayFromNetwork() {
		return Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc)
				&& PlayListControl.getPlayListManager().curPlaySrc.contains("http");
	}

	/**
	 * 是否准备从本地播放
	 * 
	 * @return
	 */
	public final boolean isPlayFromLocal() {
		return Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc)
				&& !PlayListControl.getPlayListManager().curPlaySrc.contains("http");
	}

	/**
	 * 判断是否有网络
	 * 
	 * @return
	 */
	public final boolean isNetworkAvaliable() {
		return NetworkUtils.isNetworkAvaliable(MyApplication.getMyApplicationContext());
	}

	/**
	 * 获取播放器逻辑状态
	 * 
	 * @return
	 */
	public int getPlayServiceState() {

		// Returns 0 for a null or empty list, 1 when playing in state 4, 3 during ads and 2
		// otherwise. Example: a paused, non-empty list gives 2.
		if ((PlayListControl.getPlayListManager().playlist == null)
				|| (PlayListControl.getPlayListManager().playlist.size() == 0)) {
			return 0;
		} else if (isPlaying() && isStarted()) {
			return 1;
		} else if (isPlayingAds()) {
			return 3;
		} else {
			return 2;
		}

	}

	/**
	 * seek到指定播放点
	 * 
	 * @return
	 */
	public final boolean seekToProgress(int progress, int max) {
		boolean ret = false;
		if (mp != null) {
			// The player reports success as 0; any other code, or a null player, gives false.
			int ret1 = mp.seekToProgress(progress, max);
			if (ret1 == 0) {
				ret = true;
			}
		}
		return ret;
	}

	public final boolean seekToPosition(int position) {
		boolean ret = false;
		if (mp != null) {
			int ret1 = mp.seekTo(position);
			if (ret1 == 0) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 获取当前播放位置
	 * 
	 * @return
	 */
	public final int getCurPosition() {
		if (mp != null) {
			return mp.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * Reads the player's cached position field instead of asking the player. The switch methods
	 * use it to snapshot the old track.
	 */
	public final int getCurPositionAssist() {
		if (mp != null) {
			return mp.mCurrentPosition;
		}
		return 0;
	}

	/**
	 * 获取当前播放的声音长度
	 * 
	 * @return
	 */
	public final int getDuration() {
		if (mp != null) {
			return mp.getDuration();
		}
		return 0;
	}

	/**
	 * 获取当前播放的声音长度
	 * 
	 * @return
	 */
	public final int getDurationAssist() {
		if (mp != null) {
			return mp.mDuration;
		}
		return 0;
	}

	/**
	 * 如果当前是播放网络声音，则获取缓冲百分比
	 * 
	 * @return
	 */
	public final int getBufferredPercent() {
		// A null source gives 0. Any source without "http" is treated as local and reported as
		// fully buffered.
		if (mp == null || PlayListControl.getPlayListManager().curPlaySrc == null) {
			return 0;
		}

		if (!PlayListControl.getPlayListManager().curPlaySrc.contains("http")) {
			return 100; // 当前播放本地声音，则在界面上显示缓冲百分比为100
		}

		return mp.bufferingPercent;
	}

	/**
	 * 获取当前播放器状态
	 * 
	 * @return
	 */
	public final int getMediaPlayerState() {
		if (mp != null) {
			return mp.mediaPlayerState;
		}
		return 0;
	}

	/**
	 * 播放器是否处于暂停状态
	 * 
	 * @return
	 */
	public final boolean isMediaPlayerPaused() {
		if ((mp != null) && (mp.mediaPlayerState == 5)) {
			return true;
		}

		return false;
	}

	/**
	 * 获取当前url
	 * 
	 * @return
	 */
	public final String getCurrentUrl() {
		String ret = null;
		SoundInfo si = playListManager.getCurSound();
		if (si != null) {
			// Returns the sound's playUrl64, which can differ from curPlaySrc, the source actually
			// given to the player.
			ret = si.playUrl64;
		}
		return ret;
	}

	/**
	 * 获取当前播放声音的索引号；目前始终返回0
	 * 
	 * @return
	 */
	public final int getCurrentIndex() {
		int ret = 0;
		getCurPosition();
		getDuration();

		String url = PlayListControl.getPlayListManager().curPlaySrc;

		return ret;
	}

	/*****************************************************/
	/************************** 释放播放服务 *************************/
	/*****************************************************/
	public final static void releaseOnLogout() {
		if (service != null) {
			// Stops playback but keeps the service, the singleton and all listeners.
			service.stopPlayTask();
		}

	}

	public final static void releaseOnExit() {
		if (service != null) {
			// Nulling both listener lists makes later add, remove and update calls return early.
			// The service then stops itself and the singleton is cleared.
			if (service.mp != null && service.mp.mPlayerStatusUpdateListenerList != null) {
				service.mp.mPlayerStatusUpdateListenerList.clear();
				service.mp.mPlayerStatusUpdateListenerList = null;
			}
			if (service.mPlayServiceUpdateListenerList != null) {
				service.mPlayServiceUpdateListenerList.clear();
				service.mPlayServiceUpdateListenerList = null;
			}
			service.stopPlayTask();
			service.stopSelf();
			service = null;
		}
	}

	/*****************************************************/
	/**************** 播放器异步状态及播放任务侦听器接口 ****************/
	/*****************************************************/

	// 将接口指向实际的播放状态更新事件侦听者
	public void setOnPlayerStatusUpdateListener(TingMediaPlayer.OnPlayerStatusUpdateListener l) {
		if (mp == null) {
			return;
		}
		if (mp.mPlayerStatusUpdateListenerList == null) {
			return;
		}
		if (l == null) {
			return;
		}
		// Silently ignored when the player, its list or the listener is null.
		mp.mPlayerStatusUpdateListenerList.add(l);
	}

	public void removeOnPlayerUpdateListener(TingMediaPlayer.OnPlayerStatusUpdateListener l) {
		if (mp == null) {
			return;
		}
		if (mp.mPlayerStatusUpdateListenerList == null) {
			return;
		}
		if (l == null) {
			return;
		}
		mp.mPlayerStatusUpdateListenerList.remove(l);
	}

	/**
	 * Callbacks fired by the update* methods below, in registration order.
	 */
	public interface OnPlayServiceUpdateListener {
		// 如果index与当前播放的不同，应该忽略以下更新
		public void onSoundInfoChanged(int index, SoundInfo sound);

		public void onSoundChanged(int index);

		public void onPlayCanceled();
	}

	public List<OnPlayServiceUpdateListener> mPlayServiceUpdateListenerList = new ArrayList<OnPlayServiceUpdateListener>();

	/**
	 * Static, so all instances share one lock for adding, removing and iterating listeners.
	 */
	private static final Object PlayServiceUpdateListenerListLock = new Object();

	// 将接口指向实际的播放状态更新事件侦听者
	public void setOnPlayServiceUpdateListener(OnPlayServiceUpdateListener l) {
		if (mPlayServiceUpdateListenerList == null || l == null || mPlayServiceUpdateListenerList == null) {
			return;
		}

		synchronized (PlayServiceUpdateListenerListLock) {
			if (mPlayServiceUpdateListenerList != null) {
				// An ArrayList allows duplicates: registering a listener twice gives two
				// callbacks, and each remove drops only one occurrence.
				mPlayServiceUpdateListenerList.add(l);
				Logger.log("添加mPlayServiceUpdateListenerList监听：" + mPlayServiceUpdateListenerList.contains(l));
			}
		}

	}

	public void removeOnPlayServiceUpdateListener(OnPlayServiceUpdateListener l) {

		if (mPlayServiceUpdateListenerList == null || l == null || mPlayServiceUpdateListenerList == null) {
			return;
		}

		synchronized (PlayServiceUpdateListenerListLock) {
			if (mPlayServiceUpdateListenerList != null) {
				mPlayServiceUpdateListenerList.remove(l);
				Logger.log("移除mPlayServiceUpdateListenerList监听：" + mPlayServiceUpdateListenerList.contains(l));
			}
		}

	}

	public void updateOnSoundInfoModified(int index, SoundInfo sound) {
		if ((index < 0) || (null == sound) || (null == mPlayServiceUpdateListenerList)) {
			return;
		}

		synchronized (PlayServiceUpdateListenerListLock) {
			if (mPlayServiceUpdateListenerList != null) {
				try {
					// Any exception from a listener stops the loop, is swallowed, and leaves later
					// listeners unnotified.
					for (OnPlayServiceUpdateListener pl : mPlayServiceUpdateListenerList) {
						if (pl != null) {
							pl.onSoundInfoChanged(index, sound);
						}

					}
				} catch (Exception e) {

				}
			}
		}

	}

	public void updateOnSoundChanged() {
		if (null == mPlayServiceUpdateListenerList) {
			return;
		}

		synchronized (PlayServiceUpdateListenerListLock) {
			if (mPlayServiceUpdateListenerList != null) {
				try {
					for (OnPlayServiceUpdateListener pl : mPlayServiceUpdateListenerList) {
						if (pl != null) {
							// The two methods below catch only ConcurrentModificationException.
							// That exception can arise when a callback adds or removes a listener
							// on this thread, since the lock is reentrant. Other listener
							// exceptions propagate to the caller.
							pl.onSoundChanged(playListManager.curIndex);
						}

					}
				} catch (ConcurrentModificationException e) {

				}
			}
		}
	}

	public void updateOnPlayCanceled() {
		if (null == mPlayServiceUpdateListenerList) {
			return;
		}

		synchronized (PlayServiceUpdateListenerListLock) {
			if (mPlayServiceUpdateListenerList != null) {
				try {
					for (OnPlayServiceUpdateListener pl : mPlayServiceUpdateListenerList) {
						if (pl != null) {
							pl.onPlayCanceled();
						}

					}
				} catch (ConcurrentModificationException e) {

				}
			}
		}

	}

}
