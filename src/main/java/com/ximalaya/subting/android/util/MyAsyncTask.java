/*
 * Gives AsyncTask subclasses one start method, myexec, which runs tasks in parallel on the shared
 * thread pool from API 11 onward and falls back to plain execute on older versions.
 */
package com.ximalaya.subting.android.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * AsyncTask 兼容性处理类
 */
@SuppressLint("NewApi")
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	public MyAsyncTask<Params, Progress, Result> myexec(Params...params){
		if (Build.VERSION.SDK_INT >= 11 /*HONEYCOMB*/) {
			// 在线程池中并行执行
		    return (MyAsyncTask<Params, Progress, Result>) executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
		    return (MyAsyncTask<Params, Progress, Result>) execute(params);
		}
	}
}
