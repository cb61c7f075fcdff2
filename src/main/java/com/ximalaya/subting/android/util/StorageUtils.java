/*
 * Finds the device's writable storage roots and gives each one a download folder. It then answers
 * questions about availability, sizes, download location and cache size from that state.
 * determineStorageUtils must run first. It collects candidates from the mounted primary storage
 * and the dev_mount lines of /system/etc/vold.fstab, keeps only existing writable directories,
 * publishes labels, paths, count and the external lists, and creates the folders. Later queries
 * read these shared static fields, and isInternalSDcardAvaliable also fills the internal fields on
 * demand. The chosen download folder is kept in shared preferences under the key
 * download_location.
 */
package com.ximalaya.subting.android.util;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.service.play.LocalMediaService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

@SuppressLint("NewApi")
public class StorageUtils {

	/**
	 * One display label per entry of paths, in the same order; setProperties rebuilds both arrays.
	 */
	public static String[] labels;
	public static String[] paths;
	/**
	 * The smaller of the two array lengths, which are equal as built, so it is the number of
	 * discovered roots.
	 */
	public static int count = 0;

	/* 存储内置卡的路径 */
	public static String internalSDcardPath = null;
	
	/* 存储外置卡的路径 */
	public static ArrayList<String> externalSDcardPaths = new ArrayList<String>();
	
	/* 存储内置卡的下载路径 */
	public static String internalDownloadPath = null;
	
	/* 存储外置卡的下载路径 */
	public static ArrayList<String> externalDownloadPaths = new ArrayList<String>();

	/**
	 * Scratch candidate list. readVoldFile fills it, testAndCleanList filters it, and
	 * setProperties clears it at the end, so it is empty between runs.
	 */
	private static ArrayList<String> sVold = new ArrayList<String>();

	/**
	 * The order of steps is required: the filter needs the raw list, setProperties consumes and
	 * clears it, and folder creation needs the externalDownloadPaths it builds.
	 */
	public static void determineStorageUtils() {
		readVoldFile();

		testAndCleanList();
		setProperties();
		
		checkAndMakeDownloadFolder();
	}

	private static void readVoldFile() {
		// The mounted primary storage is added first, so it becomes index 0 and gets the label
		// 存储卡0.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			sVold.add(Environment.getExternalStorageDirectory().getPath());
		}

