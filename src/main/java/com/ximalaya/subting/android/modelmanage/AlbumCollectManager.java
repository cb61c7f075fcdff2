/*
 * Keeps the collected-album list in memory and mirrors it as JSON to shared preferences under
 * COLLECT_ALLBUM. The single instance owns a background HandlerThread. Construction posts a load
 * of the stored JSON, and updateAlbum, cancelAlbum and cancelAll each post a save, so disk work
 * runs on that thread in the order it was posted. Every read and write of the list holds mLock,
 * and getCollectedAlbums hands out a copy. Until the queued load has run, queries see an empty
 * list.
 */
package com.ximalaya.subting.android.modelmanage;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 该类负责维护客户端的专辑收藏功能
 * 
 * */
public class AlbumCollectManager {
    private static AlbumCollectManager sManager = null;
    private int     mMaxLength;
    /**
     * A zero-length array used only as the monitor that guards mAlbums.
     */
    private byte[]  mLock;
    private Context mAppContext;
    private List<AlbumModel>  mAlbums;
    private boolean mNeedUpdate;
    private boolean mLoading;
    private HandlerThread mWorker;
    private Handler       mHandler;
    private SharedPreferencesUtil mPreferencesUtil;
    
    private AlbumCollectManager(Context context) {
        mMaxLength   = 50;
        mLock        = new byte[0];
        mAlbums      = new ArrayList<AlbumModel>();
        mNeedUpdate  = true;
        mLoading     = false;
        mAppContext  = context.getApplicationContext();
        mWorker      = new HandlerThread("collect-worker");
        mWorker.start();
        mHandler     = new Handler(mWorker.getLooper());
        // The load is the first task posted to this looper, so it runs before any save task and
        // sets mPreferencesUtil before saveLocalCache uses it.
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                loadLocalCache();
            }
        });
    }
    
    /**
     * Only the application context from the first call is kept; contexts passed in later calls are
     * ignored.
     */
    public static AlbumCollectManager getInstance(Context context) {
        if (sManager == null) {
            synchronized (AlbumCollectManager.class) {
                if (sManager == null)
                    sManager = new AlbumCollectManager(context.getApplicationContext());
            }
        }
        
        return sManager;
    }
    
    private void loadLocalCache() {
        mLoading = true;
        if (mPreferencesUtil == null) {
            mPreferencesUtil = SharedPreferencesUtil.getInstance(mAppContext);
        }

        String dataStr = mPreferencesUtil.getString("COLLECT_ALLBUM");
        if (TextUtils.isEmpty(dataStr)) {
            mLoading = false;
            return;
        }
        
        List<AlbumModel> list = null;
        try {
            // If the JSON cannot be parsed, list stays null and the in-memory collection ends up
            // empty.
            list = JSON.parseArray(dataStr, AlbumModel.class);
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        synchronized (mLock) {
            if (mAlbums == null) {
                mAlbums = new ArrayList<AlbumModel>();
            }
            // The existing list object is refilled in place rather than replaced.
            mAlbums.clear();
            if (list != null) {
                mAlbums.addAll(list);
            }
        }
        mLoading = false;
    }
    
    public boolean isCollected(AlbumModel item) {
        boolean has = false;
        synchronized (mLock) {
            has = mAlbums != null && mAlbums.contains(item);
        }
        return has;
    }
    
    public void updateAlbum(AlbumModel item) {
        updateAlbum(item, false);
    }
    
    /**
     * An album already in the list (by AlbumModel equality) is moved to the tail. A new album is
     * added only when pushToTail is true, and at 50 entries the head is dropped first. For
     * example, collecting a new album with 50 stored removes index 0 and appends, so the size
     * stays 50. An albumId of 0 is rejected.
     */
    public void updateAlbum(AlbumModel item, boolean pushToTail) {
        if (item == null || item.albumId == 0)
            return;
        
        synchronized (mLock) {
            if (mAlbums.contains(item)) {
                mAlbums.remove(item);
                mAlbums.add(item);
            } else if (pushToTail){
                if (mAlbums.size() >= mMaxLength) {
                    mAlbums.remove(0);
                }
                mAlbums.add(item);
            }
        }
        
        // The refresh flag is set and a save is posted even when the list did not change.
        Session.getSession().put("IS_NEED_REFERSH_COLLECT_ALBUM", true);
        save();
    }
    
    /**
     * 添加专辑到收藏列表尾部 
     * */
    public boolean collectAlbum(AlbumModel item) {
    	updateAlbum(item, true);
    	return true;
    }
    
    /**
     * 从收藏列表里删除该专辑 
     * */
    public boolean cancelAlbum(AlbumModel item) {
        boolean result = false;
        if (item == null || item.albumId == 0)
            return false;
        
        synchronized (mLock) {
            if (mAlbums.contains(item)) {
                // Returns false when the album was not present, but a save is still posted.
                result = mAlbums.remove(item);
            }
        }
        save();

        return result;
    }
 

	public List<AlbumModel> getCollectedAlbums() {
        List<AlbumModel> copy = new ArrayList<AlbumModel>();
        synchronized (mLock) {
            copy.addAll(mAlbums);
            return copy;
        }
    }
    
    public void cancelAll() {
        synchronized (mLock) {
            mAlbums.clear();
        }
        save();
    }
    
    private void saveLocalCache() {
        String data = null;
        synchronized (mLock) {
            // Serialize while holding the lock, then write outside it so the preference write does
            // not block list access.
            data = JSON.toJSONString(mAlbums);
        }
        
        mPreferencesUtil.saveString("COLLECT_ALLBUM", data);
    }
    
    private void save() {
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                saveLocalCache();
            }
        });
        
    }
}
