/*
 * Downloads files over HTTP on background threads, one Thread per call, appending to any existing
 * file and asking only for the bytes up to a limit derived from a duration in seconds. download
 * builds a task, records its thread in a URL-keyed map and starts it. The thread runs
 * doDownloadFile, then reports completion or error through its Handler and the shared
 * DownloadCallback and removes itself from the map. Progress is pushed in 5-point steps, and
 * cancel flags every recorded thread and disconnects its connection.
 */
package com.ximalaya.ting.android.library.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ximalaya.ting.android.library.util.Logger;
import com.ximalaya.ting.android.library.util.ToolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;

/**
 * 
 * 功能：简单下载管理器
 * 
 */

public class DownloadLiteManager {
	private static DownloadLiteManager downloadMgr;
	
	/**
	 * Used for both the connect and read timeouts, in milliseconds.
	 */
	private static final int TIMEOUT = 30 * 1000;
	/**
	 * STATUS_UPDATE carries the percent in arg1 and the total size in KB in arg2; COMPLETED
	 * carries the file URI string in its Bundle under MSG_DATA_FILEPATH; ERROR carries no data.
	 */
	public static final int MESSAGE_STATUS_UPDATE = 0;
	public static final int MESSAGE_COMPLETED = 1;
	public static final int MESSAGE_ERROR = 2;
	public static final String MSG_DATA_FILEPATH = "msg_data_filepath";
	
	/**
	 * One callback for all downloads, read at each event, so replacing it also redirects downloads
	 * already running.
	 */
	private DownloadCallback mCallback;

	/**
	 * Created on the first download; entries are removed on success or error but not on cancel.
	 */
	private HashMap<String, DownloadThread> threads;
	
	private DownloadLiteManager() {}
	
	public static DownloadLiteManager getInstance(){
		if (downloadMgr == null) {
			synchronized (DownloadLiteManager.class) {
				if (downloadMgr == null) {
					downloadMgr = new DownloadLiteManager();
				}
			}
		}
		return downloadMgr;
	}
	
	/**
	 * Sets each thread's flag and disconnects its connection on a new thread so the caller does
	 * not wait on the disconnect; the threads stay in the map.
	 */
	public void cancel(){
		if(threads != null){
			for(DownloadThread t : threads.values()){
				t.cancelled = true;
				final HttpURLConnection conn = t.connection;
				if(conn != null){
					new Thread(){
			            @Override
			            public void run() {
			            	conn.disconnect();
			            }
			        }.start(); 
				}
			}
		}
	}
	
	public void setCallback(DownloadCallback callback) {
		this.mCallback = callback;
	}
	
	/**
	 * Swaps the Handler of the download recorded for this URL; does nothing if there is none.
	 */
	public void setNotifyHandler(String url, Handler handler){
		if(threads != null){
			DownloadThread oldThread = threads.get(url);
			if(oldThread != null){
				oldThread.setNotifyHanlder(handler);
			}
		}
	}
	
	/**
	 * 下载网络文件设置通知Handler
	 * @param url
	 * @param fileName
	 * @param duration 参数表示生成多少秒的MP3文件
	 * @param uiHandler 用于下载进度条显示
	 */
	public void download(final String url,final String savePath,String fileName,int duration,final Handler uiHandler){
		// An empty fileName falls back to the URL's last path segment.
		DownloadTask task = new DownloadTask(url, savePath, TextUtils.isEmpty(fileName)?genFileName(url):fileName, duration);
		DownloadThread downloadThread = new DownloadThread(task, uiHandler);
		if(threads == null){
			threads = new HashMap<String, DownloadThread>();
		}
		// Keyed by URL, so a second download of the same URL replaces the entry and later lookups
		// reach the newer thread.
		threads.put(url, downloadThread);
		downloadThread.start();
	}
	
