/*
 * Tracks how long each sound is heard by listening for the player's CHANGE_SOUND, START and PAUSE
 * broadcasts. It reports each listen to the server's played endpoint on a background thread and
 * writes the position into the play history. The singleton is created lazily under a lock and
 * registers its receiver when it is built. onDestory sends a last report and clears the singleton,
 * so the next getSoundListenRecord builds a fresh one. The rk returned by one report is sent with
 * the next one.
 */
package com.ximalaya.subting.android.service.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 声音播放统计：记录收听时长与播放位置，提交到服务器并保存播放历史
 * 
 */
public class SoundListenRecord {
	private static volatile SoundListenRecord soundListenRecordManager = null;
	private static final Object INSTANCE_LOCK = new Object();
	/**
	 * Set from a successful response's "rk", sent as lastRk with the next report, and cleared once
	 * sent.
	 */
	private String lastRk;//服务端分发下来的rk值
	// 记录最后一次切歌action的前一首SOund的trackId
	private long lastTrackId = 0;
	// 记录最后一次切歌action的currentTrackId出的声音
	private long currentTrackId = 0;

	// 记录听的时长listener time
	private float listenedTime = 0;

	// 记录听的位置listener posistion
	private float listenedPosistion = 0;

	// 记录总时长
	private int duration = 0;
	private Context appContext = null;
	/**
	 * Start in milliseconds of the current playing stretch. It is 0 while paused, so the paused
	 * gap is not added to time.
	 */
	private long lastTime = System.currentTimeMillis();
	/**
	 * Seconds heard of the current sound, summed over stretches. Each stretch is divided as an
	 * integer, so two 2.9 s stretches count as 4.
	 */
	private long time = 0;
	/**
	 * While true, the next report is sent whatever its length. It is true after construction and
	 * after onDestory.
	 */
	private boolean shallSent = true;
	
	/**
	 * Keeps removeReceivers from unregistering a receiver that is not registered.
	 */
	private boolean isreReiste = false;

	private SoundListenRecord(Context context) {
		this.appContext = context;
		registerReceivers();
		shallSent = true;
	}
	
	/**
	 * The context is used only on the first creation; later calls return the existing instance.
	 * The volatile field makes the double-checked locking publish a fully built object.
	 */
	public static final SoundListenRecord getSoundListenRecord(Context context){
		if(soundListenRecordManager == null){
			synchronized (INSTANCE_LOCK) {
				if(soundListenRecordManager == null){
					soundListenRecordManager = new SoundListenRecord(context);
				}
			}
		}
		return soundListenRecordManager;
	}
	
