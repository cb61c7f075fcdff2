/*
 * Holds one process-wide play queue: the sound list, the selected index, the current source
 * string, a per-track detail map and a list type. The switch methods read the stored play_mode
 * preference and return a target index without changing curIndex. swtichTo, stop, reset, the
 * delete hooks and readPlayList are the members here that write curIndex. The delete hooks stop
 * LocalMediaService when a locally played sound is removed, prune the list, find the current sound
 * again and restart playback. savePlayList and readPlayList store and restore this state as JSON
 * through PlayListRecord, and the getAudioSourceForPlayer variants choose between a local file
 * path and a network URL.
 */
package com.ximalaya.subting.android.service.play;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

public final class PlayListControl {
	
	public static final int MAX_HOLD_SOUND_DETAIL_SIZE = 50;
	
	/**
	 * Declared volatile so that the double-checked locking in getPlayListManager publishes a fully
	 * constructed instance to other threads.
	 */
	private static volatile PlayListControl playlistManager = null;

	private static final  Object INSTANCE_LOCK = new Object();
	
	private PlayListControl(){
		
	}
	
	public static final PlayListControl getPlayListManager() {
		// The outer check skips locking once the instance exists. The inner check stops two
		// threads that both saw null from each creating an instance.
		if (playlistManager == null) {
			synchronized (INSTANCE_LOCK) {
				if (playlistManager == null) {
					playlistManager = new PlayListControl();
				}
			}
		}
		return playlistManager;
	}
	
	/**
	 * The delete hooks compare listType against 2 and 14. A curIndex of -1 means no sound is
	 * selected. A curPlaySrc containing "http" counts as streaming, and any other non-blank value
	 * counts as local.
	 */
	public int listType = 0;
	public List<SoundInfo> playlist = new ArrayList<SoundInfo>();
	public int curIndex = -1;
	
	public String curPlaySrc;
	public ConcurrentHashMap<Long, SoundDetails> details = new ConcurrentHashMap<Long, SoundDetails>();
	public int lastPlayPositon;
	
	/**
	 * Returns null when the list is null or empty, or when curIndex is out of range; for example,
	 * a curIndex of 3 with 3 sounds gives null.
	 */
	public final SoundInfo getCurSound(){
		if(playlist == null)
			return null;
		if(playlist.size() > 0){
			int count = playlist.size();
			if((curIndex >= 0) && (curIndex < count))
				return playlist.get(curIndex);
		}
		return null;
	}
	
	public final void updateCurSoundInfo(int index, SoundInfo paramSoundInfo){
		if(playlist == null || playlist.size() == 0)
			return;
		if(index < 0 || paramSoundInfo == null)
			return;
		// The replacement happens only when index is the current one and the track ids match, so
		// an update for a different track at that slot is ignored.
		if((index == curIndex) && (getCurSound().trackId == paramSoundInfo.trackId)){
			playlist.set(curIndex, paramSoundInfo);
		}
	}
	
	/**
	 * Returns -1 for an empty list and 0 when nothing is selected. In mode 0 the index wraps, so
	 * curIndex 4 of 5 gives 0. In mode 1 an automatic advance keeps the index and sets curPlaySrc
	 * to null, while a manual one wraps forward. Any other mode returns curIndex unchanged. With a
	 * single sound, curPlaySrc is cleared (to "" in mode 0 and to null in mode 2).
	 */
	public final synchronized int switchNextLoop(boolean isManual){
		int index = curIndex;
		int count = playlist.size();
		if((playlist == null) || (count <= 0)){
			index = -1;
			return index;
		}
		if(curIndex < 0){
			index = 0;
			return index;
		}
		int playMode = SharedPreferencesUtil.getInstance(null).getInt("play_mode", 0);
		switch(playMode){
		case 0:
			index = (curIndex + 1) % count;
			if((playlist != null) && (playlist.size() == 1)){
				curPlaySrc = "";
			}
			break;
		case 2:
			// The generator is seeded with the current time on each call, and the result can equal
			// curIndex.
			Random rdm = new Random(System.currentTimeMillis());
			index = rdm.nextInt(count);
			if((playlist != null) && (playlist.size() == 1)){
				curPlaySrc = null;
			}
			break;
		case 1:
			if(isManual){
				index = (curIndex + 1) % count;
			}else{
				curPlaySrc = null;
			}
			break;
		}
		return index;
	}
	