	/**
	 * Returns the file's byte count at the end, or 0 when the directory cannot be made;
	 * IOExceptions propagate to run.
	 */
	private long doDownloadFile(DownloadTask task, DownloadThread downloadThread)throws IOException{
		URL url_down = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		long downloadSize=0L;
		HttpURLConnection httpURLConnection = null;
		try {
			url_down = new URL(task.url);
			httpURLConnection = (HttpURLConnection) url_down.openConnection();
			// Stored before the request is made so cancel can disconnect it.
			downloadThread.connection = httpURLConnection;
			File storeFile = new File(task.savePath);
			if(!storeFile.exists()){
				if(!storeFile.mkdirs())return 0;
			}
			File file = new File(task.savePath, task.fileName);
			// Append mode keeps existing bytes, so a partial file is resumed rather than
			// overwritten.
			outputStream = new FileOutputStream(file, true);
			// 按每秒64kbit计算，duration秒对应的字节数为 duration * 1024 * 64 / 8
			int endBytes = 1024 * 64 * task.duration / 8;
			
			FileChannel fc = outputStream.getChannel();
			// In append mode the channel size is the existing file length, which becomes the start
			// offset of the range.
			if(fc.size() > 0)downloadSize=fc.size();
			// Example: duration 10 gives endBytes 81920; an empty file requests bytes=0-81920,
			// while a file already holding 81920 bytes skips the request and returns 81920, which
			// run counts as success.
			if(fc.size() == 0 || downloadSize < endBytes){
				httpURLConnection.setRequestProperty("RANGE", String.format("bytes=%d-%d", downloadSize, endBytes));
				httpURLConnection.setConnectTimeout(TIMEOUT);
				httpURLConnection.setReadTimeout(TIMEOUT);
					
				// A 416 (range not satisfiable) or an empty body skips reading, and the existing
				// size is returned.
				if(httpURLConnection.getContentLength() != 0 && httpURLConnection.getResponseCode() != 416){
					// Existing bytes plus this response's length, so the percent covers the whole
					// file: 40000 kept plus 41921 sent gives 81921.
					long totalLength = downloadSize +  httpURLConnection.getContentLength();
					// The 404 case is handed to Logger.throwRuntimeException; if that returns, 0
					// is returned.
					if(httpURLConnection.getResponseCode() == 404){
						Logger.throwRuntimeException("\u4e0b\u8f7d\u66f4\u65b0\u6587\u4ef6\uff0c\u670d\u52a1\u5668\u8fd4\u56de404");
						downloadSize = 0;
						return downloadSize;
					}else{
						inputStream = httpURLConnection.getInputStream();
					}
					byte[] buffer = new byte[1024];
					int currentPercent = 0;
					int down_step = 5;
					while (!downloadThread.cancelled) {
						int readsize = inputStream.read(buffer);
						if (readsize == -1)
							break;
						outputStream.write(buffer, 0, readsize);
						downloadSize += readsize;
						// The first read always reports 5; after that each read can raise the
						// value by at most one step. With a total of 100000 and 15000 bytes read,
						// 15 - 5 >= 5 moves it to 10.
						if (currentPercent == 0 || downloadSize * 100 / totalLength-down_step >= currentPercent) {
							currentPercent += down_step;
							if(downloadThread.getHandler() != null){
								Message msg = Message.obtain();
								msg.what = MESSAGE_STATUS_UPDATE;
								msg.arg1 = currentPercent;
								msg.arg2 = ((int) (totalLength / 1024L));
								downloadThread.getHandler().sendMessage(msg);
							}
							
							if(mCallback != null){
								mCallback.onProgressUpdate(task.url, currentPercent);
							}
						}
					}
				}
			}
			
		}finally{
			// Runs on early returns too; run disconnects the connection again in its own finally.
			if(httpURLConnection != null)
				httpURLConnection.disconnect();
			if(inputStream!=null)
				inputStream.close();
			if(outputStream != null)
				outputStream.close();
		}
		return downloadSize;
	}
	