	/**
	 * 向服务器提交本次收听记录。。。
	 */
	private void soundListenAction() {
		//超过5秒才发送，除非是第一首播放的
		if (shallSent) {//第一次
			shallSent = false;
		} else {
			// After the first report, listens under 5 seconds are dropped; listenedTime 4 returns
			// here.
			if (listenedTime < 5) {
				return;
			}
		}
		// The first-report pass has already been used up here, even though no report goes out.
		if (PlayListControl.getPlayListManager().playlist == null) {
			return;
		}
		
		
		// The thread reads the fields when it runs; it does not copy them when it is started.
		new Thread(){
			public void run() {
				try {
					HashMap<String, String> charParams = new HashMap<String, String>();
					charParams.put("lastTrackId", lastTrackId+"");
					charParams.put("listenedTime", listenedTime+"");
					// The position is in milliseconds and is sent in seconds; 90500 becomes
					// "90.5".
					charParams.put("listenedPosistion", listenedPosistion/1000f+"");
					charParams.put("currentTrackId", currentTrackId+"");
					charParams.put("lastRk", lastRk);
					// Cleared before the request, so an rk is sent once even if the request fails.
					lastRk = null;
					StringBuilder url = new StringBuilder(ApiUtil.getSubAppHost());
					url.append(AppDataModelManage.getInstance().getId());
					url.append("/tracks/");
					url.append(currentTrackId);
					url.append("/played");
					String resultJson = new HttpUtil(appContext).executePost(url.toString(),charParams) ;
					if (resultJson == null) {
						return;
					}
					JSONObject json = JSON.parseObject(resultJson);
					String resultCode = json.getString("ret") ;
					// "0" means success; only a non-empty rk replaces lastRk.
					if("0".equals(resultCode)){
						String tlastRk = json.getString("rk") ;
						if (tlastRk != null && !"".equals(tlastRk)) {
							lastRk = tlastRk;
						} 
						Logger.log("SoundListenRecord" , "记录听过的soundsname：" + 
								"记录听过的lastTrackId：" + lastTrackId +
								"记录听过的listenedTime：" + listenedTime +
								"记录听过的listenedPosistion：" + listenedPosistion +
								"记录听过的currentTrackId：" + currentTrackId, true) ;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}.start();
	}

	protected BroadcastReceiver mPlayerEvtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {//记录本次播放的声音与持续的时间
			String action = intent.getAction();
			if (action.equals("subting.action.player.CHANGE_SOUND")) {
				// lastTime is 0 after a pause, so no running stretch is added.
				if(lastTime!=0l){//上首也是播放的声音
					time =  ((System.currentTimeMillis()-lastTime)/1000 + time);
				}
				// The position, duration and trackId1 belong to the outgoing sound, and trackId2
				// to the new one. The report and the history write use them before time restarts
				// at 0.
				listenedPosistion = intent
						.getIntExtra("position1", 0);
				lastTrackId = intent.getLongExtra(
						"trackId1", 0);
				currentTrackId = intent.getLongExtra(
						"trackId2", 0);
				listenedTime = time;
				duration = intent.getIntExtra(
						"duration1", 0);
				soundListenAction();
				
				//记录上首的播放历史
				saveHistory(lastTrackId, listenedPosistion, duration);
				
				//本首播放时间从0到结束算起
				time = 0;
				lastTime = System.currentTimeMillis();
			}
			else if(action.equals("subting.action.player.START")){
				// Starts a new stretch. History is saved with position 0 and duration 0, which
				// makes saveHistory read both from the service.
				lastTime = System.currentTimeMillis();
				//记录第一首或从listen record管理者重新启动后的第一首播放历史
				if(PlayListControl.getPlayListManager().getCurSound() != null){
					currentTrackId = PlayListControl.getPlayListManager().getCurSound().trackId;
					listenedTime = 0;//0或大于0 都行的
					saveHistory(currentTrackId, listenedTime, 0);
					if (shallSent) {
						soundListenAction();
					}
				}
			}
			else if(action.equals("subting.action.player.PAUSE")){
				time =  ((System.currentTimeMillis()-lastTime)/1000 + time);
				lastTime = 0;
			}
		}
	};

	private void registerReceivers() {
		if (this.appContext != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("subting.action.player.CHANGE_SOUND");
			filter.addAction("subting.action.player.START");
			filter.addAction("subting.action.player.PAUSE");
			// Registered on the context given at creation; removeReceivers uses the same one.
			this.appContext.registerReceiver(mPlayerEvtReceiver, filter);
			isreReiste = true;
		}
	}

	public void removeReceivers() {
		if (this.appContext != null && isreReiste) {
			this.appContext.unregisterReceiver(mPlayerEvtReceiver);
			isreReiste = false;
		}
	}
	
	
	/**
	 * 提交并保存当前声音的收听记录，然后将此单例设置空，等待下次重新new出来新的对象
	 * 
	 */
	public void onDestory(){
		// Reset first, so the final report below goes out whatever its length.
		shallSent = true;
		if(lastTime!=0l){//上首也是播放的声音
			time =  ((System.currentTimeMillis()-lastTime)/1000 + time);
		}
		listenedTime = time;
		LocalMediaService lms = LocalMediaService.getInstance();
		if (lms != null) {
			listenedPosistion = lms.getCurPosition();
			duration = lms.getDuration();
		}
		
		final SoundInfo curSound = PlayListControl.getPlayListManager().getCurSound();
		if(curSound != null){
			currentTrackId = curSound.trackId;
			// The same id goes in both fields because no track change happened.
			lastTrackId = currentTrackId;
			
			//本地保存本次播放记录
			saveHistory(currentTrackId, listenedPosistion, duration);
			
			soundListenAction();
		}
		
		// The next getSoundListenRecord builds a new instance, which registers its receiver again.
		soundListenRecordManager = null;
	}

	/***
	 * 保存播放历史
	 * @param trackId
	 * @param listendP
	 * @param duration
	 */
	private void saveHistory(long trackId, float listendP, int duration) {
		List<SoundInfo> playlist = PlayListControl.getPlayListManager().playlist;
		if(playlist!=null&&playlist.size()!=0){
			// With duration 0, listendP is ignored. The position and duration come from the
			// service into the listenedPosistion field, and the matching playlist entry is
			// updated.
			if(duration==0){//没有传入总时长时，从播放服务获取并在播放列表中查找
					LocalMediaService lms = LocalMediaService.getInstance();
					if (lms != null) {
						listenedPosistion = lms.getCurPosition();
						duration = lms.getDuration();
					}
					for (SoundInfo soundInfo : playlist) {
						if(soundInfo.trackId == trackId){
							// A sound played to its end gets history 0: 180000 of 180000 ms gives
							// 0, and 90500 of 180000 gives 90.5 with history_duration 180.
							soundInfo.history_listener = (listenedPosistion == duration && duration>0)?0f:listenedPosistion/1000f;
							soundInfo.history_duration = duration/1000;
							HistoryManage.getInstance().putSound(soundInfo);
							break;
						}
					}
			}else{
				// Only a track already in the stored history list is updated; a missing track is
				// not added.
				List<SoundInfo> list =  HistoryManage.getInstance().getSoundInfoList(appContext);
				for (SoundInfo soundInfo : list) {
					if (soundInfo.trackId == trackId) {
						soundInfo.history_listener = (listendP == duration
								&& duration > 0) ? 0f : listendP / 1000f;
						soundInfo.history_duration = duration / 1000;
						HistoryManage.getInstance().putSound(soundInfo);
						break;
					}
				}
			}
		}
	}
	

}
