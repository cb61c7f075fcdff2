/*
 * Holds one full-mode WifiLock, tagged "TingMediaPlayer", behind a lazily created singleton, so
 * callers anywhere can keep Wi-Fi on and later let it go. release drops the lock object, and the
 * next acquire builds a new one.
 */
package com.ximalaya.subting.android.pm;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ximalaya.subting.android.MyApplication;

public class TingWifiManager {
    private static final String TAG = "TingMediaPlayer";
    private WifiManager.WifiLock mWifiLock;
    private static TingWifiManager sManager = null;
    private static byte[] sSyncLock = new byte[0];

    private Context mContext = null;

    public static TingWifiManager getInstance(Context ctx) {
        if (null == sManager) {
            // Double-checked creation under sSyncLock, so only one instance is built even when
            // threads race.
            synchronized (sSyncLock) {
                if (null == sManager)
                    sManager = new TingWifiManager(ctx);
            }
        }

        return sManager;
    }

    private TingWifiManager(Context ctx) {
        // The ctx argument is never read; mContext is always null here, so the MyApplication
        // context is used.
        if(mContext == null){
            mContext = MyApplication.getMyApplicationContext();
        }
        if(null != mContext)
            mWifiLock = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
    }

    /**
     * Builds a new lock if a previous release cleared it, or if construction had no context.
     */
    public void acquire() {
        if (null == mWifiLock) {
            if(mContext != null){
                mWifiLock = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
                mWifiLock.acquire();
            }
        } else {
            // WifiLocks count references by default, so the isHeld check stops repeated acquire
            // calls from stacking up holds that one release would not undo.
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        }
    }

    public void release() {
        // Any exception from releasing is swallowed, and the field is only cleared when release
        // returns normally.
        try {
            if (null != mWifiLock) {
                if (mWifiLock.isHeld()) {
                    mWifiLock.release();
                }
                mWifiLock = null;
            }
        } catch (Exception e) {

        }
    }
}