	private class DownloadThread extends Thread {
		private DownloadTask task;
		private Handler uiHandler;
		/**
		 * Written by cancel from another thread and read by the read loop.
		 */
		private volatile boolean cancelled = false;
		private volatile HttpURLConnection connection;
		
		public DownloadThread(DownloadTask downloadTask, Handler uiHandler){
			this.task = downloadTask;
			this.uiHandler = uiHandler;
		}
		
		public void setNotifyHanlder(Handler handler){
			this.uiHandler = handler;
		}
		
		public Handler getHandler(){
			return this.uiHandler;
		}
		
		/**
		 * Returns silently, with no message or callback, when the SD card check fails; the 500 ms
		 * sleep delays the start.
		 */
		public void run() {
			try {
				if(!ToolUtil.checkSdcard())return;
				Thread.sleep(500);
				long downLoadSize = doDownloadFile(task, this);
				// A cancelled or zero-byte run sends nothing and leaves its map entry in place.
				if(!cancelled && downLoadSize > 0){
					if(uiHandler != null){
						Message msg = Message.obtain();
						msg.what = DownloadLiteManager.MESSAGE_COMPLETED;
						Bundle data = new Bundle();
						Uri fileUri = Uri.fromFile(new File(task.savePath, task.fileName));
						data.putString(MSG_DATA_FILEPATH, fileUri.toString());
						msg.setData(data);
						uiHandler.sendMessage(msg);
					}
					
					if(mCallback != null){
						mCallback.onSuccess(task.url);
					}
					
					if(threads != null){
						threads.remove(task.url);
					}
				}
			} catch (SocketTimeoutException e) {
				// Each failure path logs unless cancelled, then calls onError, sends MESSAGE_ERROR
				// and drops the map entry.
				if(!cancelled)Logger.e("DownloadLiteManager", e.getMessage());
				if(mCallback != null){
					mCallback.onError(task.url);
				}
				if(uiHandler != null){
					Message msg = Message.obtain();
					msg.what = DownloadLiteManager.MESSAGE_ERROR;
					uiHandler.sendMessage(msg);
				}
				
				if(threads != null){
					threads.remove(task.url);
				}
			} catch (IOException e) {
				if(!cancelled)Logger.e("DownloadLiteManager", e.getMessage());
				if(mCallback != null){
					mCallback.onError(task.url);
				}
				if(uiHandler != null){
					Message msg = Message.obtain();
					msg.what = DownloadLiteManager.MESSAGE_ERROR;
					uiHandler.sendMessage(msg);
				}
				
				if(threads != null){
					threads.remove(task.url);
				}
			} catch (Exception e) {
				// Also catches an interrupted sleep, handled the same way.
				if(!cancelled)Logger.e("DownloadLiteManager", e.getMessage());
				if(mCallback != null){
					mCallback.onError(task.url);
				}
				if(uiHandler != null){
					Message msg = Message.obtain();
					msg.what = DownloadLiteManager.MESSAGE_ERROR;
					uiHandler.sendMessage(msg);
				}
				
				if(threads != null){
					threads.remove(task.url);
				}
			}finally{
				if(connection != null)
					connection.disconnect();
			}
		}
	}
	
	/**
	 * Text after the last slash: .../a/b.mp3 gives b.mp3; with no slash the whole URL is returned.
	 */
	private String genFileName(String url){
		return url.substring(url.lastIndexOf("/") + 1, url.length());
	}
	
	/**
	 * Inputs of one download; duration is the number of seconds used to cap the byte range.
	 */
	private class DownloadTask{
		
		public DownloadTask(String url, String savePath, String fileName, int duration){
			this.url = url;
			this.savePath = savePath;
			this.fileName = fileName;
			this.duration = duration;
		}
		
		private String url;
		private String savePath;
		private String fileName;
		private int duration;
	}
	
	/**
	 * Called directly on the download thread, not on the UI thread.
	 */
	public interface DownloadCallback{
		void onSuccess(String url);
		
		void onError(String url);
		
		void onProgressUpdate(String url, int progress);
	}
}
