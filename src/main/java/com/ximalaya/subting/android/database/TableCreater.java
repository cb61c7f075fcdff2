/*
 * Holds the SQL for the t_download table and runs it on a given database; because of IF NOT
 * EXISTS, repeated calls leave an existing table and its rows alone.
 */
package com.ximalaya.subting.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * 建表（DataBaseHelper 创建或升级数据库时调用）
 */
public class TableCreater {

	/** 下载记录表，列与 DownloadTableHandler 读写的一致 **/
	private static final String CREATE_TABLE_DOWNLOAD = "CREATE TABLE IF NOT EXISTS t_download ("
			+ "_download_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "title TEXT, "
			+ "nickname TEXT, "
			+ "play_times INTEGER, "
			+ "likes INTEGER, "
			+ "duration INTEGER, "
			+ "create_at INTEGER, "
			+ "playurl32 TEXT, "
			+ "filesize INTEGER, "
			+ "downloaded INTEGER, "
			+ "status INTEGER, "
			+ "track_id INTEGER, "
			+ "image_path TEXT, "
			+ "playurl64 TEXT, "
			+ "orderNum INTEGER, "
			+ "albumId INTEGER, "
			+ "albumName TEXT, "
			+ "uid INTEGER, "
			+ "mAlbumImage TEXT, "
			+ "userCoverPath TEXT, "
			+ "download_url TEXT, "
			+ "file_location TEXT)";

	/**
	 * Columns later added to this SQL never reach a table that already exists, since IF NOT EXISTS
	 * skips the whole statement.
	 */
	public static void createTables(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_DOWNLOAD);
	}
}
