/*
 * Reads and writes the COLLECT_ALLBUM preference list directly on the calling thread. Each
 * collection method parses the stored JSON afresh and writes the whole list back after a change,
 * so these methods share no in-memory state. A second list of AlbumUpdataMode entries, stored
 * under its own key, records the last seen updatedAt per album. That list is cached in updataModes
 * after its first load and rewritten in full on each save, and isAlbumUpdate compares a fresh
 * album against it.
 */
package com.ximalaya.subting.android.modelmanage;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.AlbumUpdataMode;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AlbumModelManage {
	private static AlbumModelManage albumManage;
	private int maxLength = 50;
	private Context mCon;
	private static final String albumUpdataMode = "AlbumUpdataMode";
	private List<AlbumUpdataMode> updataModes;
	private AlbumModelManage() {
		mCon = MyApplication.getMyApplicationContext();
	}

	/**
	 * Creates the instance on the first call, taking the application context from MyApplication.
	 */
	public static AlbumModelManage getInstance() {
		if (albumManage == null) {
			synchronized (AlbumModelManage.class) {
				albumManage = new AlbumModelManage();
			}
		}
		return albumManage;
	}

	/**
	 * 保存专辑
	 * 
	 * @param albumModel
	 */
	public void saveAlbumModel(AlbumModel albumModel) {
		// Albums already stored (by equality) are ignored. At 50 entries the oldest, at index 0,
		// is dropped before the new one is appended, so the list runs from oldest to newest.
		if (mCon == null || albumModel == null)
			return;
		String albumListStr = SharedPreferencesUtil.getInstance(mCon)
				.getString("COLLECT_ALLBUM");
		List<AlbumModel> albumModelList = null;
		if (Utilities.isNotBlank(albumListStr)) {
			albumModelList = JSON.parseArray(albumListStr, AlbumModel.class);
		}else {
			albumModelList = new ArrayList<AlbumModel>();
		}
		if (albumModelList.contains(albumModel)) {
			return;
		}else {
			if (albumModelList.size()>=maxLength) {
				albumModelList.remove(0);
			}
		}
		albumModelList.add(albumModel);
		SharedPreferencesUtil.getInstance(mCon).saveString(
				"COLLECT_ALLBUM",
				JSON.toJSONString(albumModelList));
	}

	/**
	 * 获取收藏列表
	 * 
	 * @return
	 */
	public List<AlbumModel> getLocalCollectAlbumlList() {
		// Returns null, not an empty list, when nothing is stored.
		if (mCon == null)
			return null;
		List<AlbumModel> albumModelList = null;
		String albumListStr = SharedPreferencesUtil.getInstance(mCon)
				.getString("COLLECT_ALLBUM");
		if (Utilities.isNotBlank(albumListStr)) {
			albumModelList = JSON.parseArray(albumListStr, AlbumModel.class);
		}
		return albumModelList;
	}

	/**
	 * 删除收藏列表
	 * 
	 * @param model
	 * @return
	 */
	public boolean deleteAlbumInLocalAlbumList(AlbumModel model) {
		if (mCon == null || model == null)
			return false;
		boolean result = false;
		List<AlbumModel> albumModelList = null;
		String albumListStr = SharedPreferencesUtil.getInstance(mCon)
				.getString("COLLECT_ALLBUM");
		if (Utilities.isNotBlank(albumListStr)) {
			albumModelList = JSON.parseArray(albumListStr, AlbumModel.class);
			// The list is written back only when the removal actually found the album.
			if (albumModelList.remove(model)) {
				SharedPreferencesUtil.getInstance(mCon).saveString(
						"COLLECT_ALLBUM",
						JSON.toJSONString(albumModelList));
				result = true;
			}
		}

		return result;
	}

	/**
	 * 删除全部收藏
	 */
	public void deleteAllLocalAlbumList() {
		if (mCon == null)
			return;
		// Removes the key entirely, so later reads find a blank string and treat the collection as
		// empty.
		SharedPreferencesUtil.getInstance(mCon).removeByKey(
				"COLLECT_ALLBUM");
	}

	/**
	 * 是否被收藏过
	 * 
	 * @param model
	 * @return
	 */
	public boolean isHadCollected(AlbumModel model) {
		if (mCon == null || model == null)
			return false;
		boolean result = false;
		List<AlbumModel> albumModelList = null;
		String albumListStr = SharedPreferencesUtil.getInstance(mCon)
				.getString("COLLECT_ALLBUM");
		if (Utilities.isNotBlank(albumListStr)) {
			albumModelList = JSON.parseArray(albumListStr, AlbumModel.class);
			// Matches by albumId alone, while saveAlbumModel and deleteAlbumInLocalAlbumList use
			// list equality.
			for (AlbumModel albumModel : albumModelList) {
				if (albumModel.albumId == model.albumId) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
	
	
	
	/*********************专辑更新状态缓存********************************/
	public void saveAlbumUpdate(AlbumModel modelData) {
		if(mCon == null) return ;
		boolean isSave = true;
		if(updataModes == null){
			getAlbumUpdate();
		}
		if(updataModes == null){
			updataModes = new ArrayList<AlbumUpdataMode>();
		}
		for (AlbumUpdataMode temp : updataModes) {
			if(temp.albumId == modelData.albumId){
				temp.updatedAt = modelData.updatedAt;
				isSave = false;
			}
		}
		if(isSave){
			AlbumUpdataMode mode = new AlbumUpdataMode(modelData);
			updataModes.add(mode);
		}
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(mCon);
		sp.saveString(albumUpdataMode, JSON.toJSONString(updataModes));
	}
	
	/**
	 * Reloads the update list from storage on every call. Only albums whose id is not yet recorded
	 * are added, and existing updatedAt values are left alone. In the first branch isHasAlbum also
	 * sees entries added earlier in the same loop, so repeated ids in result are added once. The
	 * second branch adds every item in result as it comes.
	 */
	public void saveAlbumAllUpdate(List<AlbumModel> result) {
		if(mCon == null) return ;
		getAlbumUpdate();
		if(updataModes.size()>0){
			for (AlbumModel albumBozhuModel : result) {
				if(!isHasAlbum(albumBozhuModel)){
					AlbumUpdataMode mode = new AlbumUpdataMode(albumBozhuModel);
					updataModes.add(mode);
				}
			}
		}else{
			for (AlbumModel albumBozhuModel : result) {
				AlbumUpdataMode mode = new AlbumUpdataMode(albumBozhuModel);
				updataModes.add(mode);
			}
		}
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(mCon);
		sp.saveString(albumUpdataMode, JSON.toJSONString(updataModes));
	}

	private boolean isHasAlbum(AlbumModel albumBozhuModel) {
		for (AlbumUpdataMode mode : updataModes) {
			if(mode.albumId == albumBozhuModel.albumId){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A blank stored string yields a fresh empty list. A parse failure is swallowed and leaves
	 * updataModes as it was.
	 */
	private void getAlbumUpdate() {
		if(mCon == null) return ;
		String albumUpdataModeStr = SharedPreferencesUtil.getInstance(mCon).getString(albumUpdataMode);
		if (!"".equals(albumUpdataModeStr)) {
			try {
				updataModes = JSON.parseArray(
						albumUpdataModeStr, AlbumUpdataMode.class);
			} catch (Exception e) {
			}

		}else {
			updataModes = new ArrayList<AlbumUpdataMode>();
		}
	}

	/**
	 * Returns true only for an album that has a stored entry with an older updatedAt; albums with
	 * no entry return false. For example, stored 100 and fresh 120 give true, while stored 120 and
	 * fresh 120 give false.
	 */
	public boolean isAlbumUpdate(AlbumModel modelData) {
		if(updataModes == null ){
			getAlbumUpdate();
		}
		if(updataModes.size()>0){
			for (AlbumUpdataMode temp :  updataModes) {
				if(temp.albumId == modelData.albumId){
					if(temp.updatedAt < modelData.updatedAt){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Copies am.updatedAt onto every collected entry with the same albumId and rewrites the list.
	 * Nothing is written when no list is stored.
	 */
	public void upDataList(AlbumModel am) {
		if(mCon == null) return ;
		List<AlbumModel> albumModelList = null;
		if(am != null){
			String albumListStr = SharedPreferencesUtil.getInstance(mCon)
					.getString("COLLECT_ALLBUM");
			if (Utilities.isNotBlank(albumListStr)) {
				albumModelList = JSON.parseArray(albumListStr, AlbumModel.class);
			}
			if (albumModelList == null) {
				return;
			}
			for (AlbumModel albumModel : albumModelList) {
				if(albumModel.albumId == am.albumId){
					albumModel.updatedAt = am.updatedAt;
				}
			}
			SharedPreferencesUtil.getInstance(mCon).saveString(
					"COLLECT_ALLBUM",
					JSON.toJSONString(albumModelList));
		}
	}

}