	/**
	 * Steps backward. Adding count before the modulo keeps the operand non-negative, because
	 * Java's % keeps the sign of the dividend: curIndex 0 of 5 gives (0 - 1 + 5) % 5 = 4. In mode
	 * 1 the index moves only on a manual switch.
	 */
	public final synchronized int switchPrevLoop(boolean isManual){
		int index = curIndex;
		int count;
		if((playlist == null) || (playlist.size() <= 0)){
			index = -1;
			return index;
		}
		count = playlist.size();
		if(curIndex < 0){
			index = 0;
			return index;
		}
		int playMode = SharedPreferencesUtil.getInstance(null).getInt("play_mode", 0);
		switch(playMode){
		case 1:
			if(isManual)//手动切的时候，还是要正常工作的。
				index = (curIndex - 1 + count) % count;
			break;
		case 2:
			Random rdm = new Random(System.currentTimeMillis());
			index = rdm.nextInt(count);
			break;
		case 0:
			index = (curIndex - 1 + count) % count;
			break;
		}
		return index;
	}
	
	/**
	 * Works like switchNextLoop except that mode 0 stops at the end: at the last index it shows a
	 * toast and returns curIndex. Mode 3 takes over the wrapping behaviour.
	 */
	public final synchronized int switchNext(boolean isManual){
		int index = curIndex;
		int count = playlist.size();
		if((playlist == null) || (count <= 0)){
			index = -1;
			return index;
		}
		if(curIndex < 0){
			index = 0;
			return index;
		}
		int playMode = SharedPreferencesUtil.getInstance(null).getInt("play_mode", 0);
		switch(playMode){
		case 0:
			if((curIndex + 1) < count)
				index = curIndex + 1;
			else{
				ToolUtil.showToast("已经是最后一首了");
				//不切换
			}
			break;
		case 3:
			index = (curIndex + 1) % count;
			if((playlist != null) && (playlist.size() == 1)){
				curPlaySrc = "";
			}
			break;
		case 2:
			Random rdm = new Random(System.currentTimeMillis());
			index = rdm.nextInt(count);
			if((playlist != null) && (playlist.size() == 1)){
				curPlaySrc = null;
			}
			break;
		case 1:
			if(isManual){
				index = (curIndex + 1) % count;
			}else{
				curPlaySrc = null;
			}
			break;
		}
		return index;
	}
	
	/**
	 * Mirrors switchNext. Mode 0 refuses to go before index 0 and shows a toast, and mode 3 wraps
	 * from 0 to the last index.
	 */
	public final synchronized int switchPrev(boolean isManual){
		int index = curIndex;
		if((playlist == null) || (playlist.size() <= 0)){
			index = -1;
			return index;
		}
		int count = playlist.size();
		if(curIndex < 0){
			index = 0;
			return index;
		}
		int playMode = SharedPreferencesUtil.getInstance(null).getInt("play_mode", 0);
		switch(playMode){
		case 0:
			if(curIndex > 0)
				index = curIndex - 1;
			else{
				ToolUtil.showToast("已经是第一首了");
				//不切换
			}
			break;
		case 1:
			if(isManual)//手动切的时候，还是要正常工作的。
				index = (curIndex - 1 + count) % count;
			break;
		case 2:
			Random rdm = new Random(System.currentTimeMillis());
			index = rdm.nextInt(count);
			break;
		case 3:
			index = (curIndex - 1 + count) % count;
			break;
		}
		return index;
	}
	
	/**
	 * Accepts only positions 0 to size - 1. Any other position leaves curIndex as it is and
	 * returns false.
	 */
	public boolean swtichTo(int position){
		if((position >= 0) && (position <= (playlist.size() - 1))){
			curIndex = position;
			return true;
		}
		return false;
	}
	
	public void stop(){
		curIndex = -1;
		curPlaySrc = "";
	}
	
	public final SoundInfo get(int pos){
		if(playlist == null)
			return null;
		if((pos >= 0) && (pos < playlist.size()))
			return playlist.get(pos);
		return null;
	}
	
	public final int getSize(){
		return playlist != null ? playlist.size() : 0;
	}
	
	/**
	 * List.remove matches by SoundInfo.equals and removes only the first match.
	 */
	private final void remove(SoundInfo soundInfo){
		if(playlist != null && playlist.size() > 0){
			playlist.remove(soundInfo);
		}
	}
	
