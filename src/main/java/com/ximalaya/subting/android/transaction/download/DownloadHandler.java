/*
 * Keeps a process-wide list of sound download tasks in memory, backs it with the download table in
 * the database, and runs each task as a Runnable on a one-thread pool that always uses the static
 * workQueue. A pause clears a task's isRunning flag and takes it out of workQueue; a resume sets
 * status 0 and submits it again, so run order is the order of entries in workQueue. getInstance
 * builds the singleton and calls start, which creates the pool and loads the list, before any
 * insert or resume can use them. Changes to the list are held under listLock, and the UI hears of
 * them through uiHandler messages and DownloadSoundsListener callbacks.
 */
package com.ximalaya.subting.android.transaction.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.constants.DownloadConstants;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.PercentUpdatePacket;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MyFileUtils;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 声音下载逻辑处理的核心类 该类中，会维护一个下载任务列表(downloadList),每次点击下载按钮可插入一个任务，
 * 该下载列表维持多个状态的任务。
 * 新插入的下载任务会通过downloadPool中的单线程执行。
 */
public class DownloadHandler {

	/**
	 * Value that getInstance(Context, int) and getInstance2 compare initNo against to decide
	 * whether to resume paused tasks.
	 */
	public final static int RESUME_DOWNLOAD = 0xa1;

	/**
	 * Shared by every pool built in this class. While the single pool thread is busy, each
	 * submitted task waits here, so removing a task from this queue keeps it from starting, and
	 * clearing and re-submitting changes the run order.
	 */
	public static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Replaced by start, getInstance2 and delAllDownloadTask, and set to null by
	 * shutdownAndAwaitTermination. It is volatile so other threads see the replacement.
	 */
	public static volatile ThreadPoolExecutor downloadPool;
	/**
	 * Guards structural changes to downloadList. Several read paths iterate the list without
	 * taking it.
	 */
	private static final Object listLock = new Object();
	/**
	 * Volatile because getInstance uses double-checked locking and other threads must see the
	 * assignment.
	 */
	private static volatile DownloadHandler instance = null;
	private Handler uiHandler;
	public Context appContext = null;
	/**
	 * Newest first, because insert, insertAll and resume add at index 0. start and getInstance2
	 * replace the whole list with what the table holds.
	 */
	public ArrayList<DownloadTask> downloadList;
	public DownloadTableHandler downloadTableHandler = null;
	/**
	 * startNow compares it by trackId and the pauseAll methods compare it with equals, to tell
	 * which task the pool thread holds.
	 */
	public DownloadTask currentExcutingTask = null;
	/**
	 * Plain ArrayList without locking. Null entries are skipped on every notify.
	 */
	public List<DownloadSoundsListener>downloadListeners = new ArrayList<DownloadSoundsListener>();

	/**
	 * Result of the private containsTask. The index is stored only when isContained is true, so
	 * for a missing task getIndex returns the default 0, not the -1 that is passed in.
	 */
	private class CONTAIN_RET {
		private boolean isContained;
		private int index;

		public CONTAIN_RET(boolean isContained, int index) {
			this.isContained = isContained;
			if (isContained == true) {
				this.index = index;
			}
		}

		public boolean isContained() {
			return this.isContained;
		}

		public int getIndex() {
			return this.index;
		}
	}

