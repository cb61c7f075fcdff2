/*
 * Manages one partial WakeLock, tagged "TingMediaPlayer", through a lazily created singleton, so
 * the CPU keeps running while the screen is off. The lock is created on first acquire and is not
 * reference-counted, so one release ends any number of acquires. release clears the lock, and the
 * next acquire creates a new one.
 */
package com.ximalaya.subting.android.pm;

import android.content.Context;
import android.os.PowerManager;

import com.ximalaya.subting.android.MyApplication;

/**
 * 可以在任何class里使用, acquire() release()
 *
 */
public class WakeLockManager {
    private static final String TAG = "TingMediaPlayer";
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;

    private static WakeLockManager sManager = null;
    private static byte[] sSyncLock = new byte[0];
    private WakeLockManager(Context ctx) {
        // If neither the argument nor the application context is available, mPowerManager stays
        // null and acquire() silently does nothing.
        if(null==ctx){
            ctx = MyApplication.getMyApplicationContext();
        }
        if (null != ctx)
            mPowerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }

    public static WakeLockManager getInstance(Context ctx) {
        if(null == sManager){
            synchronized (sSyncLock) {
                sManager = new WakeLockManager(ctx);
            }
        }

        return sManager;
    }

    public void acquire() {
        if (null == mWakeLock) {
            if (null != mPowerManager) {
                mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                // Without reference counting, repeated acquire calls need only one release to free
                // the lock.
                mWakeLock.setReferenceCounted(false);
                mWakeLock.acquire();
            }
        } else {
            mWakeLock.acquire();
        }
    }

    /**
     * The timed form frees the lock by itself after timeout milliseconds, and a later acquire
     * replaces that timeout.
     */
    public void acquire(long timeout) {
        if (mWakeLock == null) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.setReferenceCounted(false);
        }
        mWakeLock.acquire(timeout);
    }

    public void release() {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            // Clearing the field makes the next acquire create a fresh lock.
            mWakeLock = null;
        }
    }
}
