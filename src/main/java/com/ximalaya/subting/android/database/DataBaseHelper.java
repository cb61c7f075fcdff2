/*
 * Keeps one shared SQLiteOpenHelper for the "subting.db" database and wraps insert, update,
 * delete, raw SQL and query calls behind static methods. Each such call takes the helper through
 * getInstance, which raises a shared count, and gives it back in a finally block through release,
 * which closes and drops the helper once the count falls to zero. Table creation and upgrades go
 * through TableCreater. dbBatchInsert runs many inserts in one transaction, skipping rows whose
 * unique column value already exists, and reports a result for each row.
 */
package com.ximalaya.subting.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {

	private static String DB_NAME = "subting.db";
	/**
	 * Opening a database stored with a lower version makes SQLiteOpenHelper call onUpgrade; a new
	 * database goes through onCreate.
	 */
	private static final int DATABASE_VERSION = 4;
	private static DataBaseHelper databaseHelper = null;
	private static final Object INSTANCE_LOCK = new Object();
	/**
	 * Number of getInstance calls not yet matched by release; it is changed only while holding
	 * INSTANCE_LOCK.
	 */
	private static volatile int count = 0;

	private DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the helper on first use and resets the count to 1, so the first caller is counted
	 * once; later callers share the same helper and add one each.
	 */
	private static DataBaseHelper getInstance(Context context) {
		synchronized (INSTANCE_LOCK) {
			++count;
			if (databaseHelper == null) {
				databaseHelper = new DataBaseHelper(context);
				count = 1;
			}
		}

		return databaseHelper;
	}

	/**
	 * Closes the helper only when the last outstanding caller releases it. For example, two
	 * overlapping dbInsert calls bring the count to 2; the first release leaves 1 and the second
	 * closes the helper.
	 */
	private static void release() {
		if (databaseHelper == null) {
			return;
		}

		synchronized (INSTANCE_LOCK) {
			if (databaseHelper != null) {
				--count;
				if (count == 0) {
					databaseHelper.close();
					databaseHelper = null;
				}
			}
		}
	}

	/**
	 * 在应用启动的时候清理一下数据库连接
	 */
	public static void cleanOnAppStart(Context context) {
		synchronized (INSTANCE_LOCK) {
			// Runs under INSTANCE_LOCK so it cannot overlap creation of the shared helper; the
			// temporary helper is closed straight away.
			DataBaseHelper dbh = new DataBaseHelper(context);
			dbh.close();
		}
	}

	/**
	 * 应用退出时，关闭连接
	 */
	public static void releaseOnExit() {
		// Closes the shared helper whatever the count is, so any call still holding it loses its
		// open database.
		if (databaseHelper != null) {
			databaseHelper.close();
			databaseHelper = null;
		}
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 when SQLite rejects the row;
	 * thrown errors are logged and rethrown.
	 */
	public static long dbInsert(Context context, String tableName, ContentValues values)
			throws Throwable {
		long l = 0;

		DataBaseHelper dbh = getInstance(context);

		try {
			l = dbh.getWritableDatabase().insert(tableName, null, values);
		} catch (Throwable e) {
			Logger.log("dbInsert", e.getMessage());
			throw e;
		} finally {
			// Every static wrapper pairs its getInstance with this release, so the count returns
			// to where it was even when the call throws.
			release();
		}

		return l;
	}

	public static void dbExcuteSQL(Context context, String sql) throws Throwable {

		DataBaseHelper dbh = getInstance(context);

		try {
			dbh.getWritableDatabase().execSQL(sql);
		} catch (Throwable e) {
			Logger.log("dbExcuteSQL1", e.getMessage());
			throw e;
		} finally {
			release();
		}
	}

	/**
	 * The objects in objs are bound in order to the "?" placeholders in sql.
	 */
	public static void dbExcuteSQL(Context context, String sql, Object[] objs) throws Throwable {

		DataBaseHelper dbh = getInstance(context);

		try {
			dbh.getWritableDatabase().execSQL(sql, objs);
		} catch (Throwable e) {
			Logger.log("dbExcuteSQL2", e.getMessage());
			throw e;
		} finally {
			release();
		}
	}

	public static int dbUpdate(Context context, String tableName, ContentValues values,
			String whereClause, String[] whereArgs) throws Throwable {
		int i = 0;

		DataBaseHelper dbh = getInstance(context);

		try {
			i = dbh.getWritableDatabase().update(tableName, values, whereClause, whereArgs);
		} catch (Throwable e) {
			Logger.log("dbUpdate", e.getMessage());
			throw e;
		} finally {
			release();
		}

		return i;
	}

	public static int dbDelete(Context context, String tableName, String whereClause,
			String[] whereArgs) throws Throwable {
		int i = 0;

		DataBaseHelper dbh = getInstance(context);

		try {
			i = dbh.getWritableDatabase().delete(tableName, whereClause, whereArgs);
		} catch (Throwable e) {
			Logger.log("dbDelete", e.getMessage());
			throw e;
		} finally {
			release();
		}

		return i;
	}

	public static Cursor dbRawQuery(Context context, String sql, String[] selectionArgs)
			throws Throwable {
		Cursor cursor = null;

		DataBaseHelper dbh = getInstance(context);

		try {
			cursor = dbh.getReadableDatabase().rawQuery(sql, selectionArgs);
			// getCount makes the cursor run the query now, so a query error is thrown inside this
			// try, where it is logged and rethrown.
			cursor.getCount();
		} catch (Throwable e) {
			Logger.log("dbRawQuery", e.getMessage());
			throw e;
		} finally {
			release();
		}

		return cursor;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		TableCreater.createTables(db);
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 重大版本更新 - 重新创建架构
		String sql = "drop table IF EXISTS " + "t_download" + ";";
		// Only t_download is dropped before createTables runs again, so downloaded-track rows are
		// lost on every version change.
		db.execSQL(sql);
		TableCreater.createTables(db);
	}

	/**
	 * 批量数据库插入
	 * <ol>
	 * <li>insert返回值大于0则记录插入成功</li>
	 * <li>uniqueColumnName列的值在表中已存在时判定记录已经存在，不插入,
	 * 此时返回值置为false，记录插入失败</li>
	 * <li>Transaction方式</li>
	 * <li>如果其中一条数据插入异常，则该条返回值置为false，继续插入其余数据</li>
	 * </ol>
	 * 
	 * @param tableName
	 *            数据插入的表名
	 * @param contentValuesList
	 *            数据集合
	 * @param uniqueColumnName
	 *            唯一列名称
	 * @return 每条记录的插入结果
	 */

	public static final List<Boolean> dbBatchInsert(final Context context, final String tableName,
			final List<ContentValues> contentValuesList, final String uniqueColumnName) {
		// A blank table name or a null or empty list gives null rather than an empty list.
		if (Utilities.isBlank(tableName) || contentValuesList == null
				|| contentValuesList.size() <= 0) {
			return null;
		}

		List<Boolean> retList = null;

		DataBaseHelper dbh = getInstance(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		db.beginTransaction();
		try {
			retList = new ArrayList<Boolean>();

			boolean insert = false;
			for (ContentValues cv : contentValuesList) {
				insert = false;
				try {
					// A row is checked for duplicates only when uniqueColumnName is not blank and
					// the row holds that key; otherwise it is inserted as is.
					String uniqueColumnValue = cv.getAsString(uniqueColumnName);

					// 如果是重复记录不插入
					if (!(Utilities.isNotBlank(uniqueColumnName) && cv.containsKey(uniqueColumnName) && dbh
							.existsRecordIntable(db, tableName, uniqueColumnName, uniqueColumnValue))) {
						if (db.insert(tableName, null, cv) > 0) {
							insert = true;
						}
					}
				} catch (Throwable e) {
					// A failing row is recorded as false and the loop goes on, so one bad row does
					// not abort the transaction.
					insert = false;
				} finally {
					// Adding in finally keeps the result list the same size and order as
					// contentValuesList.
					retList.add(insert);
				}
			}
			// Marked successful only after the loop finishes; an error outside the per-row catch
			// leaves the transaction unmarked, so endTransaction rolls back every insert.
			db.setTransactionSuccessful();

		} catch (Throwable e) {
			Logger.log("dbInsert", e.getMessage());
		} finally {
			db.endTransaction();
			release();
		}

		return retList;
	}

	/**
	 * 检测表内是否存在相应的纪录
	 */
	public boolean existsRecordIntable(SQLiteDatabase inDatabase, final String inTable,
			final String columnName, String columnValue) {
		boolean columnExists = false;
		Cursor mCursor = null;
		try {
			// Query for item from the table
			mCursor = inDatabase.rawQuery("SELECT " + columnName + " FROM " + inTable + " WHERE "
					+ columnName + " = ?", new String[] { columnValue });
			if (mCursor.getCount() > 0) {
				columnExists = true;
			}
		} catch (Exception Exp) {
			// An error is logged and the method returns false, so dbBatchInsert treats the value
			// as new and tries the insert.
			Logger.log("... - existsColumnInTable",
					"When checking whether a column exists in the table, an error occurred: "
							+ Exp.getMessage());
		} finally {
			if (mCursor != null)
				mCursor.close();
		}
		return columnExists;
	}
}
