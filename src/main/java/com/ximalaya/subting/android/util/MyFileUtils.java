/*
 * Static helpers for external storage: sizing and recursively deleting folders, clearing the image
 * cache folder, and writing or reading text files under the external storage root.
 * writeDownloadSoundToSD and getDownloadSoundFromSD build the same path from
 * DOWNLOAD_DATA_FILE_NAME passed through MD5.md5, so the read returns the JSON string the write
 * last stored. Most of the I/O methods first require the MEDIA_MOUNTED state and discard any
 * exception, so on failure they do nothing or return null.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.os.Environment;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;

import java.io.File;

public class MyFileUtils{
	private static String DOWNLOAD_DATA_FILE_NAME = "download_data.txt";
	/**
	 * 获取文件夹的大小
	 * @param dir
	 * @return 文件夹的大小，以M为单位
	 */ 
	public static double getDirSize(File dir) { 
		// Recurses through every child and adds up file lengths in megabytes. A missing path adds
		// 0, and so does a directory whose listFiles() returns null.
		double size = 0;  
		if (dir.exists()) { 
			if (dir.isDirectory()) { 
				File[] children = dir.listFiles(); 
				if(children != null){  
					for (File child : children) { 
						size += getDirSize(child); 
					}
				}
			} else { 
				// Bytes are divided twice by 1024; for example, 1,572,864 bytes gives 1.5.
				size += ((double)dir.length()/1024/1024); 
			} 
		} 
		return size; 
	}
	public static void deleteFile(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			// A directory can only be deleted once it is empty, so its children are removed first;
			// for a plain file this second delete call simply returns false.
			file.delete();
		} 
	}

	public static void deleteFileForImage(){
		File file = new File(AppConstants.CACHE_DIR);
		if(file != null && file.isDirectory()){
			File[] files = file.listFiles();
			// Only the direct children of CACHE_DIR are deleted; a subfolder that still has
			// contents is left in place, because File.delete fails on a non-empty directory.
			for(File f:files){
				f.delete();
			}
		}
	}
	
	/** 
	 * 根据path删除指定文件 
	 * @param path 文件完整路径
	 * @param fileName 文件名称（未使用）
	 */  
	public static void deleteFileFromSdcard(String path ,String fileName){
		String state = Environment.getExternalStorageState();
		// The file is removed only when storage is mounted and the storage root is writable; the
		// fileName argument is never read.
		if (Environment.MEDIA_MOUNTED.equals(state)  
				&& Environment.getExternalStorageDirectory().canWrite()) {
			File file = new File(path);
			if(file != null && file.exists()){
				file.delete();
			}
		}
	}

	
	public static void writeCrashLogToSD(String crashMessage){
			if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						try {
							String crashLogPath = Environment
									.getExternalStorageDirectory().getPath() + "/ting/crash_log.txt";
							// Every call replaces the previous contents of crash_log.txt.
							org.apache.commons.io.FileUtils.writeStringToFile(new File(crashLogPath), crashMessage);
						} catch (Exception ex) {
						}
					}
	}
	
	public static void writeDownloadSoundToSD(String jsonString){
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				String downloadFileSoundsInfoPath = Environment
						.getExternalStorageDirectory().getPath() + "/subting/download/" + MD5.md5(DOWNLOAD_DATA_FILE_NAME);
				org.apache.commons.io.FileUtils.writeStringToFile(new File(downloadFileSoundsInfoPath), jsonString);
			} catch (Exception ex) {
			}
		}
	}
	
	public static String getDownloadSoundFromSD(){
		String jsonString = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				String downloadFileSoundsInfoPath = Environment
						.getExternalStorageDirectory().getPath() + "/subting/download/" + MD5.md5(DOWNLOAD_DATA_FILE_NAME);
				// getStringFromFile checks the mount state again and returns null if reading
				// fails.
				jsonString = getStringFromFile(downloadFileSoundsInfoPath);
			} catch (Exception ex) {
			}
		}
		return jsonString;
	}
	
	public static String getStringFromFile(String filepath){
		String jsonString = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				// Returns null when storage is not mounted or the read throws.
				jsonString = org.apache.commons.io.FileUtils.readFileToString(new File(filepath));
			} catch (Exception ex) {
			}
		}
		return jsonString;
	}

	public static final boolean isSourceInLocal(Context context, String url){
		boolean isSourceInLocal = false;
		// A blank url short-circuits the check, so DownloadHandler is never consulted for it.
		if(Utilities.isNotBlank(url) && DownloadHandler.hasDownloaded(url, context)){
			isSourceInLocal = true;
		}
		return isSourceInLocal;
	}

	public static final boolean isSDcardPrepared(){
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static final boolean isSDcardInvalid(){
		String externalStorageState = Environment
				.getExternalStorageState();
		// Only states other than mounted, read-only and checking count as invalid; for example,
		// MEDIA_REMOVED gives true and MEDIA_MOUNTED_READ_ONLY gives false.
		if (!externalStorageState.equals(Environment.MEDIA_MOUNTED)
				&& !externalStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
				&& !externalStorageState.equals(Environment.MEDIA_CHECKING)) {
			return true;
		}
		return false;
	}

}
