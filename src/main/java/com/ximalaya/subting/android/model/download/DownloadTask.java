/*
 * Downloads the audio file for one track to local storage while carrying that track's metadata,
 * and resumes from any partial file by sending an HTTP Range header. The constructors copy
 * metadata from several feed and sound models. run() checks context, handler, network, storage and
 * free space, then streams the body into a RandomAccessFile, updating downloaded and notifying
 * DownloadHandler as it goes. If the stream ends short or a connect/read timeout occurs, run()
 * hands off to retryDownload, which tries once more and pauses or fails instead of retrying again.
 * Status changes go through handleDownloadPause (status 2) and handleDownloadCompleted (status 4),
 * and each persists the task through DownloadTableHandler and refreshes the download lists.
 */
package com.ximalaya.subting.android.model.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.communication.AlbumHeadInfoDTO;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.communication.RequestBean;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.feed.ChildFeedModel;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.HotSoundModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.model.sound.SoundModel;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MemorySpaceUtil;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 下载单个声音
 */
public class DownloadTask extends SoundInfo implements Runnable {
	
	public String downLoadUrl; // 下载地址
	/**
	 * Only 1, 2 and 4 are assigned here: 1 in run just before the request, 2 in
	 * handleDownloadPause, and 4 in handleDownloadCompleted. It is volatile, so a write from
	 * another thread is seen by the download loop.
	 */
	public volatile int downloadStatus; // 下载状态：1 正在下载，2 暂停，4 下载成功
	public int opType;
	
	public String sequnceId;
	/**
	 * Counts bytes already on disk. It starts at the partial file's length and grows by each
	 * written chunk, so with filesize it gives the percentage.
	 */
	public long downloaded; // 已下载的大小
	public int downloadType; // 下载类型
	
	/**
	 * Checked before the request and on every loop pass. Clearing it ends the read loop, which
	 * then leads to a pause that keeps the partial file, instead of a delete and retry. The
	 * source-model constructors set it to true; the no-arg constructor leaves it false.
	 */
	public volatile boolean isRunning; // true正在下载，false没有下载
	public int processState;
	public int downloadId; // 下载的Id
	public AlbumHeadInfoDTO albumHeader; 
	
	/**
	 * Assigned from DownloadHandler at the start of run. retryDownload uses it without a null
	 * check, so a retry relies on run having assigned it first.
	 */
	private DownloadTableHandler downloadTableHandler = null;
	/**
	 * Kept as a field so that run can reuse an already open file. After the loop it is closed and
	 * set back to null.
	 */
	private RandomAccessFile saveFile = null;
	/**
	 * Re-read from StorageUtils in run and retryDownload. getSaveFilePath builds on it, so it must
	 * be set before the save path is computed.
	 */
	public String downloadLocation = null; // 下载目录
	public int sortKeyword = 0;
	
	public DownloadTask(ChildFeedModel cfm) {
		// A blank target id becomes trackId 0, and equals never matches a trackId of 0 except for
		// the same instance.
		this.trackId = Utilities.isBlank(cfm.toTid)? 0 : Long.valueOf(cfm.toTid);
		this.title = cfm.title;
		this.playUrl32 = cfm.mUrl;
		this.playUrl64 = cfm.url;
		this.duration = cfm.duration;
		this.plays_counts = cfm.playtimes;
		this.favorites_counts = cfm.likes;
		this.nickname = cfm.toNickName ;
		// albumID is boxed and may be null, so null maps to album 0.
		this.albumId = cfm.albumID == null ? 0 : cfm.albumID;
		this.albumName = cfm.albumName;
		this.uid = cfm.toUid;
		this.downloaded = 0;
		this.comments_counts = cfm.comments;
		this.is_playing = false;
		
		this.isRunning = true;
	}

