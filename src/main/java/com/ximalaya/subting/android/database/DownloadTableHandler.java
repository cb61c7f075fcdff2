/*
 * Maps DownloadTask objects to and from rows of the t_download table, calling only the static
 * methods of DataBaseHelper. Saving builds a ContentValues for each task; the batch save uses
 * track_id as the unique column, so tasks already stored are skipped. Updates and deletes select
 * rows by track_id, and the exists and completion checks count the rows a query returns. The two
 * readDownloadList methods rebuild tasks from every row and hand tasks with a status of -1, 0, 1
 * or 2 to the given executor after setting their status to 0. Most methods turn a thrown error
 * into a false, zero or null result instead of rethrowing it.
 */
package com.ximalaya.subting.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class DownloadTableHandler {

	/**
	 * DataBaseHelper.onUpgrade drops this same table by its literal name, so a rename must change
	 * both places.
	 */
	private final String TABLE_NAME = "t_download";
	private final String TITLE = "title";
	private final String NICKNAME = "nickname";
	private final String PLAY_TIMES = "play_times";
	private final String LIKES = "likes";
	private final String DURATION = "duration";
	private final String CREATE_AT = "create_at";
	private final String PLAYURL32 = "playurl32";
	private final String FILESIZE = "filesize";
	private final String DOWNLOADED = "downloaded";
	private final String STATUS = "status";
	private final String TRACK_ID = "track_id";
	private final String COVER_SMALL = "image_path";
	private final String PLAYURL64 = "playurl64";
	private final String ORDER_NUM = "orderNum";// 记录专辑内声音序号
	private final String ALBUM_ID = "albumId";
	private final String ALBUM_NAME = "albumName";
	private final String UID = "uid";
	private final String ALBUM_COVER = "mAlbumImage";
	private final String DOWNLOAD_URL = "download_url";
	private final String FILE_LOCATION = "file_location";

	/**
	 * Passed to every DataBaseHelper call, which uses it to build the shared helper the first
	 * time.
	 */
	private Context mContext;

	public DownloadTableHandler(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Returns true only when the insert gives a row id above 0; a thrown error is swallowed and
	 * gives false. No duplicate check is made here, unlike the list overload.
	 */
	public boolean save(DownloadTask dt) {
		boolean result = false;

		ContentValues values = new ContentValues();
		values.put(TITLE, dt.title);
		values.put(NICKNAME, dt.nickname);
		values.put(PLAY_TIMES, dt.plays_counts);
		values.put(LIKES, dt.favorites_counts);
		values.put(DURATION, dt.duration);
		values.put(CREATE_AT, dt.create_at);
		values.put(PLAYURL32, dt.playUrl32);
		values.put(FILESIZE, dt.filesize);
		values.put(DOWNLOADED, dt.downloaded);
		values.put(TRACK_ID, dt.trackId);
		values.put(COVER_SMALL, dt.coverSmall);
		values.put(PLAYURL64, dt.playUrl64);
		values.put(ORDER_NUM, dt.orderNum);// 专辑内声音序号
		values.put(ALBUM_ID, dt.albumId);
		values.put(ALBUM_NAME, dt.albumName);
		values.put(UID, dt.uid);
		values.put(DOWNLOAD_URL, dt.downLoadUrl);
		values.put(FILE_LOCATION, dt.downloadLocation);
		values.put(ALBUM_COVER, dt.albumCoverPath);
		values.put(STATUS, dt.downloadStatus);
		// This column has no constant; the same literal is used in both saves and both reads, so
		// all four must stay in step.
		values.put("userCoverPath",dt.userCoverPath);
		
		try {
			// dbInsert rethrows errors, so the empty catch below is what turns a failure into
			// false.
			if (DataBaseHelper.dbInsert(mContext, TABLE_NAME, values) > 0) {
				result = true;
			}
		} catch (Throwable e) {
		}

		return result;
	}

	/*
	 * 批量插入
	 */
	public final List<Boolean> save(final List<DownloadTask> downloadList) {
		// Returns null for a null or empty list; otherwise one Boolean for each task, in list
		// order, or null when dbBatchInsert itself returns null.
		List<Boolean> contentValuesList = null;

		if (downloadList != null && downloadList.size() > 0) {
			List<ContentValues> listContentvalues = new ArrayList<ContentValues>();
			ContentValues values;
			for (DownloadTask dt : downloadList) {
				values = new ContentValues();
				values.put(TITLE, dt.title);
				values.put(NICKNAME, dt.nickname);
				values.put(PLAY_TIMES, dt.plays_counts);
				values.put(LIKES, dt.favorites_counts);
				values.put(DURATION, dt.duration);
				values.put(CREATE_AT, dt.create_at);
				values.put(PLAYURL32, dt.playUrl32);
				values.put(FILESIZE, dt.filesize);
				values.put(DOWNLOADED, dt.downloaded);
				values.put(TRACK_ID, dt.trackId);
				values.put(COVER_SMALL, dt.coverSmall);
				values.put(PLAYURL64, dt.playUrl64);
				values.put(ORDER_NUM, dt.orderNum);// 记录专辑内声音序号
				values.put(ALBUM_ID, dt.albumId);
				values.put(ALBUM_NAME, dt.albumName);
				values.put(DOWNLOAD_URL, dt.downLoadUrl);
				values.put(UID, dt.uid);
				values.put(ALBUM_COVER, dt.albumCoverPath);
				values.put(STATUS, dt.downloadStatus);
				values.put("userCoverPath",dt.userCoverPath);
				
				// A blank location is replaced on the task object itself, not only in the stored
				// row, so the caller sees the default directory afterwards.
				if (Utilities.isBlank(dt.downloadLocation)) {
					dt.downloadLocation = AppConstants.INTERNAL_DOWNLOAD_DIR;
				}
				values.put(FILE_LOCATION, dt.downloadLocation);

				listContentvalues.add(values);
			}

			// Passing TRACK_ID makes dbBatchInsert skip any task whose track_id is already in the
			// table, reporting false for it.
			contentValuesList = DataBaseHelper.dbBatchInsert(mContext, TABLE_NAME, listContentvalues,
					TRACK_ID);
		}

		return contentValuesList;
	}

	// 更新下载记录
	public boolean updateSoundRecord(DownloadTask dt) {
		// Starts true, so the result is true even when no row has this track_id and nothing
		// changes; only a thrown error gives false.
		boolean result = true;

		// 筛选条件
		String where = TRACK_ID + " = ?";
		// track_id itself is not in the update values, and image_path and userCoverPath are not
		// set here, so those columns keep their stored values.
		String[] whereValue = { String.valueOf(dt.trackId) };

		// 需要修改的内容
		ContentValues cv = new ContentValues();
		cv.put(TITLE, dt.title);
		cv.put(NICKNAME, dt.nickname);
		cv.put(PLAY_TIMES, dt.plays_counts);
		cv.put(LIKES, dt.favorites_counts);
		cv.put(DURATION, dt.duration);
		cv.put(CREATE_AT, dt.create_at);
		cv.put(PLAYURL32, dt.playUrl32);
		cv.put(FILESIZE, dt.filesize);
		cv.put(DOWNLOADED, dt.downloaded);
		cv.put(PLAYURL64, dt.playUrl64);
		cv.put(ORDER_NUM, dt.orderNum);// 记录专辑内声音序号
		cv.put(ALBUM_ID, dt.albumId);
		cv.put(ALBUM_NAME, dt.albumName);
		cv.put(DOWNLOAD_URL, dt.downLoadUrl);
		cv.put(FILE_LOCATION, dt.downloadLocation);
		cv.put(UID, dt.uid);
		cv.put(ALBUM_COVER, dt.albumCoverPath);
		cv.put(STATUS, dt.downloadStatus);

		try {
			DataBaseHelper.dbUpdate(mContext, TABLE_NAME, cv, where, whereValue);
		} catch (Throwable e) {
			result = false;
		}

		return result;
	}

	// 清空表中所有数据
	public boolean deleteAllRows() {
		boolean res = true;
		try {
			// A where clause of "1" is true for every row, so every row is deleted.
			DataBaseHelper.dbDelete(mContext, TABLE_NAME, "1", null);
		} catch (Throwable e) {
			res = false;
		}
		return res;
	}

	public boolean deleteRecord(long trackId) {
		// True unless the delete throws, even when no row with this trackId existed.
		boolean result = true;
		String where = TRACK_ID + " = ?";
		String[] whereValue = { String.valueOf(trackId) };

		try {
			DataBaseHelper.dbDelete(mContext, TABLE_NAME, where, whereValue);
		} catch (Throwable e) {
			result = false;
		}

		return result;
	}

	public boolean deleteRecords(List<DownloadTask> downloadList) {
		boolean result = false;

		if (downloadList != null && downloadList.size() > 0) {
			// Builds a literal IN list from the track ids. For tasks with ids 5 and 7 the first
			// pass opens "(" because the string is still blank, the second adds ", ", and the
			// clause becomes "track_id in (5, 7)".
			String where = TRACK_ID + " in ";

			String trackIds = "";
			for (DownloadTask dt : downloadList) {
				if (Utilities.isBlank(trackIds)) {
					trackIds += "(";
				} else {
					trackIds += ", ";
				}

				trackIds += dt.trackId;
			}

			trackIds += ")";

			where += trackIds;

			try {
				// No bind arguments are needed since the ids are written into the clause; result
				// stays false if the delete throws.
				DataBaseHelper.dbDelete(mContext, TABLE_NAME, where, null);
				result = true;
			} catch (Throwable e) {
			}
		}

		return result;
	}

	public boolean contains(long id) {
		boolean haveRecord = false;

		// The id is written into the SQL as a quoted literal instead of a bound argument; any
		// matching row makes the result true.
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + TRACK_ID + " = '" + id + "'";

		Cursor c = null;
		try {
			c = DataBaseHelper.dbRawQuery(mContext, sql, null);
			if (c.getCount() > 0) {
				haveRecord = true;
			} else {
				haveRecord = false;
			}
		} catch (Throwable e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return haveRecord;
	}

	/**
	 * 表中是否已经下载完毕
	 */
	public boolean isDownloadCompleted(long soundId) {
		boolean result = false;

		// A row counts as completed only when its downloaded byte count is above zero and equals
		// filesize; for example downloaded 2048 with filesize 2048 gives true, while 0 and 0 gives
		// false.
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + TRACK_ID
				+ " = ? AND downloaded > 0 AND downloaded = filesize";
		String[] whereValue = { String.valueOf(soundId) };

		Cursor c = null;
		try {
			c = DataBaseHelper.dbRawQuery(mContext, sql, whereValue);
			if (c.getCount() > 0) {
				result = true;
			} else {
				result = false;
			}
		} catch (Throwable e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	public int getCount() {
		int count = 0;
		// Counts rows by reading the whole table through a cursor; on error the count stays 0.
		String sql = "SELECT * " + " FROM " + TABLE_NAME;
		Cursor cursor = null;
		try {
			cursor = DataBaseHelper.dbRawQuery(mContext, sql, null);
			count = cursor.getCount();
		} catch (Throwable e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	public ArrayList<DownloadTask> readDownloadList(ExecutorService executorService, int state) {
		ArrayList<DownloadTask> clq = new ArrayList<DownloadTask>();

		// Columns are read back by name through getColumnIndex, so their order in this list does
		// not matter, but every name read below must appear here.
		String sql = "SELECT _download_id, " + TITLE + ", " + NICKNAME + ", " + PLAY_TIMES + ","
				+ LIKES + ", " + DURATION + ", " + CREATE_AT + ", " + PLAYURL32 + ", " + FILESIZE
				+ ", " + DOWNLOADED + ", " + STATUS + ", " + TRACK_ID + ", " + COVER_SMALL + ", "
				+ PLAYURL64 + ", " + ORDER_NUM + " , " + ALBUM_ID + " , " + ALBUM_NAME + " , "
				+ UID + " , " + ALBUM_COVER + 
				"," + "userCoverPath" + ", " 
				+ DOWNLOAD_URL + "," + FILE_LOCATION + " FROM " + TABLE_NAME;

		Cursor cursor = null;
		try {
			cursor = DataBaseHelper.dbRawQuery(mContext, sql, null);
			cursor.moveToFirst();
			// After the last row moveToNext leaves the position equal to the row count, which ends
			// the loop; with no rows, moveToFirst already does the same, so the list stays empty.
			while (cursor.getPosition() != cursor.getCount()) {
				DownloadTask dt = new DownloadTask();
				dt.title = cursor.getString(cursor.getColumnIndex(TITLE));
				dt.nickname = cursor.getString(cursor.getColumnIndex(NICKNAME));
				dt.plays_counts = cursor.getInt(cursor.getColumnIndex(PLAY_TIMES));
				dt.favorites_counts = cursor.getInt(cursor.getColumnIndex(LIKES));
				dt.duration = cursor.getLong(cursor.getColumnIndex(DURATION));
				dt.create_at = cursor.getLong(cursor.getColumnIndex(CREATE_AT));
				dt.playUrl32 = cursor.getString(cursor.getColumnIndex(PLAYURL32));
				dt.filesize = cursor.getLong(cursor.getColumnIndex(FILESIZE));
				dt.downloaded = cursor.getLong(cursor.getColumnIndex(DOWNLOADED));
				dt.downloadStatus = cursor.getInt(cursor.getColumnIndex(STATUS));
				dt.trackId = cursor.getLong(cursor.getColumnIndex(TRACK_ID));
				dt.playUrl64 = cursor.getString(cursor.getColumnIndex(PLAYURL64));
				dt.orderNum = cursor.getInt(cursor.getColumnIndex(ORDER_NUM));
				dt.albumId = cursor.getLong(cursor.getColumnIndex(ALBUM_ID));
				dt.albumName = cursor.getString(cursor.getColumnIndex(ALBUM_NAME));
				dt.uid = cursor.getLong(cursor.getColumnIndex(UID));
				dt.coverSmall = cursor.getString(cursor.getColumnIndex(COVER_SMALL));
				dt.albumCoverPath = cursor.getString(cursor.getColumnIndex(ALBUM_COVER));
				dt.userCoverPath = cursor.getString(cursor.getColumnIndex("userCoverPath"));
				dt.downLoadUrl = cursor.getString(cursor.getColumnIndex(DOWNLOAD_URL));
				dt.downloadLocation = cursor.getString(cursor.getColumnIndex(FILE_LOCATION));

				// Rows stored with a blank location get the internal download directory, matching
				// what the batch save writes.
				if (Utilities.isBlank(dt.downloadLocation)) {
					dt.downloadLocation = AppConstants.INTERNAL_DOWNLOAD_DIR;
				}

				// 未完成的任务重新置为等待状态并加入下载队列
				if (dt.downloadStatus == 2
						|| dt.downloadStatus == -1
						|| dt.downloadStatus == 1
						|| dt.downloadStatus == 0) {
					// Tasks with status -1, 0, 1 or 2 are reset to 0 and submitted to the
					// executor, so they run again; rows with any other status are only added to
					// the list.
					dt.downloadStatus = 0;
					executorService.execute(dt);
				}

				// Every row is added to the returned list, whether or not it was submitted.
				clq.add(dt);
				cursor.moveToNext();
			}
		} catch (Throwable e) {
			Logger.log("readDownloadList1", e.toString(), true);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return clq;
	}

	/**
	 * Same query and mapping as the overload above, except that submitted tasks also get isRunning
	 * set to true.
	 */
	public ArrayList<DownloadTask> readDownloadList(ExecutorService executorService) {
		ArrayList<DownloadTask> clq = new ArrayList<DownloadTask>();

		String sql = "SELECT _download_id, " + TITLE + ", " + NICKNAME + ", " + PLAY_TIMES + ", "
				+ LIKES + ", " + DURATION + ", " + CREATE_AT + ", " + PLAYURL32 + ", " + FILESIZE
				+ ", " + DOWNLOADED + ", " + STATUS + ", " + TRACK_ID + ", " + COVER_SMALL + ", "
				+ PLAYURL64 + ", " + ORDER_NUM + " , " + ALBUM_ID + " , " + ALBUM_NAME + " , "
				+ UID + " , " + ALBUM_COVER + "," + "userCoverPath" + ","+ DOWNLOAD_URL + ","
				+ FILE_LOCATION + " FROM " + TABLE_NAME;

		Cursor cursor = null;
		try {
			cursor = DataBaseHelper.dbRawQuery(mContext, sql, null);
			cursor.moveToFirst();
			while (cursor.getPosition() != cursor.getCount()) {
				DownloadTask dt = new DownloadTask();
				dt.title = cursor.getString(cursor.getColumnIndex(TITLE));
				dt.nickname = cursor.getString(cursor.getColumnIndex(NICKNAME));
				dt.plays_counts = cursor.getInt(cursor.getColumnIndex(PLAY_TIMES));
				dt.favorites_counts = cursor.getInt(cursor.getColumnIndex(LIKES));
				dt.duration = cursor.getLong(cursor.getColumnIndex(DURATION));
				dt.create_at = cursor.getLong(cursor.getColumnIndex(CREATE_AT));
				dt.playUrl32 = cursor.getString(cursor.getColumnIndex(PLAYURL32));
				dt.filesize = cursor.getLong(cursor.getColumnIndex(FILESIZE));
				dt.downloaded = cursor.getLong(cursor.getColumnIndex(DOWNLOADED));
				dt.downloadStatus = cursor.getInt(cursor.getColumnIndex(STATUS));
				dt.trackId = cursor.getLong(cursor.getColumnIndex(TRACK_ID));
				dt.playUrl64 = cursor.getString(cursor.getColumnIndex(PLAYURL64));
				dt.orderNum = cursor.getInt(cursor.getColumnIndex(ORDER_NUM));
				dt.albumId = cursor.getLong(cursor.getColumnIndex(ALBUM_ID));
				dt.albumName = cursor.getString(cursor.getColumnIndex(ALBUM_NAME));
				dt.uid = cursor.getLong(cursor.getColumnIndex(UID));
				dt.albumCoverPath = cursor.getString(cursor.getColumnIndex(ALBUM_COVER));
				dt.coverSmall = cursor.getString(cursor.getColumnIndex(COVER_SMALL));
				dt.userCoverPath = cursor.getString(cursor.getColumnIndex("userCoverPath"));
				dt.downLoadUrl = cursor.getString(cursor.getColumnIndex(DOWNLOAD_URL));
				dt.downloadLocation = cursor.getString(cursor.getColumnIndex(FILE_LOCATION));

				if (Utilities.isBlank(dt.downloadLocation)) {
					dt.downloadLocation = AppConstants.INTERNAL_DOWNLOAD_DIR;
				}

				// 未完成的任务重新置为等待状态并加入下载队列
				if (dt.downloadStatus == -1
						|| dt.downloadStatus == 1
						|| dt.downloadStatus == 0
						|| dt.downloadStatus == 2) {
					dt.downloadStatus = 0;
					// Set before execute so the flag is already true when the executor thread
					// starts the task.
					dt.isRunning = true;
					executorService.execute(dt);
				}

				clq.add(dt);
				cursor.moveToNext();
			}
		} catch (Throwable e) {
			Logger.log("readDownloadList1", e.toString(), true);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return clq;
	}
}
