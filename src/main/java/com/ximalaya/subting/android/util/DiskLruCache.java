/*
 * Stores bitmaps as compressed files, either in a size-limited cache directory or at permanent
 * paths the caller chooses. The constructor rebuilds the access-ordered map from the "cache_"
 * files sorted oldest-modified first. put writes the file, updates the byte total and evicts from
 * the front of the map until the total is back under the limit. get checks permanent paths first,
 * then the cache file, and reading an entry moves it to the most recently used end. Permanent keys
 * live only in an in-memory map.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 图片的磁盘缓存。缓存目录内的文件按最近使用淘汰，总大小不超过上限；
 * writeBitmapToFile 写到指定位置的图片只登记键与路径，不计入上限，也不会被淘汰。
 */
public class DiskLruCache {

	private static final String CACHE_FILE_PREFIX = "cache_";
	private static final int COMPRESS_QUALITY = 80;

	private final File mCacheDir;
	private final long mMaxCacheByteSize;
	/**
	 * The sum of the sizes in mEntries, in bytes; get, put and trimToSize keep it in step.
	 */
	private long mCacheByteSize = 0;
	/** 缓存目录内的文件名 → 大小，按访问顺序排列（最久未用的在前） **/
	private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(32, 0.75f, true);
	/** 永久保存的图片：键 → 文件路径 **/
	private final Map<String, String> mPermanentFiles = new HashMap<String, String>();

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxCacheByteSize = maxByteSize;
		File[] files = cacheDir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					// Oldest first, so entries enter the access-ordered map in the order they will
					// be evicted.
					return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
				}
			});
			for (File file : files) {
				if (file.isFile() && file.getName().startsWith(CACHE_FILE_PREFIX)) {
					mEntries.put(file.getName(), file.length());
					mCacheByteSize += file.length();
				}
			}
		}
	}

	/**
	 * 打开（必要时创建）缓存目录上的缓存
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new DiskLruCache(cacheDir, maxByteSize);
	}

	/**
	 * 缓存目录：外部存储已挂载时在应用的外部缓存目录下，否则在内部缓存目录下
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return new File(cacheDir, uniqueName);
	}

	/**
	 * 删除目录下的所有文件
	 */
	public static void clearCache(File cacheDir) {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}

	public synchronized Bitmap get(String key) {
		String permanentPath = mPermanentFiles.get(key);
		if (permanentPath != null) {
			if (new File(permanentPath).exists()) {
				return BitmapFactory.decodeFile(permanentPath);
			}
			// If a permanent file has disappeared, its key is dropped and the lookup falls through
			// to the cache directory.
			mPermanentFiles.remove(key);
		}
		String fileName = createFileName(key);
		File file = new File(mCacheDir, fileName);
		// A missing cache file also removes its stale entry and subtracts its size.
		if (!file.exists()) {
			Long size = mEntries.remove(fileName);
			if (size != null) {
				mCacheByteSize -= size;
			}
			return null;
		}
		// In an access-ordered map, this get moves the entry to the most recently used end.
		mEntries.get(fileName);
		return BitmapFactory.decodeFile(file.getPath());
	}

	public synchronized void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		String fileName = createFileName(key);
		File file = new File(mCacheDir, fileName);
		try {
			if (!mCacheDir.exists()) {
				mCacheDir.mkdirs();
			}
			writeBitmap(bitmap, file);
		} catch (IOException e) {
			Logger.log("DiskLruCache", "put: " + e.getMessage());
			file.delete();
			return;
		}
		// Replacing a key subtracts the old size, e.g. a 30 KB file replaced by a 40 KB file
		// raises the total by 10 KB.
		Long oldSize = mEntries.put(fileName, file.length());
		if (oldSize != null) {
			mCacheByteSize -= oldSize;
		}
		mCacheByteSize += file.length();
		trimToSize();
	}

	/**
	 * 把图片永久保存到 filePath，之后可用 key 取出
	 */
	public synchronized void writeBitmapToFile(Bitmap bitmap, String filePath, String key) throws IOException {
		writeBitmap(bitmap, new File(filePath));
		mPermanentFiles.put(key, filePath);
	}

	private void trimToSize() {
		Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator();
		// Evicts from the eldest end until the total fits; if a single file exceeds the limit,
		// every entry, the new file included, is deleted.
		while (mCacheByteSize > mMaxCacheByteSize && it.hasNext()) {
			Map.Entry<String, Long> eldest = it.next();
			new File(mCacheDir, eldest.getKey()).delete();
			mCacheByteSize -= eldest.getValue();
			it.remove();
		}
	}

	private static String createFileName(String key) {
		return CACHE_FILE_PREFIX + MD5.md5(key);
	}

	private static void writeBitmap(Bitmap bitmap, File file) throws IOException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			// Bitmaps with alpha are saved as PNG to keep transparency, and others as JPEG at
			// quality 80; PNG ignores the quality value.
			CompressFormat format = bitmap.hasAlpha() ? CompressFormat.PNG : CompressFormat.JPEG;
			if (!bitmap.compress(format, COMPRESS_QUALITY, out)) {
				throw new IOException("图片压缩失败");
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