	public DownloadTask(HotSoundModel hsm) {
		this.trackId = hsm.id;
		this.title = hsm.title;
		this.playUrl32 = hsm.play_path_32;
		this.playUrl64 = hsm.play_path_64;
		this.duration = hsm.duration;
		this.create_at = hsm.createdAt;
		this.plays_counts = hsm.plays_counts;
		this.favorites_counts = hsm.favorites_counts;
		this.nickname = hsm.nickname ;
		this.orderNum = hsm.order_num;
		this.albumId = hsm.album_id;
		this.albumName = hsm.album_title;
		this.uid = hsm.uid;
		this.downloaded = 0;
		this.comments_counts = hsm.comments_counts;
		this.coverSmall = hsm.coverSmall;
		this.coverLarge = hsm.coverLarge;
		this.albumCoverPath = hsm.album_cover_path_86;
		this.userCoverPath = hsm.avatar_path;
		this.is_playing = false;
		
		this.isRunning = true;
		
	}

	public DownloadTask(SoundInfo soundinfo) {
		this.trackId = soundinfo.trackId;
		this.title = soundinfo.title;
		this.playUrl32 = soundinfo.playUrl32;
		this.playUrl64 = soundinfo.playUrl64;
		this.duration = soundinfo.duration;
		this.create_at = soundinfo.create_at;
		this.plays_counts = soundinfo.plays_counts;
		this.favorites_counts = soundinfo.favorites_counts;
		this.nickname = soundinfo.nickname;
		this.orderNum = soundinfo.orderNum;
		this.albumId = soundinfo.albumId;
		this.albumName = soundinfo.albumName;
		this.uid = soundinfo.uid;
		this.downloaded = 0;
		this.comments_counts = soundinfo.comments_counts;
		this.albumCoverPath = soundinfo.albumCoverPath;
		this.coverSmall = soundinfo.coverSmall;
		this.coverLarge = soundinfo.coverLarge;
		this.userCoverPath = soundinfo.userCoverPath;
		this.is_playing = false;
		
		this.isRunning = true;
		
	}

	public DownloadTask(SoundModel soundModel) {
		this.trackId = soundModel.trackId;
		this.title = soundModel.title;
		this.playUrl32 = soundModel.playUrl32;
		this.playUrl64 = soundModel.playUrl64;
		this.duration = soundModel.duration;
		this.create_at = soundModel.createdAt;
		this.plays_counts = soundModel.playtimes;
		this.favorites_counts = soundModel.likes;
		this.nickname = soundModel.nickname;
		this.orderNum = soundModel.orderNum;
		this.albumId = soundModel.albumId;
		this.albumName = soundModel.albumTitle;
		this.uid = soundModel.uid;
		this.downloaded = 0;
		this.comments_counts = soundModel.comments;
		this.coverSmall = soundModel.coverSmall;
		this.coverLarge = soundModel.coverLarge;
		this.is_playing = false;
		
		this.isRunning = true;
		
	}

	public DownloadTask(AlbumSoundModel asm) {
		this.trackId = asm.trackId;
		this.title = asm.title;
		this.playUrl32 = asm.playUrl32;
		this.playUrl64 = asm.playUrl64;
		this.duration = asm.duration;
		this.create_at = asm.createdAt;
		this.plays_counts = asm.playtimes;
		this.albumId = asm.albumId;
		this.albumName = asm.title;
		this.downloaded = 0;
		this.coverSmall = asm.coverSmall;
		this.coverLarge = asm.coverLarge;
		this.is_playing = false;
		
		this.isRunning = true;
		
	}

	/**
	 * Used when a task is rebuilt from elsewhere. The -1 values mark orderNum and downloadType as
	 * unset. isRunning stays false here, so run pauses at its isRunning check unless the caller
	 * sets it.
	 */
	public DownloadTask() {
		this.orderNum = -1;
		this.downloadType = -1;
		this.sequnceId = null;
	}
	