	/**
	 * Playback is stopped only when the deleted sound's trackId matches the current one and
	 * curPlaySrc is non-blank and contains no "http". The sound leaves the list only for listType
	 * 2 or 14. After that, curIndex becomes the current sound's new position, or -1 if it was
	 * removed.
	 */
	public final void doBeforeDelete(SoundInfo soundInfo){
		if(soundInfo != null){
			SoundInfo curSound = this.getCurSound();
			
			// 要不要停止播放
			boolean bStopPlay = false;
			int oldPlayIndex = -1;
			LocalMediaService service = LocalMediaService.getInstance();
			if(curSound != null && service != null && (curSound.trackId == soundInfo.trackId) && Utilities.isNotBlank(this.curPlaySrc) && (!(this.curPlaySrc.contains("http")))){
				bStopPlay = true;
				oldPlayIndex = PlayListControl.getPlayListManager().curIndex;
				service.stopPlayTask();
			}
			
			if(this.listType == 2 || this.listType == 14){
				this.remove(soundInfo);
			}
			
			// 看看重合不重合
			this.curIndex = this.playlist.indexOf(curSound);
			// 恢复播放
			if(bStopPlay && this.playlist.size() > 0){
				// The old index is wrapped to the new size. For example, deleting index 4 of 5
				// leaves 4 sounds, and 4 % 4 = 0 restarts playback at the head.
				int nextPlayIndex = oldPlayIndex % (this.playlist.size());
				Logger.log("doPlay", "doBeforeDelete==Index: " + nextPlayIndex);
				service.doPlay(nextPlayIndex);
			}
		}
	}	
	
	/**
	 * Bulk variant of the hook above. The restart index is the playlist position of the first
	 * task, and removal happens only for listType 2.
	 */
	public final void doBeforeDelete(List<DownloadTask> soundList){
		if(soundList != null &&(soundList.size() > 0)){
			SoundInfo curSound = this.getCurSound();
			
			// 要不要停止播放
			boolean bStopPlay = false;
			int oldPlayIndex = -1;
			LocalMediaService service = LocalMediaService.getInstance();
			if(curSound != null && service != null && soundList.contains(curSound) && Utilities.isNotBlank(this.curPlaySrc) && (!(this.curPlaySrc.contains("http")))){
				bStopPlay = true;
				oldPlayIndex = this.playlist.indexOf(soundList.get(0));
				service.stopPlayTask();
			}
			
			if(this.listType == 2){
				this.playlist.removeAll(soundList);
			}
			
			// 看看重合不重合
			this.curIndex = this.playlist.indexOf(curSound);
			// 恢复播放
			if(bStopPlay && this.playlist.size() > 0){
				int nextPlayIndex = oldPlayIndex % (this.playlist.size());
				Logger.log("doPlay", "doBeforeDelete==Index: " + nextPlayIndex);
				service.doPlay(nextPlayIndex);
			}
		}
	}	
	
	/**
	 * Stops playback and clears the whole queue only when the current source is non-null and not
	 * an http URL, so streaming playback continues.
	 */
	public final void doBeforeDelAllDownload(){
		LocalMediaService service = LocalMediaService.getInstance();
		if(this.curPlaySrc != null && service != null && (!(this.curPlaySrc.contains("http")))){
			service.stopPlayTask();
			this.reset();
		}
	}

	public final void onSoundInfoChanged(final int index, final SoundInfo soundInfo){
	}
	
	/**
	 * Empties the existing list and map objects rather than replacing them, so holders of those
	 * references see the cleared contents.
	 */
	public final void reset(){
		listType = 0;
		this.stop();
		this.playlist.clear();
		this.details.clear();
	}
	
	public static final void releaseOnLogout(){
		if(playlistManager != null){
			playlistManager.reset();
		}
	}
	
	/**
	 * Clearing the static reference lets the next getPlayListManager call build a new instance
	 * with fresh collections.
	 */
	public static final void releaseOnExit(){
		if(playlistManager != null){
			playlistManager.reset();
			playlistManager.playlist = null;
			playlistManager.details = null;
			playlistManager = null;
		}
	}
	