	/**
	 * The list stays empty until start reads the table.
	 */
	private DownloadHandler(Context mainContext) {
		this.appContext = mainContext;
		this.downloadTableHandler = new DownloadTableHandler(appContext);
		this.downloadList = new ArrayList<DownloadTask>();
		currentExcutingTask = null;
	}

	
	/**
	 * 该方法是在程序初始化时，用户进行下载功能的时候，会调用该方法，获取一个当前单实例系统对象，如果是首次使用，会创建并初始化服务
	 * 
	 * @param mainContext
	 * @return
	 */
	public static DownloadHandler getInstance(Context mainContext) {

		// First check without the lock, second check under the class lock. Only the thread that
		// creates the instance makes the app directory and runs start.
		if (instance == null) {
			synchronized (DownloadHandler.class) {
				if (instance == null) {
					// create dir
					ToolUtil.createAppDirectory();

					instance = new DownloadHandler(mainContext);
					instance.start();
				}
			}
		}
		return instance;
	}

	
	/**
	 * 该方法在程序启动时，获取当前程序单实例时再次只检测当前是否有未下载完毕的资源进行下载，如果有则启动下载程序。
	 * 
	 * @param mainContext
	 * @param initNo
	 * @return
	 */
	public static DownloadHandler getInstance(Context mainContext, int initNo) {
		// Only RESUME_DOWNLOAD resumes tasks with status 2 or 3. Any other value just returns the
		// current instance, which is null if none has been built.
		switch (initNo) {
		case RESUME_DOWNLOAD:
			DownloadHandler downloadHandler = getInstance(mainContext);
			if (downloadHandler != null) {
				downloadHandler.resumeAllIncomplete();
			}
			break;
		default:
			break;
		}
		return instance;
	}

	
	/**
	 * 使用了单线程同步机制
	 * 
	 * @param mainContext
	 * @param initNo
	 * @return
	 */
	public static DownloadHandler getInstance2(Context mainContext, int initNo) {

		// Acts only for RESUME_DOWNLOAD while no instance exists. The else branch runs when
		// another thread created the instance between the two null checks, and in that case it
		// resumes incomplete tasks.
		if (initNo == RESUME_DOWNLOAD && instance == null) {
			synchronized (DownloadHandler.class) {
				if (instance == null) {
					// create dir
					ToolUtil.createAppDirectory();

					instance = new DownloadHandler(mainContext);
					instance.start();

					// Replaces the pool that start just made. The new pool takes the same
					// workQueue, and the list is read again with the overload that also takes
					// initNo.
					downloadPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, workQueue);

					if (instance.downloadTableHandler != null) {
						synchronized (listLock) {
							if (instance.downloadTableHandler != null) {
								instance.downloadList = instance.downloadTableHandler.readDownloadList(downloadPool,
										initNo);
								Logger.log("1122-2", "[getInstance2]===" + instance.downloadList.size());
							}
						}
					}
				} else {
					instance.resumeAllIncomplete();
				}
			}
		}
		return instance;
	}

	public static DownloadHandler getCurrentInstance() {
		return instance;
	}

	/**
	 * Only drops the reference. The pool and the list are left as they are; releaseOnExit also
	 * stops and clears them.
	 */
	public static void releaseCurrentInstance() {
		instance = null;
	}

	public void setHandler(Handler handler) {
		this.uiHandler = handler;
	}

	/**
	 * 创建下载线程池，必要时从SD卡备份恢复下载记录，并从数据库读取下载列表
	 */
	public void start() {

		// Sets up storage detection the first time, while StorageUtils.count is not positive.
		if (StorageUtils.count <= 0) {
			StorageUtils.determineStorageUtils();
		}

		downloadPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, workQueue);
		Logger.log("1122-2", "[start]==1===" + downloadList.size());

		String json = null;
		// The storage backup is read only when the table has no rows. Its JSON array is saved into
		// the table so that the read below picks it up. A parse or save failure is ignored and the
		// read goes ahead with what the table holds.
		if (downloadTableHandler == null || downloadTableHandler.getCount() <= 0) {
			json = MyFileUtils.getDownloadSoundFromSD();
			Logger.log("1122-2", "[start]==2===[" + json + "]");
		}
		if (Utilities.isNotBlank(json)) {
			try {
				List<DownloadTask> listFromSD = JSON.parseArray(json, DownloadTask.class);
				downloadTableHandler.save(listFromSD);
				Logger.log("1122-2", "[start]==3===[" + listFromSD.size() + "]");
			} catch (Exception e) {
			}
		}

		// The list is swapped in under listLock. readDownloadList is handed the pool that was just
		// created.
		synchronized (listLock) {
			downloadList = downloadTableHandler.readDownloadList(downloadPool);
			Logger.log("1122-2", "[start]==4===" + downloadList.size());
		}
	}

	public void stop() {
		cancelAll();
	}

	/**
	 * Two-phase stop: shutdown refuses new tasks and waits up to 1 s. If tasks remain, shutdownNow
	 * interrupts them and waits up to 1 s more. The reference is then nulled, so a new pool must
	 * be built before the next execute.
	 */
	private final void shutdownAndAwaitTermination() {
		if (downloadPool != null) {
			downloadPool.shutdown(); // Disable new tasks from being submitted
			try {
				// Wait a while for existing tasks to terminate
				if (!downloadPool.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
					downloadPool.shutdownNow(); // Cancel currently executing
					// tasks
					// Wait a while for tasks to respond to being cancelled
					if (!downloadPool.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
						System.err.println("Pool did not terminate");
					}
				}
			} catch (InterruptedException ie) {
				// (Re-)Cancel if current thread also interrupted
				downloadPool.shutdownNow();
				// Preserve interrupt status
				Thread.currentThread().interrupt();
			}

			downloadPool = null;
		}
	}

	/**
	 * Order matters: tasks are paused and the queue emptied first, then the pool is stopped, then
	 * the list and the singleton are dropped. The next getInstance builds everything anew.
	 */
	public static final void releaseOnExit() {
		if (instance != null) {

			instance.stop();
			instance.shutdownAndAwaitTermination();
			instance.currentExcutingTask = null;
			instance.downloadList.clear();
			instance.downloadList = null;
			instance = null;
		}
	}

	public DownloadConstants.InsertResult insert(DownloadTask downloadTask) {
		return insert(downloadTask, true);
	}

	/**
	 * Duplicates are judged by trackId against the table, not the list, checked once before and
	 * again inside listLock. A duplicate returns ENUM_SUCCESS without doing anything. An exception
	 * is only logged, the result keeps whatever was set, and gotoUpdateUI runs on every path.
	 */
	public DownloadConstants.InsertResult insert(DownloadTask downloadTask, boolean isDownloadStart) {
		DownloadConstants.InsertResult ir = DownloadConstants.InsertResult.ENUM_SUCCESS;

		Logger.log("2013-08-29","insert(+)"+workQueue.size() + ", "+downloadPool.getQueue().size());
		try {
			if (downloadTableHandler != null && !downloadTableHandler.contains(downloadTask.trackId)) {
				synchronized (listLock) {
					if (downloadTableHandler != null && !downloadTableHandler.contains(downloadTask.trackId)) {
						if (!NetworkUtils.isNetworkAvaliable(appContext)) {
							ir = DownloadConstants.InsertResult.ENUM_NONE_NETWORK;
						} else {

							// Saved with status -1. The final status, 0 when queued or 2 when
							// added paused, is written back by updateSoundRecord after the UI
							// refresh.
							downloadTask.downloadStatus = -1;

							boolean saveResult = downloadTableHandler.save(downloadTask);

							if (!saveResult) {
								ir = DownloadConstants.InsertResult.ENUM_SAVE_FAILED;
							} else {
								downloadList.add(0, downloadTask);
								if (isDownloadStart) {
									downloadTask.downloadStatus = 0;
									// With one thread the task runs at once if the pool is idle,
									// or else waits at the tail of workQueue.
									downloadPool.execute(downloadTask);
								} else {
									downloadTask.downloadStatus = 2;
								}
								refreshUnfinishedDownloadListUI();

								downloadTableHandler.updateSoundRecord(downloadTask);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.log("DownloadHandler", e.getMessage());
		}

		Logger.log("0814", "====DownloadSoundsListForAlbumFragment========after INSERT downloadList: " + downloadList.size());
		
		Logger.log("2013-08-29","===insert(-)"+workQueue.size() + ", "+downloadPool.getQueue().size());
		gotoUpdateUI();
		return ir;
	}

	public final DownloadConstants.InsertResult insertAll(List<DownloadTask> downloadlist) {
		return insertAll(downloadlist, true);
	}

	/**
	 * The do/while(false) lets each break jump straight to the return. Items whose saved flag is
	 * false are skipped, and there is no contains check here. Example: input [A,B,C] with save
	 * results [true,false,true] gives a list that starts C,A and a result of ENUM_SUCCESS. If the
	 * result list is empty or its size differs from the input, the method returns ENUM_SAVE_FAILED
	 * and adds nothing.
	 */
	public final DownloadConstants.InsertResult insertAll(List<DownloadTask> downloadlist, boolean isDownloadStart) {
		DownloadConstants.InsertResult result = DownloadConstants.InsertResult.ENUM_SUCCESS;
		do {
			if (downloadlist == null || downloadlist.size() <= 0) {
				result = DownloadConstants.InsertResult.ENUM_EMPTY_LIST;
				break;
			}

			if (downloadTableHandler == null) {
				result = DownloadConstants.InsertResult.ENUM_SAVE_FAILED;
				break;
			}

			try {
				synchronized (listLock) {

					if (!NetworkUtils.isNetworkAvaliable(appContext)) {
						result = DownloadConstants.InsertResult.ENUM_NONE_NETWORK;
						break;
					}

					List<Boolean> insertResult = downloadTableHandler.save(downloadlist);

					if (insertResult == null || insertResult.size() <= 0 || insertResult.size() != downloadlist.size()) {
						result = DownloadConstants.InsertResult.ENUM_SAVE_FAILED;
						break;
					}

					for (int i = 0; i < insertResult.size(); ++i) {
						if (!insertResult.get(i).booleanValue()) {
							continue;
						}
						DownloadTask downloadTask = downloadlist.get(i);
						downloadList.add(0, downloadTask);
						if (isDownloadStart) {
							downloadTask.downloadStatus = 0;
							downloadPool.execute(downloadTask);
						} else {
							downloadTask.downloadStatus = 2;
						}
					}
					refreshUnfinishedDownloadListUI();
					gotoUpdateUI();
				}
			} catch (Exception e) {
			}
		} while (false);

		return result;
	}

	/**
	 * 判断下载列表中处于未完成状态的资源个数
	 * 
	 * @return
	 */
	public final int getIncompleteTaskCount() {
		// Counts statuses -1 through 3. Status 4 and any other value are not counted. The unlocked
		// size check is repeated under listLock before iterating.
		int result = 0;
		if (downloadList == null || downloadList.size() <= 0) {
			result = 0;
		} else if (downloadList != null && downloadList.size() > 0) {
			synchronized (listLock) {
				if (downloadList != null && downloadList.size() > 0) {
					for (DownloadTask dt : downloadList) {
						switch (dt.downloadStatus) {
						case -1:
						case 0:
						case 1:
						case 2:
						case 3:
							++result;
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * True when any task has status 0 or 1. A zero incomplete count returns early, because
	 * statuses 0 and 1 are both counted there.
	 */
	public final boolean isDownloading() {
		boolean downloading = false;
		int containerSize = getIncompleteTaskCount();

		if (containerSize <= 0) {
			return false;
		}

		if (downloadList == null || downloadList.size() <= 0) {
			return false;
		}

		synchronized (listLock) {
			if (downloadList != null && downloadList.size() > 0) {
				for (DownloadTask dt : downloadList) {
					if (0 == dt.downloadStatus || 1 == dt.downloadStatus) {
						downloading = true;
						break;
					}
				}
			}
		}

		return downloading;
	}

	/**
	 * True when any task has status 2, the status the pause methods set.
	 */
	public final boolean hasPauseTasks() {
		int containerSize = getIncompleteTaskCount();

		if (containerSize <= 0) {
			return false;
		}

		if (downloadList == null || downloadList.size() <= 0) {
			return false;
		}

		synchronized (listLock) {
			if (downloadList != null && downloadList.size() > 0) {
				for (DownloadTask dt : downloadList) {
					if (2 == dt.downloadStatus) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A task with status 4 is skipped and any other status returns true. Since the count check
	 * already needs a task with status -1 to 3, the result equals getIncompleteTaskCount() > 0.
	 */
	public final boolean hasUnfinishedTask() {
		int containerSize = getIncompleteTaskCount();

		if (containerSize <= 0) {
			return false;
		}

		if (downloadList == null || downloadList.size() <= 0) {
			return false;
		}

		synchronized (listLock) {
			if (downloadList != null && downloadList.size() > 0) {
				for (DownloadTask dt : downloadList) {
					if (4 == dt.downloadStatus) {
						continue;
					} else {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Calls each listener on the caller's thread, passing the number of tasks with status -1 to 3.
	 */
	public void gotoUpdateUI() {
		if (downloadList != null) {
			int contents = getIncompleteTaskCount();
			for (DownloadSoundsListener dl : downloadListeners) {
				if (dl != null) {
					dl.updateDownloadInfo(contents);
				}
			}
		}
	}

	/**
	 * Deletes the table row by trackId and then the file in downloadLocation whose name is the MD5
	 * of downLoadUrl. A file error is swallowed, so the result reflects only the row deletion.
	 */
	public final boolean delLocalData(DownloadTask downloadTask) {
		// 1. delete data in DB;
		// 2. delete AAC;
		boolean result = downloadTableHandler.deleteRecord(downloadTask.trackId);
		Logger.log("2013-08-30", "deleteRecord=[" + downloadTask.trackId + ", " + downloadTask.title + "]===" + result + "======");
		try {
			MyFileUtils.deleteFile(new File(downloadTask.downloadLocation, ToolUtil.md5(downloadTask.downLoadUrl)));
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Finds the task by trackId, checks again under listLock, and clears isRunning on the list
	 * entry at that index. The queue and list removals then match by equals. Local data is deleted
	 * even when the task was not in the list. Returns 0 when removed, otherwise -1.
	 */
	public int delDownloadTask2(DownloadTask downloadTask) {
		int result = -1;
		CONTAIN_RET cr = containsTask(downloadTask);
		cr.getIndex();
		boolean isContained = cr.isContained();
		debugMonitorWorkQueue("delDownloadTask[+]: " + downloadTask.trackId + ", " + downloadTask.title);
		if (isContained) {
			synchronized (listLock) {
				cr = containsTask(downloadTask);
				int index1 = cr.getIndex();
				if (cr.isContained()) {
					DownloadTask dt = downloadList.get(index1);
					workQueue.remove(downloadTask);
					dt.isRunning = false;
					downloadList.remove(downloadTask);
					result = 0;
				}
			}

		}
		debugMonitorWorkQueue("delDownloadTask[-]");
		delLocalData(downloadTask);
		return result;
	}

	/**
	 * Matches by equals. Local data is deleted and listeners are told whether or not the task was
	 * in the list. Returns 0 when the task was removed from the list, otherwise -1.
	 */
	public int delDownloadTask(DownloadTask downloadTask) {
		int result = -1;
		debugMonitorWorkQueue("delDownloadTask[+]: " + downloadTask.trackId + ", " + downloadTask.title);
		if (downloadList.contains(downloadTask)) {
			synchronized (listLock) {
				if (downloadList.contains(downloadTask)) {
					workQueue.remove(downloadTask);
					// Removing it from workQueue affects only a task that is still waiting.
					// isRunning is cleared as well, as pauseDownload does.
					downloadTask.isRunning = false;
					if (downloadTask.coverLarge != null) {
						// Falls back to the application context so the cached cover can still be
						// removed.
						if (appContext == null) {
							appContext = MyApplication.getMyApplicationContext();
						}
						if (appContext != null) {
							ImageManager2.from(appContext).deleteBitmapFromDownloadCache(downloadTask.coverLarge);
						}
					}
					downloadList.remove(downloadTask);
					result = 0;
				}
			}
		}
		debugMonitorWorkQueue("delDownloadTask[-]");
		delLocalData(downloadTask);
		gotoUpdateUI();
		for (DownloadSoundsListener dl : downloadListeners) {
			if (dl != null) {
				dl.onTaskDelete();
			}
		}
		return result;
	}

	/**
	 * When the list is not empty, pauses all tasks, stops the pool and clears the list under
	 * listLock. After that it always wipes the table rows, the downloaded files and the image
	 * cache, then builds a pool on the same workQueue so later inserts have one.
	 */
	public void delAllDownloadTask() {

		if (instance != null && downloadList != null && !downloadList.isEmpty()) {
			synchronized (listLock) {
				if (instance != null && downloadList != null && !downloadList.isEmpty()) {
					cancelAll();
					instance.shutdownAndAwaitTermination();
					instance.downloadList.clear();
				}
			}
		}

		if (instance != null && instance.downloadTableHandler != null) {
			instance.downloadTableHandler.deleteAllRows();
		}

		// clear download files
		StorageUtils.cleanAllDownloadFiles();
		// clear large image cache
		MyFileUtils.deleteFileForImage();

		downloadPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, workQueue);
		if (downloadListeners != null) {
			for (DownloadSoundsListener dl : downloadListeners) {
				if (dl != null) {
					dl.onTaskDelete();
				}
			}
		}
		gotoUpdateUI();
	}

	/**
	 * Deletes one task at a time, so listeners are notified once per task.
	 */
	public void delDownloadTasks1(List<DownloadTask> downloadlist) {
		if (downloadlist != null && downloadlist.size() > 0) {
			for (DownloadTask downloadTask : downloadlist) {
				delDownloadTask(downloadTask);
			}
		}
	}

	/**
	 * Batch delete: pause each task, remove them all from memory with equals, delete their rows in
	 * one call, then remove each cover and audio file. Listeners are notified once at the end.
	 */
	public void delDownloadTasks(List<DownloadTask> dellist) {

		if (dellist != null && dellist.size() > 0) {

			// 1. pause
			Iterator<DownloadTask> itr = dellist.iterator();
			while (itr.hasNext()) {
				DownloadTask dt = itr.next();
				pauseDownload(dt);
			}

			// 2. delete in java memory
			synchronized (listLock) {
				downloadList.removeAll(dellist);
			}

			// 3. delete in DB;
			// Batch delete
			downloadTableHandler.deleteRecords(dellist);

			itr = dellist.iterator();
			while (itr.hasNext()) {

				DownloadTask dt = itr.next();
				// 4. delete all pic in data/data;
				if (dt.coverLarge != null && MyApplication.getMyApplicationContext() != null) {
					ImageManager2.from(MyApplication.getMyApplicationContext()).deleteBitmapFromDownloadCache(dt.coverLarge);
				}

				// 5. delete aac file in SD
				try {
					MyFileUtils.deleteFile(new File(dt.downloadLocation, ToolUtil.md5(dt.downLoadUrl)));
				} catch (Exception e) {
				}
			}

			for (DownloadSoundsListener dl : downloadListeners) {
				if (dl != null) {
					dl.onTaskDelete();
				}
			}

			gotoUpdateUI();
		}

	}

	public void delAllIncompleteTasks() {
		// getUnfinishedTasks returns a new list, so delDownloadTasks can remove from downloadList
		// while iterating it.
		delDownloadTasks(getUnfinishedTasks());
	}

	public void delAllCompleteTasks() {
		delDownloadTasks(getFinishedTasks());
	}

	/**
	 * Logs each queued task. Every entry is cast to DownloadTask, which holds because only
	 * DownloadTask objects are submitted in this class.
	 */
	public void debugMonitorWorkQueue(String logTag) {
		Iterator<Runnable> itr2 = workQueue.iterator();
		Logger.log(logTag, "debugMonitorWorkQueue====" + logTag + "======");
		while (itr2.hasNext()) {
			DownloadTask dt = (DownloadTask) itr2.next();
			Logger.log(logTag, "=" + dt.trackId + ", " + dt.title);
		}

	}

	/**
	 * 将指定任务提到等待队列最前面立即执行，其余等待任务排在其后，并暂停当前正在执行的其他任务
	 * 
	 * @param downloadTask
	 */
	public void startNow(DownloadTask downloadTask) {
		// Acts only on a queued task (status 0) with a positive trackId, when there is a context
		// and getNetType is not -1. Example: pool busy with X and queue [A,B,T]; startNow(T)
		// drains the queue, submits T, then A and B, giving [T,A,B], and then pauses X.
		if (downloadTask != null && downloadTask.trackId > 0 && downloadTask.downloadStatus == 0
				&& appContext != null 
				&& NetworkUtils.getNetType(appContext) != -1) {
			debugMonitorWorkQueue("startNow[+]");
			try {
				ArrayList<Runnable> taskList = new ArrayList<Runnable>();
				taskList.addAll(workQueue);
				workQueue.clear();

				// Resubmitting the task the pool thread already holds would queue it a second
				// time, so it is skipped.
				if (currentExcutingTask == null || currentExcutingTask.trackId != downloadTask.trackId) {
					downloadPool.execute(downloadTask);
				}

				Iterator<Runnable> itr = taskList.iterator();
				while (itr.hasNext()) {
					DownloadTask dt = (DownloadTask) itr.next();
					// Skips the copy of the target that was already in the queue, so it is not
					// queued twice.
					if (dt.trackId != downloadTask.trackId) {
						downloadPool.execute(dt);
					}
				}

				if (currentExcutingTask != null && currentExcutingTask.trackId != downloadTask.trackId) {
					pauseDownload(currentExcutingTask);
				}
				Logger.log("2013-08-29", "=<excute>=, workQueueSize: " + workQueue.size());
			} catch (Exception e) {
				Logger.log(DownloadHandler.class.getSimpleName(), e.getMessage());
			}

			debugMonitorWorkQueue("startNow[-]");
		}
	}

	/**
	 * Only clears the flag and removes the task from the queue. Its status is left as it is, and
	 * callers such as pauseAllDownload set status 2. A null task is ignored.
	 */
	public void pauseDownload(DownloadTask downloadTask) {
		if (downloadTask != null) {
			downloadTask.isRunning = false;
			workQueue.remove(downloadTask);
		}
	}

	/**
	 * Clears the flag and removes from the queue each task with status 0 or 1. Statuses are not
	 * changed.
	 */
	public void pauseAllDownload2() {
		Logger.log("dl_download", "[pauseAllDownload]==================");

		Iterator<DownloadTask> itr = downloadList.iterator();
		while (itr.hasNext()) {
			DownloadTask dt = itr.next();
			if (dt.downloadStatus == 0 || dt.downloadStatus == 1) {
				dt.isRunning = false;
				workQueue.remove(dt);
			}
		}
	}
	
	/**
	 * Reads currentExcutingTask fields while logging, so a running task must exist before this is
	 * called. Only tasks drained from workQueue are set to status 2, and they are not submitted
	 * again.
	 */
	public void pauseAllDownload1() {
		Logger.log("dl_download", "[pauseAllDownload]==================" + currentExcutingTask.title + ", " + workQueue.size());
		Logger.log("1122", "[pauseAllDownload]==================" + currentExcutingTask.title + "="
				+ currentExcutingTask.downloadStatus + ", " + workQueue.size());
		Iterator itr1 = workQueue.iterator();
		while (itr1.hasNext()) {
			Runnable task = (Runnable) itr1.next();
			DownloadTask dt = (DownloadTask) task;
			Logger.log("1122", "[pauseAllDownload]===" + dt.title + ", " + dt.downloadStatus);
		}

		Logger.log("1122", "==================" + downloadList.size());
		itr1 = downloadList.iterator();
		while (itr1.hasNext()) {
			DownloadTask dt = (DownloadTask) itr1.next();
			Logger.log("1122", "[pauseAllDownload]===" + dt.title + ", " + dt.downloadStatus);
		}

		ArrayList<Runnable> taskList = new ArrayList<Runnable>();
		taskList.addAll(workQueue);
		workQueue.clear();

		Iterator<Runnable> itr = taskList.iterator();
		while (itr.hasNext()) {
			DownloadTask dt = (DownloadTask) itr.next();
			if (!dt.equals(currentExcutingTask)) {
				if (dt.downloadStatus == 0 || dt.downloadStatus == 1) {
					dt.isRunning = false;
					dt.downloadStatus = 2;
				}
			}
		}
		pauseDownload(currentExcutingTask);
		refreshUnfinishedDownloadListUI();
		Logger.log("1122", "[]==================" + currentExcutingTask.title + "=" + currentExcutingTask.downloadStatus + ", "
				+ workQueue.size());
		itr1 = workQueue.iterator();
		while (itr1.hasNext()) {
			Runnable task = (Runnable) itr1.next();
			DownloadTask dd = (DownloadTask) task;
			Logger.log("1122", "[]===" + dd.title + ", " + dd.downloadStatus);
		}
		Logger.log("1122", "[]==================" + downloadList.size());
		itr1 = downloadList.iterator();
		while (itr1.hasNext()) {
			DownloadTask dt = (DownloadTask) itr1.next();
			Logger.log("1122", "[]===" + dt.title + ", " + dt.downloadStatus);
		}
	}
	
	/**
	 * Empties workQueue so that no waiting task starts. Every list task with status 0 or 1, other
	 * than the running one, becomes status 2. The running task only has its flag cleared through
	 * pauseDownload, which ignores null.
	 */
	public void pauseAllDownload() {
		Logger.log("dl_download", "[pauseAllDownload]==================");

		ArrayList<Runnable> taskList = new ArrayList<Runnable>();
		taskList.addAll(workQueue);
		workQueue.clear();

		Iterator<DownloadTask> itr = downloadList.iterator();
		while (itr.hasNext()) {
			DownloadTask dt = itr.next();
			if (!dt.equals(currentExcutingTask)) {
				if (dt.downloadStatus == 0 || dt.downloadStatus == 1) {
					dt.isRunning = false;
					dt.downloadStatus = 2;
				}
			}
		}
		pauseDownload(currentExcutingTask);
		refreshUnfinishedDownloadListUI();
	}

	/**
	 * For every task, clears isRunning and is_playing and removes it from the queue. Statuses are
	 * not changed.
	 */
	public void cancelAll2() {
		Logger.log("dl_download", "[pauseAllAndExit]==================");

		Iterator<DownloadTask> itr = downloadList.iterator();
		while (itr.hasNext()) {
			DownloadTask dt = itr.next();
			dt.isRunning = false;
			workQueue.remove(dt);
			dt.is_playing = false;
		}
	}

	public void cancelAll() {
		Logger.log("dl_download", "[pauseAllAndExit]==================");
		pauseAllDownload();
	}

	public void resumeFromPause(DownloadTask downloadTask) {
		resume(downloadTask);
	}

	/**
	 * 恢复下载
	 * @param downloadTask
	 */
	public void resume(DownloadTask downloadTask) {
		// Does nothing without a context or when getNetType is -1. Otherwise the task moves to the
		// front of the list, its status 0 is written to the table, and then it is submitted.
		if (appContext != null && NetworkUtils.getNetType(appContext) != -1) {
			downloadTask.isRunning = true;
			downloadTask.downloadStatus = 0;
			synchronized (listLock) {
				downloadList.remove(downloadTask);
				downloadList.add(0, downloadTask);
			}
			refreshUnfinishedDownloadListUI();
			downloadTableHandler.updateSoundRecord(downloadTask);
			downloadPool.execute(downloadTask);
		}
	}

	/**
	 * 恢复所有下载
	 */
	public void resumeAllIncomplete() {
		// Collects tasks with status 2 or 3, inserting each at index 0, so they are submitted in
		// reverse list order. Example: list [P1,P2,F3] gives the run order F3, P2, P1. The new
		// statuses are not written to the table here, and exceptions are swallowed.
		if (appContext != null && NetworkUtils.getNetType(appContext) != -1) {
			try {
				ArrayList<DownloadTask> inCompleteTasks = new ArrayList<DownloadTask>();
				Iterator<DownloadTask> itr = downloadList.iterator();
				while (itr.hasNext()) {
					DownloadTask dt = itr.next();
					if (dt.downloadStatus == 2 || dt.downloadStatus == 3) {
						inCompleteTasks.add(0, dt);
					}
				}
				Iterator<DownloadTask> itr1 = inCompleteTasks.iterator();
				while (itr1.hasNext()) {
					DownloadTask dt = itr1.next();
					dt.isRunning = true;
					dt.downloadStatus = 0;
					downloadPool.execute(dt);
				}
				refreshUnfinishedDownloadListUI();
			} catch (Exception e) {
			}
		}
	}

	public void resumeFromFailed(DownloadTask downloadTask) {
		resume(downloadTask);
	}

	/**
	 * Sorts downloadList itself and returns that same object, not a copy.
	 */
	public ArrayList<DownloadTask> getDownloadPageList() {
		return sortDownloadList(downloadList);
	}

	/**
	 * Sorts by ascending status. Among status-4 tasks it sorts by albumId, then within the same
	 * positive album by orderNum, then by create_at. Equal non-4 statuses compare as 0 and keep
	 * their order, because Collections.sort is stable.
	 */
	private final ArrayList<DownloadTask> sortDownloadList(ArrayList<DownloadTask> dList) {
		if (dList != null && dList.size() > 1) {
			try {
				Collections.sort(dList, new Comparator<DownloadTask>() {
					@Override
					public int compare(DownloadTask lhs, DownloadTask rhs) {
						int ret = 0;
						if (lhs != null && rhs != null) {
							if (lhs.downloadStatus > rhs.downloadStatus) {
								ret = 1;
							} else if (lhs.downloadStatus < rhs.downloadStatus) {
								ret = -1;
							} else if (lhs.downloadStatus == 4 && lhs.albumId > rhs.albumId) {
								ret = 1;
							} else if (lhs.downloadStatus == 4 && lhs.albumId < rhs.albumId) {
								ret = -1;
							} else if (rhs.albumId == lhs.albumId && rhs.albumId > 0 && lhs.downloadStatus == 4 && rhs.downloadStatus == 4) {
								if (lhs.orderNum > rhs.orderNum) {
									ret = 1;
								} else if (lhs.orderNum < rhs.orderNum) {
									ret = -1;
								} else if (lhs.orderNum == rhs.orderNum) {
									if (lhs.create_at > rhs.create_at) {
										ret = 1;
									} else if (lhs.create_at < rhs.create_at) {
										ret = -1;
									}
								}
							}
						}
						return ret;
					}
				});
			} catch (Exception e) {
				// A sort failure is passed to Logger.throwRuntimeException with the line info.
				Logger.throwRuntimeException("下载列表排序算法异常： " + Logger.getLineInfo());
			}
			if (downloadList == null || downloadList.size() <= 0) {
				Logger.log("0814", "====DownloadHandler======== ! ! ! ! ! !");
			}

		}

		return dList;
	}

	/**
	 * Writes a rank onto the task: status 2 gets 0, 1 gets 1, 0 gets 2, 3 gets 3, and any other
	 * status, including -1, gets 4.
	 */
	private final void initSortKeyword(DownloadTask downloadTask) {
		switch (downloadTask.downloadStatus) {
		case 0:
			downloadTask.sortKeyword = 2;
			break;
		case 1:
			downloadTask.sortKeyword = 1;
			break;
		case 2:
			downloadTask.sortKeyword = 0;
			break;
		case 3:
			downloadTask.sortKeyword = 3;
			break;
		default:
			downloadTask.sortKeyword = 4;
			break;
		}
	}

	/**
	 * Returns a new list holding the same task objects, for statuses -1 through 3.
	 */
	public final ArrayList<DownloadTask> getUnfinishedTasks() {
		ArrayList<DownloadTask> unfinishedTasks = new ArrayList<DownloadTask>();
		if (downloadList == null || downloadList.size() <= 0) {
			return unfinishedTasks;
		} else if (downloadList != null && downloadList.size() > 0) {
			synchronized (listLock) {
				if (downloadList != null && downloadList.size() > 0) {
					Iterator<DownloadTask> itr = downloadList.iterator();
					while (itr.hasNext()) {
						DownloadTask dt = itr.next();
						switch (dt.downloadStatus) {
						case -1:
						case 0:
						case 1:
						case 2:
						case 3:
							unfinishedTasks.add(dt);
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return unfinishedTasks;
	}

	/**
	 * Returns a new list holding only the status-4 tasks.
	 */
	public final ArrayList<DownloadTask> getFinishedTasks() {
		ArrayList<DownloadTask> finishedTasks = new ArrayList<DownloadTask>();
		if (downloadList == null || downloadList.size() <= 0) {
			return finishedTasks;
		} else if (downloadList != null && downloadList.size() > 0) {
			synchronized (listLock) {
				if (downloadList != null && downloadList.size() > 0) {
					Iterator<DownloadTask> itr = downloadList.iterator();
					while (itr.hasNext()) {
						DownloadTask dt = itr.next();
						switch (dt.downloadStatus) {
						case 4:
							finishedTasks.add(dt);
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return finishedTasks;
	}

	/**
	 * Orders the copy by the sortKeyword rank. Example: statuses [0,2,-1,3] come out as 2,0,3,-1.
	 * Ties keep list order, which is newest first.
	 */
	public final ArrayList<DownloadTask> getSortedUnfinishedDownloadList() {
		ArrayList<DownloadTask> unfinishedTasks = getUnfinishedTasks();

		if (unfinishedTasks != null && unfinishedTasks.size() > 1) {

			try {
				Collections.sort(unfinishedTasks, new Comparator<DownloadTask>() {
					@Override
					public int compare(DownloadTask lhs, DownloadTask rhs) {
						int ret = 0;

						initSortKeyword(lhs);
						initSortKeyword(rhs);

						if (lhs != null && rhs != null) {
							if (lhs.sortKeyword > rhs.sortKeyword) {
								ret = 1;
							} else if (lhs.sortKeyword < rhs.sortKeyword) {
								ret = -1;
							} else if (lhs.sortKeyword == rhs.sortKeyword) {
								ret = 0;
							}
						}
						return ret;
					}
				});
			} catch (Exception e) {
				Logger.throwRuntimeException("下载列表排序算法异常： " + Logger.getLineInfo());
			}
		}

		return unfinishedTasks;
	}

	/**
	 * Orders only pairs from the same positive album, by orderNum and then create_at. Every other
	 * pair compares as equal.
	 */
	public final ArrayList<DownloadTask> getSortedFinishedDownloadList() {
		ArrayList<DownloadTask> finishedTasks = getFinishedTasks();

		if (finishedTasks != null && finishedTasks.size() > 1) {
			try {
				Collections.sort(finishedTasks, new Comparator<DownloadTask>() {
					@Override
					public int compare(DownloadTask lhs, DownloadTask rhs) {
						int ret = 0;

						if (lhs != null && rhs != null && rhs.albumId == lhs.albumId && rhs.albumId > 0 && lhs.downloadStatus == 4
								&& rhs.downloadStatus == 4) {
							if (lhs.orderNum > rhs.orderNum) {
								ret = 1;
							} else if (lhs.orderNum < rhs.orderNum) {
								ret = -1;
							} else if (lhs.orderNum == rhs.orderNum) {
								if (lhs.create_at > rhs.create_at) {
									ret = 1;
								} else if (lhs.create_at < rhs.create_at) {
									ret = -1;
								}
							}
						}
						return ret;
					}
				});
			} catch (Exception e) {
				Logger.throwRuntimeException("下载列表排序算法异常： " + Logger.getLineInfo());
			}
		}

		return finishedTasks;
	}

	/**
	 * Sends nothing while there is no instance or no uiHandler. Progress packets and completion
	 * packets share one what code, and pup.action tells them apart.
	 */
	public final void informUI(int action, DownloadTask downloadTask) {

		if (instance == null) {
			return;
		}

		if (uiHandler == null) {
			return;
		}

		if (uiHandler == null) {
			return;
		}

		Logger.log("dl_download", "[Action: informUI]--" + action + ", " + downloadTask.title + "--" + downloadTask.getDownloadPercent() + "%");

		// downloaded equal to filesize counts as finished even when the status is not 4. The else
		// branch then sets status 4 on the task and sends the freshly sorted full list.
		if (4 != downloadTask.downloadStatus && downloadTask.downloaded != downloadTask.filesize) {
			PercentUpdatePacket pup = new PercentUpdatePacket();
			int percentage = downloadTask.getDownloadPercent();
			pup.percentage = percentage;
			pup.trackId = downloadTask.trackId;
			pup.action = action;
			pup.downloaded = downloadTask.downloaded;
			pup.filesize = downloadTask.filesize;

			Message msg = new Message();
			msg.what = 2147422211;
			msg.obj = pup;
			uiHandler.sendMessage(msg);
		} else {
			PercentUpdatePacket pup = new PercentUpdatePacket();
			downloadTask.downloadStatus = 4;
			pup.trackId = downloadTask.trackId;
			pup.action = 4;

			pup.downloadList = getDownloadPageList();
			Message msg = new Message();
			msg.what = 2147422211;
			msg.obj = pup;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * refresh all downloadtask list
	 */
	public final void refreshDownloadListUI() {
		// Each refresh kind uses its own what code and carries a different list: the whole list
		// sorted in place, the sorted finished copy, or the sorted unfinished copy.
		if (instance == null) {
			return;
		}
		if (uiHandler != null) {
			PercentUpdatePacket pup = new PercentUpdatePacket();
			pup.downloadList = getDownloadPageList();
			Message msg = new Message();
			msg.what = 2147422212;
			msg.obj = pup;
			uiHandler.sendMessage(msg);
		}
	}

	public final void refreshFinishedDownloadListUI() {
		if (instance == null) {
			return;
		}
		if (uiHandler != null) {
			PercentUpdatePacket pup = new PercentUpdatePacket();
			pup.downloadList = getSortedFinishedDownloadList();
			Message msg = new Message();
			msg.what = 2147422213;
			msg.obj = pup;
			uiHandler.sendMessage(msg);
		}
	}

	public final void refreshUnfinishedDownloadListUI() {
		if (instance == null) {
			return;
		}
		if (uiHandler != null) {
			PercentUpdatePacket pup = new PercentUpdatePacket();
			pup.downloadList = getSortedUnfinishedDownloadList();
			Message msg = new Message();
			msg.what = 2147422214;
			msg.obj = pup;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Compares the URL, ignoring case, with playUrl64 or playUrl32, and matches only status-4
	 * tasks. A blank URL gives false. The list is read without listLock.
	 */
	public final boolean isDownloadCompleted(String playUrl) {
		boolean ret = false;
		if (Utilities.isNotBlank(playUrl)) {
			Iterator<DownloadTask> itr = downloadList.iterator();
			while (itr.hasNext()) {
				DownloadTask dt = itr.next();
				if (playUrl.equalsIgnoreCase(dt.playUrl64) && dt.downloadStatus == 4) {
					return true;
				} else if (playUrl.equalsIgnoreCase(dt.playUrl32) && dt.downloadStatus == 4) {
					return true;
				}
			}
		}
		return ret;
	}

	/**
	 * Matches by trackId and needs status 4.
	 */
	public final boolean isDownloadCompleted(SoundInfo soundInfo) {
		boolean ret = false;
		Iterator<DownloadTask> itr = downloadList.iterator();
		while (itr.hasNext()) {
			DownloadTask dt = itr.next();
			if (soundInfo.trackId == dt.trackId && dt.downloadStatus == 4) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Takes the first task with the same trackId and a non-blank URL and location. It checks
	 * neither status nor whether the file exists, and the file name uses soundInfo.title rather
	 * than the task's own title.
	 */
	public final File getDownloadFile(SoundInfo soundInfo) {
		File result = null;
		Iterator<DownloadTask> itr = downloadList.iterator();
		while (itr.hasNext()) {
			DownloadTask dt = itr.next();

			if (soundInfo.trackId == dt.trackId && Utilities.isNotBlank(dt.downLoadUrl) && Utilities.isNotBlank(dt.downloadLocation)) {
				result = new File(getSaveFilePath(soundInfo.title, dt.downloadLocation, dt.downLoadUrl));
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * 获取本地下载文件的保存路径
	 * @param title
	 * @param dateDirectory
	 * @param downLoadUrl
	 * @return
	 */
	private static String getSaveFilePath(String title, String dateDirectory,String downLoadUrl) {
		String saveFilePath;
		// In IS_KUAI_YA mode the name is the title plus an extension, where ".aac" is tested
		// before ".mp3", and otherwise the MD5 of the URL. Example: title "X" and a URL ending
		// ".mp3" give dir/X.mp3. An empty title is replaced by a fixed placeholder.
		if (AppConstants.IS_KUAI_YA) {
			if(TextUtils.isEmpty(title)){
				title = "未知声音";
			}
			if (downLoadUrl.contains(".aac")) {
				saveFilePath = getDownloadFilePath(dateDirectory, title + ".aac");
			} else if (downLoadUrl.contains(".mp3")) {
				saveFilePath = getDownloadFilePath(dateDirectory, title + ".mp3");
			} else {
				saveFilePath = getDownloadFilePath(dateDirectory, ToolUtil.md5(downLoadUrl));
			}
		} else {
			saveFilePath = getDownloadFilePath(dateDirectory, ToolUtil.md5(downLoadUrl));
		}
		
		return saveFilePath;
	}

	/**
	 * 获取文件的存放绝对路径(包括文件名)，目录应以“/”结尾，如果不是，则自动加上
	 */
	public static String getDownloadFilePath(String fileDirectory, String filename) {
		String location;
		if (fileDirectory.endsWith("/")) {
			location = new StringBuffer(fileDirectory).append(filename).toString();
		} else {
			location = new StringBuffer(fileDirectory).append("/").append(filename).toString();
		}
		return location;
	}

	/**
	 * 通过文件播放路径，判断该文件是否已经下载到本地
	 * 
	 * @param paramUrl
	 * @param applicationContext
	 * @return
	 */
	public static boolean hasDownloaded(String paramUrl, Context applicationContext) {
		boolean downloaded = false;
		if (!Utilities.isBlank(paramUrl)) {
			if (paramUrl.contains(AppConstants.INTERNAL_DOWNLOAD_DIR)) {
				downloaded = true;
			} else if (paramUrl.contains("http")) {
				DownloadHandler dh = DownloadHandler.getInstance(applicationContext);
				if (dh != null && dh.isDownloadCompleted(paramUrl)) {
					File localFile = PlayTools.getDownloadFile(paramUrl);
					if (localFile != null && localFile.exists()) {
						downloaded = true;
					}

				}
			}
		}
		return downloaded;
	}

	/**
	 * 同hasDownloaded，本地文件带或不带扩展名均视为已下载
	 * 
	 * @param paramUrl
	 * @param applicationContext
	 * @return
	 */
	public static boolean hasDownloaded2(String paramUrl, Context applicationContext) {
		boolean downloaded = false;
		if (!Utilities.isBlank(paramUrl)) {
			if (paramUrl.contains(AppConstants.INTERNAL_DOWNLOAD_DIR)) {
				downloaded = true;
			} else if (paramUrl.contains("http")) {
				DownloadHandler dh = DownloadHandler.getInstance(applicationContext);
				if (dh != null && dh.isDownloadCompleted(paramUrl)) {
					File f1 = PlayTools.getDownloadFileWithExpandedName(paramUrl);
					File f2 = PlayTools.getDownloadFileWithoutExpandedName(paramUrl);
					if (f1 != null && f1.exists()) {
						downloaded = true;
					} else if (f2 != null && f2.exists()) {
						downloaded = true;
					}
				}
			}
		}
		return downloaded;
	}

	/**
	 * Returns the first match by trackId with its position in iteration order. The list is read
	 * without listLock, which is why delDownloadTask2 runs it again under the lock.
	 */
	private CONTAIN_RET containsTask(DownloadTask downloadTask) {
		Iterator<DownloadTask> itr = downloadList.iterator();
		int i = 0;
		CONTAIN_RET ret;
		while (itr.hasNext()) {
			DownloadTask dt = itr.next();
			if (dt.trackId == downloadTask.trackId) {
				ret = new CONTAIN_RET(true, i);
				return ret;
			}
			++i;
		}
		ret = new CONTAIN_RET(false, -1);
		return ret;
	}

	public boolean containsTask(long trackId) {
		Iterator<DownloadTask> itr = downloadList.iterator();
		while (itr.hasNext()) {
			DownloadTask dt = itr.next();
			if (dt.trackId == trackId) {
				return true;
			}
		}
		return false;
	}

	public void removeDownloadListeners(DownloadSoundsListener downloadListener){
		this.downloadListeners.remove(downloadListener);
	}
	
	public void addDownloadListeners(DownloadSoundsListener downloadListener){
		this.downloadListeners.add(downloadListener);
	}
	
	/**
	 * onTaskDelete is called after deletions, and updateDownloadInfo gets the count of tasks with
	 * status -1 to 3.
	 */
	public interface DownloadSoundsListener {
		public void onTaskDelete();
		public void updateDownloadInfo(int contents);
		public void onTaskComplete();
	}
}