	/**
	 * 获取文件的下载百分比
	 * @return
	 */
	public int getDownloadPercent(){
		// The multiplication comes before the division so that integer division does not truncate
		// to 0. For example, 1,536,000 of 3,072,000 bytes gives 153,600,000 / 3,072,000 = 50. An
		// unknown filesize (0 or less) returns 0 rather than dividing by zero.
		long ret = 0;
		if(this.filesize > 0){
			ret = (this.downloaded * 100 / this.filesize);
		}
		return (int)ret;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Identity is the trackId alone, so any SoundInfo with the same nonzero trackId equals
		// this task, whatever the other fields hold.
		if (obj instanceof SoundInfo || obj instanceof DownloadTask) {
			SoundInfo soundinfo = (SoundInfo) obj;
			return soundinfo.trackId != 0 && soundinfo.trackId == this.trackId;
		} else {
			return false;
		}
	}

	@Override
	public void run(){
		
		/// 执行下载任务
		Logger.log("0121", "[run]==================" + this.title);
		
		// Without an application context the method returns without touching status or records.
		Context myApplication = MyApplication.getMyApplicationContext();
		if (myApplication == null) {
			return;
		}
		DownloadHandler downloadHandler = DownloadHandler.getCurrentInstance();
		if (downloadHandler == null) {
			handleDownloadFailed();
			return;
		}
		
		// When getNetType reports -1, this task and every other download are paused instead of
		// this task being failed.
		if(-1 == NetworkUtils
				.getNetType(downloadHandler.appContext))
		{
			downloadHandler.pauseAllDownload();
			return;
		}
		Logger.log("download_path", "==Download-To-Dir=" + StorageUtils.getCurrentDownloadLocation());
		
		/// 标识当前任务为正在执行的任务
		downloadHandler.currentExcutingTask = this;

		this.downloadTableHandler = downloadHandler.downloadTableHandler;
		if (downloadTableHandler == null || myApplication == null) {
			handleDownloadFailed();
			return;
		}
		// The app and download folders are created before the location is read and checked.
		ToolUtil.createAppDirectory();
		StorageUtils.checkAndMakeDownloadFolder();
		downloadLocation = StorageUtils.getCurrentDownloadLocation();

		// An unusable download directory shows a reminder dialog, then pauses this task and all
		// other downloads.
		if(!StorageUtils.isDirAvaliable(downloadLocation))
		{
			MyApplication.showReminderDialog("温馨提示", "未检测到SD卡，无法完成下载");
			handleDownloadPause();
			downloadHandler.pauseAllDownload();
			return;
		}
		// 更新实体记录
		downloadTableHandler.updateSoundRecord(this);

		{

			// 获取下载文件的大小
			if (filesize <= 0) {
				filesize = RequestBean
						.netGetFileLength(downLoadUrl, myApplication);
				if (filesize <= 0) {
					handleDownloadFailed();
					return;
				}

			}
			HttpClient httpclient = null;
			try {
				long startPos = 0;

				// 获取保存文件
				File file = new File(getSaveFilePath());
				// An existing file decides the start. If its length equals filesize, the task is
				// complete. If it is longer, the file is deleted and the download restarts at 0.
				// If it is shorter, the download resumes at its length: with filesize 1000 and a
				// 400-byte file, the request asks for bytes=400-.
				if (file.exists()) {
					/// 首次判断长度
					startPos = file.length();
					if (filesize > 0) {

						/// 文件下载完成
						if (file.length() == filesize) {
							downloaded = filesize;
							handleDownloadCompleted();
							return;
						}
						/// 长度大于文件,异常，删除
						else if (file.length() > filesize) {
							file.delete();
							startPos = 0;
						}
					}
					downloaded = startPos;
					/// 更新数据库记录
					downloadTableHandler.updateSoundRecord(this);

				}

				if (!isRunning) {
					handleDownloadPause();
					return;
				}
				
				// 验证 内存空间是否够
				File saveDir = new File(downloadLocation);
				// The check compares the whole filesize, not the remaining bytes. With a 50 MB
				// file and 40 MB free, delLocalData is called, every download is paused and the
				// space dialog is shown.
				long free_space = MemorySpaceUtil
						.getAvailableMemorySize(saveDir);
				if (free_space <= 0 || filesize >= free_space) {
					downloadHandler.delLocalData(this);
					handleDownloadPause();
					downloadHandler.pauseAllDownload();
					createNotEnoughSpaceDialog();
					return;
				}

				/// 任务正在下载中
				this.downloadStatus = 1;
				
				/// 通知界面更新
				downloadHandler.refreshUnfinishedDownloadListUI();

				/// 会给数据库中添加记录，以便下次下载使用
				downloadTableHandler.updateSoundRecord(this);

				final HttpGet get = new HttpGet(downLoadUrl);
				// A startPos of 0 gives "bytes=0-", which requests the whole file.
				get.addHeader("Range", String.format("bytes=%d-", startPos));
				get.addHeader("Connection", "close");

				if (!isRunning) {
					handleDownloadPause();
					return;
				}

				httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();

				// Five-second connect and read timeouts. When they expire, ConnectTimeoutException
				// or SocketTimeoutException is caught below and routed to retryDownload.
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				HttpConnectionParams.setSoTimeout(httpParams, 5000);

				HttpResponse response = httpclient.execute(get);
				{
					long contentLength = 0;

					// For a 200 response, the length is read from Content-Length. For a 206
					// response, it is the total after the last '/' in Content-Range, so "bytes
					// 400-999/1000" gives 1000. Any other status leaves 0. The value only guards
					// against an unknown length; it is not compared with filesize.
					if (response.getStatusLine().getStatusCode() == 200) {
						String cl = response.getFirstHeader("Content-Length")
								.getValue();
						if (cl != null && !"".equalsIgnoreCase(cl)) {
							contentLength = Long.valueOf(cl);
						}
					} else if (response.getStatusLine().getStatusCode() == 206) {
						String cl = response.getFirstHeader("Content-Range")
								.getValue();
						if (cl != null && !"".equalsIgnoreCase(cl)) {
							contentLength = Long.valueOf(cl.substring(cl
									.lastIndexOf("/") + 1));
						}
					}

					// 无法得到文件长度，下载失败
					if (contentLength <= 0) {

						handleDownloadFailed();
						return;
					}
				}

				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					final BufferedInputStream instream = new BufferedInputStream(
							entity.getContent(), 2048);
					if (!ToolUtil.createDirectory(downloadLocation)) {
						handleDownloadFailed();
						return;
					}

					/// saveFile 为空时创建新的 RandomAccessFile
					if(saveFile == null){
						final String saveFilePath = getSaveFilePath();
						saveFile = new RandomAccessFile(saveFilePath, "rwd");
					}
					// Appending at the end keeps the new bytes after the startPos bytes already
					// present.
					saveFile.seek(saveFile.length());

					int len = 0;
					int received = 0;
					long informStep = 0;
					byte data[] = new byte[2048];
					while (isRunning) {
						len = instream.read(data, 0, 2048);
						if (len <= 0) {
							break;
						}

						saveFile.write(data, 0, len);

						received += len;
						informStep += len;
						// downloaded is rebuilt from this run's received bytes plus the resume
						// offset rather than being accumulated.
						downloaded = received + startPos;
						// 每下载约 1% 或接近完成时通知界面
						if (100 * informStep >= filesize || getDownloadPercent() >= 98) {
							informStep = 0;
							DownloadHandler.getCurrentInstance().informUI(
									1, this);

						}

					}

					// Completion needs an exact byte match. A short stream while still running
					// closes and deletes the file, so retryDownload(null) restarts from 0. A stop
					// through isRunning pauses and keeps the partial file for resuming.
					if (downloaded == filesize && filesize > 0) {
						/// 下载完成状态
						handleDownloadCompleted();
					} else {
						if (isRunning) {
							if (saveFile != null) {
								saveFile.close();
								saveFile = null;
							}

							if (file != null && file.exists()) {
								file.delete();
							}
							retryDownload(null);
							return;
						}else{
							handleDownloadPause();
						}
					}

					if (saveFile != null) {
						saveFile.close();
						saveFile = null;
					}

					// Aborting the request releases the connection before the stream is closed.
					get.abort();
					instream.close();
				} else {
					handleDownloadFailed();
				}
			} catch (ClientProtocolException e) {
				// A protocol error is not retried. Timeouts retry once, while the IOException
				// branch pauses when offline or stopped and fails otherwise.
				handleDownloadFailed();
			} catch (ConnectTimeoutException e) {
				
				/// 下载重试
				retryDownload(saveFile);
			} catch (SocketTimeoutException e) {
				
				/// 下载重试
				retryDownload(saveFile);
			} catch (IOException e) {
				// 检查网络环境修改状态
				ConnectivityManager cm = (ConnectivityManager) downloadHandler.appContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()
						&& isRunning) {
					handleDownloadFailed();
				} else {
					handleDownloadPause();
				}
			} catch (Throwable e) {
				e.printStackTrace();
				if (NetworkUtils.getNetType(downloadHandler.appContext) == -1) {
					handleDownloadPause();
					downloadHandler.pauseAllDownload();
					return;
				}
				// A task that has already completed keeps status 4 rather than being marked failed
				// by a late error.
				if (downloadStatus != 4) {
					handleDownloadFailed();
				}
			} finally {
				// Runs on every exit from the try block, including the early returns inside it, so
				// the connection manager is always shut down.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
		}
		
	}
	
	
	/// 下载过程中出错，暂停下载，但是没有删除本地文件，因为会支持断点续传
	private void handleDownloadFailed(){
		// Failure maps to the same status 2 as a pause, so the partial file and the stored record
		// allow resuming later.
		handleDownloadPause();
	}
	
	/**
	 * 标记为暂停，并刷新未完成列表和数据库记录
	 */
	private void handleDownloadPause(){
		// The status is set even when no handler exists. The list refresh and database update
		// happen only when the handler and its table handler are present.
		this.downloadStatus = 2;
		
		DownloadHandler dh = DownloadHandler.getCurrentInstance();
		if (dh != null && dh.downloadTableHandler != null) {
			// 用于通知列表更新
			dh.refreshUnfinishedDownloadListUI();
			dh.downloadTableHandler.updateSoundRecord(this);
		}
	}
	
	private void handleDownloadCompleted(){
		// With a handler present, completion caches the large cover image, refreshes both lists,
		// persists the record, sends statistics and then tells each listener. Without a handler,
		// only the status changes.
		this.downloadStatus = 4;

		DownloadHandler dh = DownloadHandler.getCurrentInstance();
		if (dh != null && dh.downloadTableHandler != null) {
			Logger.log("0121", "[run]================== 020-2");

			if (MyApplication.getMyApplicationContext() != null) { // 下载完成后缓存封面大图
				ImageManager2.from(
						MyApplication.getMyApplicationContext()).downLoadBitmap(
						this.coverLarge);
			}

			dh.refreshUnfinishedDownloadListUI();
			dh.refreshFinishedDownloadListUI();

			dh.downloadTableHandler.updateSoundRecord(this);

			dh.gotoUpdateUI();

			DownLoadTools dTools = DownLoadTools.getInstance();
			dTools.downloadStatistics(this,
					MyApplication.getMyApplicationContext());
			// The statistics tool is released right after reporting for this task.
			dTools.release();

			// 告诉下载列表
			for (DownloadHandler.DownloadSoundsListener dl : dh.downloadListeners) {
				// Null entries in the listener list are skipped.
				if (dl != null) {
					dl.onTaskComplete();
				}
			}

		}
	}
	
	/**
	 * A single extra attempt. The passed saveFile is replaced by a new RandomAccessFile on the
	 * save path, so the resume point comes from the file's length, not from the argument. Nothing
	 * here calls retryDownload again, so a run makes at most one retry.
	 */
	private void retryDownload(RandomAccessFile saveFile){
		

		downloadLocation = StorageUtils.getCurrentDownloadLocation();
		// With a blank URL nothing happens and the status is left as it was.
		if (!Utilities.isBlank(downLoadUrl)) {
			HttpClient httpclient = null;
			try{
				long startPos = 0;
				final String saveFilePath = this.getSaveFilePath();
				saveFile = new RandomAccessFile(saveFilePath, "rwd");

				startPos = saveFile.length();

				if (filesize > 0) {

					/// 大于文件大小，则清空文件重新下载
					if (startPos > filesize) {
						startPos = 0;
						// An oversized file is truncated in place rather than deleted, and the
						// download restarts at 0.
						saveFile.setLength(0);
					} 
					/// 文件下载完成
					else if (startPos == filesize) {
						handleDownloadCompleted();
						return;
					}
				}

				/// 重新更新已下载的数据长度
				downloaded = startPos;
				
				/// 更新数据库记录
				downloadTableHandler.updateSoundRecord(this);

				final HttpGet get = new HttpGet(downLoadUrl);
				get.addHeader("Range", String.format("bytes=%d-", startPos));
				get.addHeader("Connection", "close");

				if (!isRunning) {
					handleDownloadPause();
					return;
				}

				httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();

				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				HttpConnectionParams.setSoTimeout(httpParams, 5000);

				final HttpResponse response = httpclient.execute(get);

				long contentLength = 0;

				if (response.getStatusLine().getStatusCode() == 200) {
					final String cl = response.getFirstHeader("Content-Length")
							.getValue();
					if (cl != null && !"".equalsIgnoreCase(cl)) {
						contentLength = Long.valueOf(cl);
					}
				} else if (response.getStatusLine().getStatusCode() == 206) {
					final String cl = response.getFirstHeader("Content-Range")
							.getValue();
					if (cl != null && !"".equalsIgnoreCase(cl)) {
						contentLength = Long.valueOf(cl.substring(cl
								.lastIndexOf("/") + 1));
					}
				}
				/// 长度无法获取，则下载失败
				if (contentLength <= 0) {
					handleDownloadFailed();
					return;
				}

				/// 持久化保存数据
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					final BufferedInputStream instream = new BufferedInputStream(
							entity.getContent(), 2048);
					if (!ToolUtil.createDirectory(downloadLocation)) {
						handleDownloadFailed();
						return;
					}

					// Writing starts at startPos, which after the checks above is either 0 or the
					// file's current length.
					saveFile.seek(startPos);

					int len = 0;
					long informStep = 0;
					DownloadHandler dh = null;
					final byte data[] = new byte[2048];
					while (isRunning) {
						len = instream.read(data, 0, 2048);
						if (len <= 0) {
							break;
						}

						saveFile.write(data, 0, len);

						// Here downloaded accumulates from startPos, which was assigned to it
						// before the request.
						downloaded += len;
						informStep += len;
						// 每下载约 1% 或接近完成时通知界面
						if (100 * informStep >= filesize || getDownloadPercent() >= 98) {
							informStep = 0;
							
							dh = DownloadHandler.getCurrentInstance();
							// If the handler has gone, the method returns from inside the loop and
							// skips the completion and pause handling below.
							if (dh == null) {
								return;
							}
							
							dh.informUI(1, this);

						}

					}

					if (downloaded == filesize && filesize > 0) {
						/// 下载完成状态
						handleDownloadCompleted();
					} else {
						// A short stream at this point is treated as a failure, not as another
						// retry.
						if (isRunning) {
							if( saveFile != null){
								saveFile.close();
							}
							
							final File file = new File(downloadLocation,
									ToolUtil.md5(downLoadUrl));
							if (file != null && file.exists()) {
								file.delete();
							}
							handleDownloadFailed();
							return;
						}
						else{
							handleDownloadPause();
						}
						
					}

					get.abort();
					instream.close();
				}

			} catch (ClientProtocolException e) {
				handleDownloadFailed();
			} catch (ConnectTimeoutException e) {
				// A timeout during the retry shows a toast on the UI thread, if a top activity
				// exists, and pauses instead of retrying.
				if (MyApplication.isTopActivityAvaliable()) {
					MyApplication.mTopActivity.runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									CustomToast.showToast(MyApplication.mTopActivity, "网络环境不稳定，下载任务将暂停", 0);
								}
							});
				}
				handleDownloadPause();	
			} catch (SocketTimeoutException e) {
				if (MyApplication.isTopActivityAvaliable()) {
					MyApplication.mTopActivity.runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									CustomToast.showToast(MyApplication.mTopActivity, "网络环境不稳定，下载任务将暂停", 0);
								}
							});
				}
				handleDownloadPause();	
				
			} catch (IOException e) {
				// 检查网络环境修改状态
				DownloadHandler dh = DownloadHandler.getCurrentInstance();
				if (dh == null) {
					handleDownloadFailed();
				}else{
					ConnectivityManager cm = (ConnectivityManager) dh.appContext
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork == null || !activeNetwork.isConnected()
							|| !isRunning) {
						handleDownloadPause();
					} else {
						handleDownloadFailed();
					}
				}
			}catch (Throwable e) {
				e.printStackTrace();
				handleDownloadFailed();
			}finally {
				if( httpclient != null ){
					httpclient.getConnectionManager().shutdown();
				}
				
			}
		}
		
	}
	
	/**
	 * With IS_KUAI_YA, the file is named after the title plus an extension found anywhere in the
	 * URL, with .aac checked before .mp3, so title "Song" and a URL containing ".mp3" give
	 * "Song.mp3". An empty title is replaced in the field itself. Without a known extension, or
	 * without IS_KUAI_YA, the MD5 of the URL is the name.
	 */
	private String getSaveFilePath() {
		String saveFilePath = null;
		if (AppConstants.IS_KUAI_YA) {
			if (TextUtils.isEmpty(title)) {
				title = "未知声音";
			}

			if (downLoadUrl.contains(".aac")) {
				saveFilePath = DownloadHandler.getDownloadFilePath(downloadLocation, title + ".aac");
			} else if (downLoadUrl.contains(".mp3")) {
				saveFilePath = DownloadHandler.getDownloadFilePath(downloadLocation, title+ ".mp3");
			}else{
				saveFilePath = DownloadHandler.getDownloadFilePath(downloadLocation, ToolUtil.md5(downLoadUrl));
			}
		} else {
			saveFilePath = DownloadHandler.getDownloadFilePath(downloadLocation, ToolUtil.md5(downLoadUrl));
		}
		return saveFilePath;
	}
	
	/**
	 *  发出空间不足的通知，并弹出提示对话框
	 */ 
	private void createNotEnoughSpaceDialog()
	{
		// Everything runs on the UI thread. There a notification is posted, and the dialog is
		// built only if a top activity is still available.
		if (MyApplication.isTopActivityAvaliable()) {
			MyApplication.mTopActivity.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						String ticker       = "示例电台";
						String notifyTitle  = "温馨提示";
						String notifyContent= "磁盘空间不足, 请释放空间或者更改下载路径再继续下载";
						
						Context tingApp = MyApplication.getMyApplicationContext();
						if (tingApp != null)
						{
							ToolUtil.makeDownloadNotification(tingApp, ticker, notifyTitle, notifyContent, 4);
							
							if( MyApplication.isTopActivityAvaliable())
							{
								AlertDialog.Builder alert = new AlertDialog.Builder(MyApplication.mTopActivity);
									alert.setTitle("温馨提示")
										 .setMessage("磁盘空间不足, 请释放空间或者更改下载路径再继续下载")
									 	 .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
										     @Override
										     public void onClick(DialogInterface dialog, int which) {
									           dialog.dismiss(); 
								            }});
									alert.create().show();
							}
							
						}
					}
				});
		}
	}
}