		try {
			// Each dev_mount line is split on single spaces and its third token is taken as the
			// mount point. For example, "dev_mount sd /mnt/ext:2 auto" gives /mnt/ext once cut at
			// the colon. Tokens containing usb, or already listed, are skipped.
			Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));
			while (scanner.hasNext()) {
				String line = scanner.nextLine().trim();
				if (line.startsWith("dev_mount")) {
					String[] lineElements = line.split(" ");
					String element = lineElements[2];

					if (element.contains(":"))
						element = element.substring(0, element.indexOf(":"));

					if (!element.contains("usb") && !sVold.contains(element))
						sVold.add(element);
				}
			}
		} catch (Exception e) {
			// A missing fstab, or a line with fewer than three tokens, ends reading here; roots
			// found so far are kept.
			e.printStackTrace();
			// swallow - don't care
		}
	}

	/**
	 * 测试并且清除相关不存在的目录
	 */
	private static void testAndCleanList() {
		for (int i = 0; i < sVold.size(); i++) {
			String voldPath = sVold.get(i);
			// if we have a storage card test to see if it
			// a: exists
			// b: is a directory
			// c: is writable

			// if all of these pass, we will agree that it is a
			// valid external storage card
			File path = new File(voldPath);
			// remove(i--) steps the index back so the element that shifts into slot i is still
			// tested on the next pass.
			if (!path.exists() || !path.isDirectory() || !path.canWrite())
				sVold.remove(i--);
		}
	}

	private static void setProperties() {
		ArrayList<String> labelList = new ArrayList<String>();
		int i = 0;
		if (sVold.size() > 0) {
			for (i = 0; i < sVold.size(); i++) {
				// The label is 存储卡 plus the index, with (内置) when the root canonically matches the
				// primary storage directory, else (外置).
				StringBuffer sb = new StringBuffer("存储卡").append(i);
				String tempLabel = sb.toString();
				
				if(isInternalSDcard(new File(sVold.get(i)))){
					tempLabel = tempLabel + "(内置)";
				}else{
					tempLabel = tempLabel + "(外置)";
				}
				labelList.add(tempLabel);
			}
		}

		labels = new String[labelList.size()];
		labelList.toArray(labels);

		paths = new String[sVold.size()];
		sVold.toArray(paths);
		
		
		count = Math.min(labels.length, paths.length);
		
		externalSDcardPaths.clear();
		externalDownloadPaths.clear();
		
		// Every root except the mounted primary directory counts as external, and when storage is
		// unmounted every root does. Its download folder is the root plus a fixed subfolder name,
		// with a slash added only if the root lacks one.
		for(i = 0;i<paths.length;i++){
			if(!Environment
					.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)||!paths[i].equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
			{
				String temp_new_path = "";
				if(paths[i].endsWith("/")){
					StringBuffer sb = new StringBuffer(paths[i]).append("subting");
					temp_new_path = sb.toString();
				}else{
					StringBuffer sb = new StringBuffer(paths[i]).append("/").append("subting");
					temp_new_path = sb.toString();
				}
				externalSDcardPaths.add(paths[i]);
				externalDownloadPaths.add(temp_new_path);
			}
		}
		
		//获取内置存储卡地址
		if(isInternalSDcardAvaliable()){
			internalSDcardPath = Environment.getExternalStorageDirectory().getPath();
			internalDownloadPath = AppConstants.INTERNAL_DOWNLOAD_DIR;
		}
		
		for(String temp_path : paths){
			Logger.log("print_path", "====paths=="+temp_path);
		}
		Logger.log("print_path", "====internalSDcardPath=="+internalSDcardPath);
		Logger.log("print_path", "====internalDownloadPaths=="+getInternalLocation());
		for(String temp_path : externalSDcardPaths){
			Logger.log("print_path", "====externalSDcardPaths=="+temp_path);
		}
		for(String temp_path : externalDownloadPaths){
			Logger.log("print_path", "====externalDownloadPaths=="+temp_path);
		}

		// Clearing the scratch list lets a later determineStorageUtils start from an empty
		// candidate list.
		sVold.clear();

	}

	/**
	 * Same derivation as the external loop in setProperties, recomputed from paths without
	 * touching shared state.
	 */
	private static final ArrayList<String> readExternalLocations() {
		ArrayList<String> list = new ArrayList<String>();
		for(int i = 0;i<paths.length;i++){
			if(!Environment
					.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)||!paths[i].equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
			{
				String temp_path = "";
				if(paths[i].endsWith("/")){
					StringBuffer sb = new StringBuffer(paths[i]).append("subting");
					temp_path = sb.toString();
				}else{
					StringBuffer sb = new StringBuffer(paths[i]).append("/").append("subting");
					temp_path = sb.toString();
				}
				
				list.add(temp_path);
			}
		}
		return list;
	}

	/**
	 * 判断内置存储是否可用，同时记录存储相关属性
	 * 
	 * @return
	 */
	public static final boolean isInternalSDcardAvaliable() {
		// Besides answering, it fills internalSDcardPath and internalDownloadPath the first time
		// storage is mounted, so getDownloadDir can match the internal root afterwards.
		boolean flag = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			  if(Utilities.isBlank(internalSDcardPath)){
					internalSDcardPath = Environment.getExternalStorageDirectory()
							.getPath();
					internalDownloadPath = AppConstants.INTERNAL_DOWNLOAD_DIR;
				}
			flag = true;
		}
		return flag;
	}

	/**
	 * 只判断外置存储是否可用
	 * @return
	 */
	public static final boolean isExternalSDcardAvaliable() {
		// True once setProperties has found at least one non-primary root; it does not recheck any
		// mount state.
		if(externalDownloadPaths.size()>0)
			return true;
		return false;
	}

	/**
	 * 判断传入路径是否是内置路径
	 * @param dirFile
	 * @return
	 */
	public static final boolean isInternalSDcard(File dirFile){
		boolean flag = false;
		try {
			// Compares canonical paths, so relative or linked forms of the primary directory still
			// match; an IOException yields false.
			if(isInternalSDcardAvaliable()&&dirFile.getCanonicalPath().equals(Environment.getExternalStorageDirectory().getCanonicalPath())){
				flag = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * 判断传入路径是否是外部路径
	 * @param dirFile
	 * @return
	 */
	public static final boolean isExternalSDcard(File dirFile){
		if(!isExternalSDcardAvaliable())
			return false;
		// Matches against the download folders, not the card roots, so passing a card root itself
		// returns false.
		for(String tempPath:externalDownloadPaths){
			try {
				if(tempPath.equals(dirFile.getCanonicalPath()))
					return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		 return false;
	}
	
	/**
	 * 获取内置下载路径
	 * 
	 * @return
	 */
	public static final String getInternalLocation() {
		if (isInternalSDcardAvaliable())
			return AppConstants.INTERNAL_DOWNLOAD_DIR;
		else
			return null;
	}

	/**
	 * 获取扩展卡下载路径
	 * 
	 * @return
	 */
	public static final ArrayList<String> getExternalLocation() {
		// Returns the shared list itself, so a caller's changes alter this class's state. It
		// returns null, not an empty list, when there are no external folders.
		if (isExternalSDcardAvaliable())
			return externalDownloadPaths;
		else
			return null;
	}

	/**
	 * 检测保存文件的目录是否存在
	 */
	public static final void checkAndMakeDownloadFolder() {
		// The app directory is created regardless, then each external download folder.
		ToolUtil.createAppDirectory();
		if (externalDownloadPaths != null && externalDownloadPaths.size() > 0) {
			for(String fileDir:externalDownloadPaths)
				ToolUtil.createDirectory(fileDir);
		}
	}

	/**
	 * 判断目录是否可用
	 * @param path
	 * @return
	 */
	public static final boolean isDirAvaliable(String path)
	{
		// A readable directory is enough; writability is not checked.
		if (Utilities.isNotBlank(path)) {
			File file = new File(path);
			if (file.exists() && file.isDirectory()
					&& file.canRead()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断文件是否可用
	 * @param filepath
	 * @return
	 */
	public static final boolean isFileAvaliable(String filepath) {
		if (Utilities.isNotBlank(filepath)) {
			File f = new File(filepath);
			if (f.isFile() && f.exists())
				return true;
		}
		return false;
	}

	/**
	 * 判断文件是否可用
	 * @param file
	 * @return
	 */
	public static final boolean isFileAvaliable(File file) {
		if (file != null && file.isFile() && file.exists())
			return true;
		return false;
	}

	/**
	 * 读取当前可下载路径
	 * 
	 * @return
	 */
	public static final String getCurrentDownloadLocation() {
		if (MyApplication.getMyApplicationContext() == null)
			return null;
		
		//查看可用下载路径是否存在或可用
		SharedPreferencesUtil sp_Util = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext());
		// A saved location that is blank, missing or not a readable directory is replaced by the
		// default, which is also saved. The result is null when nothing usable exists.
		String download_location = sp_Util.getString("download_location");
		if(!isDirAvaliable(download_location))
		{
			download_location = setDefaultDownloadLocation();
		}
		return download_location;
	}

	/**
	 * 设置默认的下载路径(返回为已设置路径)
	 */
	public static final String setDefaultDownloadLocation() {
		// Mounted internal storage always wins; it is saved only if that folder already exists as
		// a directory. Otherwise the first external download folder that is a readable directory
		// is chosen.
		if (isInternalSDcardAvaliable())
		{
			setDownloadLocation(AppConstants.INTERNAL_DOWNLOAD_DIR);
			return AppConstants.INTERNAL_DOWNLOAD_DIR;
		}else if(isExternalSDcardAvaliable()){
			for(String tempPath:externalDownloadPaths){
				if(isDirAvaliable(tempPath)){
					setDownloadLocation(tempPath);
					return tempPath;
				}
			}
		}
			
		return null;
	}

	/**
	 * 设置可用下载路径
	 * 
	 * @param downloadLocation
	 */
	public static final void setDownloadLocation(String downloadLocation) {
		if (Utilities.isBlank(downloadLocation))
			return;
		File file = new File(downloadLocation);
		
		// Nothing is saved unless the path is an existing directory and the app context is set.
		if(file.isDirectory()&&MyApplication.getMyApplicationContext()!=null){
			SharedPreferencesUtil spu = SharedPreferencesUtil
					.getInstance(MyApplication.getMyApplicationContext());

			spu.saveString("download_location", downloadLocation);
		}
	}
	

	/**
	 * 根据路径获取对应下载路线下的下载路径,若传入路径为null将直接返回null
	 * 
	 * @param sdcard_path
	 * @return
	 */
	public static final String getDownloadDir(String sdcard_path) {
		// A path containing /ting is treated as already being a download folder and is returned
		// unchanged.
		if(Utilities.isBlank(sdcard_path))
			return null;
		else if(sdcard_path.contains("/ting")||sdcard_path.contains("/ting/download"))
			return sdcard_path;	
		String download_dir = null;
		//判断选择路径是否为内置路径
		if (Utilities.isNotBlank(internalSDcardPath)
				&& internalSDcardPath.equals(sdcard_path)) {
			download_dir = internalDownloadPath;
		} else if (externalSDcardPaths != null && externalSDcardPaths.size() > 0 && externalSDcardPaths.contains(sdcard_path)){//只遍历已使用外部存储，非遍历可选外部存储
			if(sdcard_path.endsWith("/")){
				StringBuffer sb = new StringBuffer(sdcard_path).append("subting");
				download_dir = sb.toString();
			}else{
				StringBuffer sb = new StringBuffer(sdcard_path).append("/").append("subting");
				download_dir = sb.toString();
			}			
		}
		
		return download_dir;	
	}

	

	/**
	 * 获取所有下载文件的总大小(byte)
	 * 
	 * @return Bytes
	 */
	public static final long getTotalDownloadSize() {
		double fileSize1 = 0;
		double fileSize2 = 0;
		if (isInternalSDcardAvaliable()) {
			fileSize1 = MyFileUtils.getDirSize(new File(
					AppConstants.INTERNAL_DOWNLOAD_DIR));
		}

		if (isExternalSDcardAvaliable()) {
			
			for (String extrnalPath : externalDownloadPaths) {
				fileSize2 += MyFileUtils.getDirSize(new File(extrnalPath));
			}
		}
		
		// The per-folder sizes are summed as doubles, truncated to whole bytes, and cached in
		// Session under TOTAL_DOWNLOAD_SIZE.
		long result = (long)(fileSize1+fileSize2);
		Session.getSession().put(
				"TOTAL_DOWNLOAD_SIZE", result);
		return result;
	}

	/**
	 * 获取内置SDcard剩余空间
	 * @return
	 */
	public static final double getInternalSDcardFreeSize(){
		double fileSize1 = 0;
		if (isInternalSDcardAvaliable()) {
			fileSize1 = MemorySpaceUtil.getAvailableMemorySize(new File(internalSDcardPath));
		}
		return fileSize1;
	}
	
	/**
	 * 获取外置SDcard剩余空间
	 * @return
	 */
	public static final double getExternalSDcardFreeSize(){
		double fileSize2 = 0;
		if (isExternalSDcardAvaliable()) {
			
			// Sums the free space of the card roots, not of their download folders.
			for (String extrnalPath : externalSDcardPaths) {
				fileSize2 += (double)MemorySpaceUtil.getAvailableMemorySize(new File(extrnalPath));
			}
		}
		return fileSize2;
	}
	
	
	/**
	 * 获取SDcard剩余空间
	 * @return
	 */
	public static final double getFreeStorageSize(){
		double fileSize1 = 0;
		double fileSize2 = 0;
		if (isInternalSDcardAvaliable()) {
			fileSize1 = (double)MemorySpaceUtil.getAvailableMemorySize(new File(internalSDcardPath));
		}
		if (isExternalSDcardAvaliable()) {
			
			for (String extrnalPath : externalSDcardPaths) {
				fileSize2 += (double)MemorySpaceUtil.getAvailableMemorySize(new File(extrnalPath));
			}
		}
		return fileSize1+fileSize2;
	}
	
	
	
	/**
	 * 获取SDcard总空间
	 * @return
	 */
	public static final double getTotalStorageSize(){
		double fileSize1 = 0;
		double fileSize2 = 0;
		double temp = 0;
		if (isInternalSDcardAvaliable()) {
			temp = (double)MemorySpaceUtil.getTotalMemorySize(new File(internalSDcardPath));
			// Non-positive totals are skipped, so a failed size query adds zero instead of
			// lowering the sum.
			if(temp>0)
				fileSize1 = temp;
		}
		if (isExternalSDcardAvaliable()) {
			
			for (String extrnalPath : externalSDcardPaths) {
				temp = (double)MemorySpaceUtil.getTotalMemorySize(new File(extrnalPath));
				if(temp>0)
					fileSize2 += temp;
			}
		}
		return fileSize1+fileSize2;
	}
	


	/**
	 * 清空所有下载过的文件
	 */
	public static final void cleanAllDownloadFiles() {
		if (isInternalSDcardAvaliable()) {
			MyFileUtils.deleteFile(new File(AppConstants.INTERNAL_DOWNLOAD_DIR));
		}

		if (isExternalSDcardAvaliable()) {
			for (String extrnalPath : externalDownloadPaths) {
				MyFileUtils.deleteFile(new File(extrnalPath));
			}
		}
	}
	
	/**获取所有的缓存数据
	 */
	public static final long getCachesSize(){
		// Returns whole megabytes. It adds the bytes of the image cache's top-level files to the
		// audio cache directory's size, then subtracts the playing track's .chunk and .index
		// files. For example, 3 MB of images plus 10 MB of audio with 4 MB playing gives 9. When
		// storage is unmounted it returns 0.
		float size = 0f;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//小图片文件大小
			File download_dir=new File(AppConstants.CACHE_DIR);
			if (download_dir != null && download_dir.isDirectory()) {
				for (File file : download_dir.listFiles()) {
					size+=file.length();
				}
			}
			
			//缓存音频文件
			File sound_cacheDir=new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);		
			if (sound_cacheDir != null && sound_cacheDir.isDirectory()) {
				String musicName = null, indexName = null;
				LocalMediaService lms = LocalMediaService.getInstance();
				if (lms != null) {
					String playUrl = ToolUtil.getIncomPlayingAudioFilename(lms);
					if (Utilities.isNotBlank(playUrl)) {
						musicName = playUrl+".chunk";
						indexName = playUrl+".index";

					}				
				}
				
				// sizeOfDirectory counts subdirectories recursively, whereas the image cache loop
				// counts only direct children.
				float totalMapSize = org.apache.commons.io.FileUtils.sizeOfDirectory(sound_cacheDir);
				
				float musicSize = 0f;
				if (Utilities.isNotBlank(musicName)) 
					musicSize = new File(sound_cacheDir, musicName).length();
				
				float indexSize = 0f;
				if (Utilities.isNotBlank(indexName)) 
					indexSize = new File(sound_cacheDir, indexName).length();
				
				float playingSize =  (musicSize + indexSize);

				size = size + totalMapSize - playingSize;			
			}
			
			// Two divisions by 1024 turn bytes into megabytes; the cast truncates, so anything
			// under 1 MB returns 0.
			size/=1024;
			size/=1024;
		}
		Session.getSession().put("TOTAL_CACHE_SIZE", (long)size);
		return (long) size;

	}
	
	
	/**获取所有的缓存数据
	 */
	public static final long getCachesSize2(){
		// Same result as getCachesSize, but it sums only the direct files of the audio cache and
		// does not store the total in Session.
		float size = 0f;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//小图片文件大小
			File download_dir=new File(AppConstants.CACHE_DIR);
			if (download_dir != null && download_dir.isDirectory()) {
				for (File file : download_dir.listFiles()) {
					size+=file.length();
				}
			}
			
			//缓存音频文件
			File sound_cacheDir=new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);		
			if (sound_cacheDir != null && sound_cacheDir.isDirectory()) {
				String musicName = null, indexName = null;
				LocalMediaService lms = LocalMediaService.getInstance();
				if (lms != null) {
					String playUrl = ToolUtil.getIncomPlayingAudioFilename(lms);
					if (Utilities.isNotBlank(playUrl)) {
						musicName = playUrl+".chunk";
						indexName = playUrl+".index";

					}				
				}
				
				for(File file : sound_cacheDir.listFiles()){
					// A null name means nothing is playing, so that test passes for every file;
					// names are compared case-insensitively.
					if((musicName==null||!musicName.equalsIgnoreCase(file.getName()))&&(indexName==null||!indexName.equalsIgnoreCase(file.getName()))){
						size+=file.length();
					}
				}
			}
			
			size/=1024;
			size/=1024;
		}

		return (long) size;

	}

	public final void codingOutlines() {}

}
