/*
 * Keeps an in-memory listening history of up to 50 SoundInfo items, newest first, backed by JSON
 * in the history_listener preference. The list is loaded by updateHistoryList, which
 * getSoundInfoList calls when the cache is empty. putSound, deleteSound and deleteAllSound edit
 * the list and then call saveHistoryRecord, which notifies the registered listeners and writes the
 * whole list. Lookups by trackId scan only the cached list, so they find nothing until it has been
 * loaded or filled.
 */
package com.ximalaya.subting.android.modelmanage;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HistoryManage {
	private List<SoundInfo> tSoundInfoList = null;
	private int maxLength = 50;
	private Context mCon;
	private static HistoryManage historyManage;
	private List<HistoryUpdateListener> listenerList = null;

	private HistoryManage() {
		mCon = MyApplication.getAvaliableActivity();
		listenerList = new ArrayList<HistoryUpdateListener>();
	}

	public static HistoryManage getInstance() {
		if (historyManage == null) {
			synchronized (HistoryManage.class) {
				historyManage = new HistoryManage();
			}
		}
		return historyManage;
	}

	/**
	 * 更新历史列表记录，
	 * 
	 * @param context
	 */
	public void updateHistoryList(Context context) {
		// On the first load the parsed list is adopted as-is. Later loads refill the existing list
		// in place, so holders of the reference see the new data, and only in that case are
		// listeners notified. The method always leaves a non-null list.
		if (context == null)
			return;
		mCon = context.getApplicationContext();
		String historyString = SharedPreferencesUtil.getInstance(mCon)
				.getString("history_listener");
		if (historyString != null && !historyString.equals("")) {
			List<SoundInfo> tList = JSON.parseArray(historyString,
					SoundInfo.class);
			if (tSoundInfoList == null) {
				tSoundInfoList = tList;
			} else {
				tSoundInfoList.clear();
				tSoundInfoList.addAll(tList);
				for (HistoryUpdateListener history : listenerList) {
					if(history != null){
						history.update();
					}
				}
			}
		}

		if (tSoundInfoList == null)
			tSoundInfoList = new ArrayList<SoundInfo>();

	}

	/**
	 * Reloads whenever the cache is empty, so an emptied history is re-read from storage on each
	 * call.
	 */
	public List<SoundInfo> getSoundInfoList(Context context) {
		if (tSoundInfoList == null || tSoundInfoList.size() == 0) {
			updateHistoryList(context);
		}
		return tSoundInfoList;
	}

	/**
	 * Clears memory only and leaves the stored JSON untouched, so a later getSoundInfoList call
	 * reloads it.
	 */
	public void clearInfoList() {
		if (tSoundInfoList != null) {
			tSoundInfoList.clear();
			for (HistoryUpdateListener history : listenerList) {
				if(history != null){
					history.update();
				}
			}
		}
	}

	/**
	 * 存放声音
	 * 
	 * @param sInfo
	 */
	public void putSound(SoundInfo sInfo) {
		// Removes any earlier entry with the same trackId, drops the last (oldest) item when 50
		// remain, then inserts at the front. For example, with 50 entries a new track drops index
		// 49 and the size stays 50. A replayed track found at index 10 is removed first, leaving
		// 49, so nothing else is dropped.
		if (sInfo == null) {
			return;
		}

		if (tSoundInfoList == null) {
			tSoundInfoList = new ArrayList<SoundInfo>();
		}
		SoundInfo s;
		Iterator<SoundInfo> it = tSoundInfoList.iterator();
		while (it.hasNext()) {
			s = it.next();
			if (s.trackId == sInfo.trackId) {
				// Removing through the list while iterating is tolerated only because the loop
				// breaks immediately afterwards.
				tSoundInfoList.remove(s);
				break;
			}
		}
		if (tSoundInfoList.size() >= maxLength) {
			tSoundInfoList.remove(tSoundInfoList.size() - 1);
		}
		tSoundInfoList.add(0, sInfo);
		saveHistoryRecord();
	}

	/**
	 * 删除声音
	 * 
	 * @param pos
	 */
	public void deleteSound(int pos) {
		// Indices at or beyond the list size are ignored.
		if (tSoundInfoList == null || pos >= tSoundInfoList.size()) {
			return;
		} else {
			tSoundInfoList.remove(pos);
			saveHistoryRecord();
		}
	}

	/**
	 * 删除所有的收听历史
	 */
	public void deleteAllSound() {
		if (tSoundInfoList == null) {
			return;
		} else {
			tSoundInfoList.clear();
			saveHistoryRecord();
		}
	}


	/**
	 * Without a context, listeners are not notified and nothing is written. mCon comes from the
	 * constructor or from updateHistoryList.
	 */
	private void saveHistoryRecord() {
		if (mCon == null) {
			return;
		}
		for (HistoryUpdateListener history : listenerList) {
			if(history != null){
				history.update();
			}
		}
		String historyString = JSON.toJSONString(tSoundInfoList);
		SharedPreferencesUtil.getInstance(mCon).saveString("history_listener",
				historyString);
	}
	
	
	/**
	 * Listeners are held strongly and duplicates are allowed, so each registration needs a
	 * matching remove.
	 */
	public void setOnHistoryUpdateListener(HistoryUpdateListener history){
		listenerList.add(history);
	}
	
	public void removeHistoryUpdateListener(HistoryUpdateListener history){
		listenerList.remove(history);
	}
	
	public void notifyDataSetChanged(){
		for (HistoryUpdateListener history : listenerList) {
			if(history != null){
				history.update();
			}
		}
	}
	
	
	public interface HistoryUpdateListener{
		void update();
	}
	
	/**
	 * 播放历史记录
	 * @param trackId
	 * @return
	 */
	public int getHistoryPlayedPosition(long trackId){
		int pos = 0;
		if(tSoundInfoList == null || tSoundInfoList.size() == 0) {
			return pos;
		}else {
			for (SoundInfo mModel : tSoundInfoList) {
				if(mModel.trackId == trackId){
					if(mModel.history_listener >= mModel.history_duration){
						pos = 0;
					}else {
						pos = (int) mModel.history_listener;
					}
					break;
				}
			}
		}
		return pos;
	}

	/**
	 * Returns the cached object itself, so changes to it affect the in-memory history.
	 */
	public SoundInfo getHistoryInfo(long trackId) {
		SoundInfo soundinfo = null;
		if(tSoundInfoList == null || tSoundInfoList.size() == 0) {
			return soundinfo;
		}else {
			for (SoundInfo mModel : tSoundInfoList) {
				if(mModel.trackId == trackId){
					soundinfo = mModel;
					break;
				}
			}
		}
		return soundinfo;
	}
}