	/**
	 * Does nothing when there is no instance, the list is empty or nothing is selected, so an
	 * earlier saved record stays in place. The position comes from LocalMediaService and is 0 if
	 * there is no service.
	 */
	public static final void savePlayList(){
		if(playlistManager == null || playlistManager.playlist == null || (playlistManager.playlist.size() == 0) || (playlistManager.curIndex < 0))
			return;
		PlayListRecord plr = new PlayListRecord();
		plr.curIndex = playlistManager.curIndex;
		plr.curPlaySrc = playlistManager.curPlaySrc;
		plr.listType = playlistManager.listType;
		LocalMediaService lms = LocalMediaService.getInstance();
		if(lms != null){
			plr.lastPlayPositon = lms.getCurPosition();
		}else{
			plr.lastPlayPositon = 0;
		}
		
		plr.playlist = playlistManager.playlist;
		
		final String sPlayListRecord = JSON.toJSONString(plr);
		SharedPreferencesUtil.getInstance(null).saveString("play_list_record", sPlayListRecord);
	}
	
	/**
	 * Restores only when the in-memory list is missing or empty, so a live queue is never
	 * overwritten. Returns true only when a record parsed successfully; a parse error is logged
	 * and gives false. The details map is not restored.
	 */
	public static final boolean readPlayList(){
		Logger.log("APP_START", "readPlayList(+)");
		boolean ret = false;
		if(!(playlistManager != null && playlistManager.playlist != null && playlistManager.playlist.size() > 0)){
			String sPlayListRecord = SharedPreferencesUtil.getInstance(null).getString("play_list_record");
			if(Utilities.isNotBlank(sPlayListRecord)){
				try {
					PlayListRecord plr = JSON.parseObject(sPlayListRecord, PlayListRecord.class);
					if(plr != null){
						// getPlayListManager recreates the instance if releaseOnExit had cleared
						// it.
						playlistManager = getPlayListManager();
						playlistManager.curIndex = plr.curIndex;
						playlistManager.curPlaySrc = plr.curPlaySrc;
						playlistManager.lastPlayPositon = plr.lastPlayPositon;
						playlistManager.playlist = plr.playlist;
						playlistManager.listType = plr.listType;
						ret = true;
					}
				} catch (Exception e) {
					Logger.e("解析json异常", "解析json异常："+e.getMessage() + Logger.getLineInfo());
				}
			}
			Logger.log("APP_START", "readPlayList(-): " + ret);
		}
		return ret;
	}
	
	/**
	 * Without an application context, returns playUrl32, or playUrl64 if playUrl32 is blank.
	 * Otherwise a completed download whose file exists wins as a canonical path. If both URLs are
	 * blank it returns null. Net type 1 prefers playUrl64 and any other type prefers playUrl32,
	 * falling back to the other URL when the preferred one is blank. For example, with net type 0,
	 * a blank playUrl32 and a set playUrl64, the result is playUrl64. Any exception is passed to
	 * Logger.throwRuntimeException.
	 */
	public static final String getAudioSourceForPlayer(final SoundInfo soundInfo){
		String s = null;
		if(soundInfo == null){
			return s;
		}
		if(MyApplication.getMyApplicationContext() == null){
			return Utilities.isBlank(soundInfo.playUrl32) ? soundInfo.playUrl64 : soundInfo.playUrl32;
		}
		try {

			DownloadHandler dh = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
			if(dh != null && dh.isDownloadCompleted(soundInfo)){
				File downloadFile = dh.getDownloadFile(soundInfo);
				if(downloadFile != null && downloadFile.exists()){
					return downloadFile.getCanonicalPath();
				}
			}
			
			if(Utilities.isBlank(soundInfo.playUrl32) && Utilities.isBlank(soundInfo.playUrl64)){
				return s;
			}
			s = (NetworkUtils.getNetType(MyApplication.getMyApplicationContext()) != 1) ? soundInfo.playUrl32 : soundInfo.playUrl64;
			if(Utilities.isBlank(s)) s = Utilities.isBlank(soundInfo.playUrl32) ? soundInfo.playUrl64 : soundInfo.playUrl32;

		} catch (Exception e) {
			Logger.throwRuntimeException("getAudioSourceForPlayer error");
		}
		return s;
	}
	
	/**
	 * Same URL choice, but the local lookup is keyed by each URL in turn, playUrl64 first. A file
	 * is used only if it exists and DownloadHandler reports that URL as completed.
	 */
	public static final String getAudioSourceForPlayer2(final SoundInfo soundInfo){
		String s = null;
		if(soundInfo == null || (Utilities.isBlank(soundInfo.playUrl32) && Utilities.isBlank(soundInfo.playUrl64))){
			return s;
		}
		
		if(MyApplication.getMyApplicationContext() == null){
			return Utilities.isBlank(soundInfo.playUrl32) ? soundInfo.playUrl64 : soundInfo.playUrl32;
		}
		try {

			File localFile;
			if(Utilities.isNotBlank(soundInfo.playUrl64)){
				localFile = PlayTools.getDownloadFile(soundInfo.playUrl64);
				if(localFile != null && localFile.exists()){
					DownloadHandler dh = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
					if(dh != null && dh.isDownloadCompleted(soundInfo.playUrl64)){
						return localFile.getCanonicalPath();
					}
				}
			}
			
			if(Utilities.isNotBlank(soundInfo.playUrl32)){
				localFile = PlayTools.getDownloadFile(soundInfo.playUrl32);
				if(localFile != null && localFile.exists()){
					DownloadHandler dh = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
					if(dh != null && dh.isDownloadCompleted(soundInfo.playUrl32)){
						return localFile.getCanonicalPath();
					}
				}
			}
			
			s = (NetworkUtils.getNetType(MyApplication.getMyApplicationContext()) != 1) ? soundInfo.playUrl32 : soundInfo.playUrl64;
			if(Utilities.isBlank(s)) s = Utilities.isBlank(soundInfo.playUrl32) ? soundInfo.playUrl64 : soundInfo.playUrl32;

		} catch (Exception e) {
			Logger.throwRuntimeException("getAudioSourceForPlayer error");
		}
		return s;
	}
	
	/**
	 * Prefers a local copy with an extended name. Failing that, a completed download without the
	 * extension is copied to the extended name and that path is returned, so the next call finds
	 * it at the first check.
	 */
	public static final String getAudioSourceForPlayer3(final SoundInfo soundInfo){
		String s = null;
		if(soundInfo == null || (Utilities.isBlank(soundInfo.playUrl32) && Utilities.isBlank(soundInfo.playUrl64))){
			return s;
		}
		
		if(MyApplication.getMyApplicationContext() == null){
			return Utilities.isBlank(soundInfo.playUrl32) ? soundInfo.playUrl64 : soundInfo.playUrl32;
		}
		try {

			File expandDownloadFile;
			File downloadFile;
			if(Utilities.isNotBlank(soundInfo.playUrl64)){
				expandDownloadFile = PlayTools.getDownloadFileWithExpandedName(soundInfo.playUrl64);
				if(expandDownloadFile != null && expandDownloadFile.exists()){
					return expandDownloadFile.getCanonicalPath();
				}
				downloadFile = PlayTools.getDownloadFileWithoutExpandedName(soundInfo.playUrl64);
				if(downloadFile != null && downloadFile.exists()){
					DownloadHandler dh = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
					if(dh != null && dh.isDownloadCompleted(soundInfo.playUrl64)){
						FileUtils.copyFile(downloadFile, expandDownloadFile);
						return expandDownloadFile.getCanonicalPath();
					}
				}
			}
			
			if(Utilities.isNotBlank(soundInfo.playUrl32)){
				expandDownloadFile = PlayTools.getDownloadFileWithExpandedName(soundInfo.playUrl32);
				if(expandDownloadFile != null && expandDownloadFile.exists()){
					return expandDownloadFile.getCanonicalPath();
				}
				downloadFile = PlayTools.getDownloadFileWithoutExpandedName(soundInfo.playUrl32);
				if(downloadFile != null && downloadFile.exists()){
					DownloadHandler dh = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
					if(dh != null && dh.isDownloadCompleted(soundInfo.playUrl32)){
						FileUtils.copyFile(downloadFile, expandDownloadFile);
						return expandDownloadFile.getCanonicalPath();
					}
				}
			}
			
			s = (NetworkUtils.getNetType(MyApplication.getMyApplicationContext()) != 1) ? soundInfo.playUrl32 : soundInfo.playUrl64;
			if(Utilities.isBlank(s)) s = Utilities.isBlank(soundInfo.playUrl32) ? soundInfo.playUrl64 : soundInfo.playUrl32;

		} catch (Exception e) {
			Logger.throwRuntimeException("getAudioSourceForPlayer error");
		}
		return s;
	}
}
