/*
 * Static helpers that give a sound list to the LocalMediaService singleton and then show the
 * player, plus helpers that map a remote play URL to a local download file. Each play entry point
 * checks its arguments first. When the network is down it shows a toast but still goes on. It then
 * gets the service instance, or starts the service and reads the instance again, and returns
 * quietly if the instance is still missing. gotoPlayWithoutUrl looks for cached details in
 * PlayListControl's manager, and otherwise loads them in the background with
 * LoadSoundDetailAndPlay. Download paths are INTERNAL_DOWNLOAD_DIR plus the md5 of the URL.
 */
package com.ximalaya.subting.android.service.play;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.OutputUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 包含各种通用的封装过的方法
 */
public final class PlayTools {

	/**
	 * 默认进入播放器
	 * 
	 */
	public static final void gotoPlay(Context context){
		// Only opens the player; the service playlist is not touched.
		startPlayerActivity(context);
	}
	
	public static final void startPlayerActivity(Context actContext){
		
		// A MainTabActivity shows its play fragment in place. Any other Activity is finished
		// instead. A context that is not an Activity leads to no navigation at all.
		if(actContext instanceof MainTabActivity){
			((MainTabActivity)actContext).showPlayFragment();
		}
		else if(actContext instanceof Activity){
			Activity activity = (Activity)actContext;
			activity.finish();
		}
	}
	
	/**
	 * 默认播放soundlist列表中的一曲
	 * 
	 */     
	public static final void gotoPlay(int listType ,List<SoundInfo> soundlist, int index, Context actContext){
		// The whole call does nothing for a null or empty list, an index outside [0, size), or a
		// null context; with size 3, only indexes 0 to 2 pass.
		if(soundlist!=null && soundlist.size()>0 && index>=0 && index < soundlist.size() && actContext!=null){			
			OutputUtils.showCurrentTime(1);
			// When offline this only warns; playback is still attempted.
			if(!NetworkUtils.isNetworkAvaliable(actContext.getApplicationContext())){
				CustomToast.showToast(actContext, "网络不给力", 1000);
			}
			LocalMediaService mediaService=LocalMediaService.getInstance();
			if(mediaService==null)
			{
				// The service is started with the application context. The singleton is then read
				// again, and the method returns if it is still null.
				boolean isStartSucess=LocalMediaService.startLocalMediaService(actContext.getApplicationContext());
				if(!isStartSucess){
					Toast.makeText(actContext, "多媒体服务启动失败，请重启应用或者设备", Toast.LENGTH_SHORT).show();	
					return;//过滤掉如果播放服务LocalMediaService没有启动时的播放操作
				}
				mediaService=LocalMediaService.getInstance();
				if(mediaService==null){
					return;
				}
			}
			OutputUtils.showCurrentTime(2);
			// The player is shown only when the service reports that playback succeeded.
			boolean isPlaySucess=mediaService.doPlayAndUpdatePlaylist(listType ,soundlist, index);//本地会直接调用本地播放器的
			if(isPlaySucess){
				startPlayerActivity(actContext);
			}
		}
	}
	
	/**
	 * 
	 * 设置播放列表，不进入播放器
	 * 
	 */
	public static final void setPlayList(int listType ,List<SoundInfo> soundlist, int index, Context actContext){
		// Same guards and service start-up as gotoPlay, but the player is never opened.
		if(soundlist!=null && soundlist.size()>0 && index>=0 && index < soundlist.size() && actContext!=null){			
			OutputUtils.showCurrentTime(1);
			if(!NetworkUtils.isNetworkAvaliable(actContext.getApplicationContext())){
				CustomToast.showToast(actContext, "网络不给力", 1000);
			}
			LocalMediaService mediaService=LocalMediaService.getInstance();
			if(mediaService==null)
			{
				boolean isStartSucess=LocalMediaService.startLocalMediaService(actContext.getApplicationContext());
				if(!isStartSucess){
					Toast.makeText(actContext, "多媒体服务启动失败，请重启应用或者设备", Toast.LENGTH_SHORT).show();	
					return;//过滤掉如果播放服务LocalMediaService没有启动时的播放操作
				}
				mediaService=LocalMediaService.getInstance();
				if(mediaService==null){
					return;
				}
			}
			OutputUtils.showCurrentTime(2);
			// The extra false argument and the ignored result set the list without showing the
			// player from here.
			mediaService.doPlayAndUpdatePlaylist(listType ,soundlist, index,false);//本地会直接调用本地播放器的
		}
	}
	
	/**
	 * 直接播放本地音频的
	 * 
	 */
	public static final void gotoPlayLocals(int listType ,List<SoundInfo> downloadlist, int index, Context actContext){
		// Unlike gotoPlay, there is no network check and no timing output here.
		if(downloadlist!=null && downloadlist.size()>0 && index>=0 && index < downloadlist.size() && actContext!=null){			
			LocalMediaService mediaService=LocalMediaService.getInstance();
			if(mediaService==null)
			{
				boolean isStartSucess=LocalMediaService.startLocalMediaService(actContext.getApplicationContext());
				if(!isStartSucess){
					Toast.makeText(actContext, "多媒体服务启动失败，请重启应用或者设备", Toast.LENGTH_SHORT).show();	
					return;//过滤掉如果播放服务LocalMediaService没有启动时的播放操作
				}
				mediaService=LocalMediaService.getInstance();
				if(mediaService==null){
					return;
				}
			}
			Logger.log("doPlay", "gotoPlayLocals=="+"Index: "+index);
			boolean isPlaySucess=mediaService.doPlayAndUpdatePlaylist(listType ,downloadlist, index);//本地会直接调用本地播放器的
			if(isPlaySucess){
				startPlayerActivity(actContext);
			}
		}
	}
	
	public static final void gotoPlay(int listType ,SoundInfo soundInfo, Context actContext){
		if(soundInfo!=null && actContext!=null){	
			// Nothing happens when both the 32 and the 64 URLs are blank; one non-blank URL is
			// enough.
			if(Utilities.isBlank(soundInfo.playUrl32) && Utilities.isBlank(soundInfo.playUrl64))
				return;
			if(!NetworkUtils.isNetworkAvaliable(actContext.getApplicationContext())){
				CustomToast.showToast(actContext, "网络不给力", 1000);
			}
			LocalMediaService mediaService=LocalMediaService.getInstance();
			if(mediaService==null)
			{
				boolean isStartSucess=LocalMediaService.startLocalMediaService(actContext.getApplicationContext());
				if(!isStartSucess){
					Toast.makeText(actContext, "多媒体服务启动失败，请重启应用或者设备", Toast.LENGTH_SHORT).show();	
					return;//过滤掉如果播放服务LocalMediaService没有启动时的播放操作
				}
				mediaService=LocalMediaService.getInstance();
				if(mediaService==null){
					return;
				}
			}
			Logger.log("doPlay", "gotoPlay=="+"Index0: "+0);
			// The single sound is passed as a new one-element list with index 0.
			List<SoundInfo> soundlist = new ArrayList<SoundInfo>();
			soundlist.add(soundInfo);
			boolean isPlaySucess=mediaService.doPlayAndUpdatePlaylist(listType ,soundlist, 0);//本地会直接调用本地播放器的
			if(isPlaySucess){
				startPlayerActivity(actContext);
			}
		}
	}
	/**
	 * 播放没有播放地址的声音：有缓存的详情直接播放，否则异步加载详情后播放
	 * 
	 */
	public static final void gotoPlayWithoutUrl(int listType ,SoundInfo soundInfo, Context actContext){
		// Needs a positive trackId, because the detail cache and the loader are keyed by it.
		if(soundInfo!=null && soundInfo.trackId>0 && actContext!=null){			
			if(!NetworkUtils.isNetworkAvaliable(actContext.getApplicationContext())){
				CustomToast.showToast(actContext, "网络不给力", 1000);
			}
			

			// On a cache hit, a SoundInfo is built from the cached details and played through
			// gotoPlay, which still returns if those details carry no URL. On a miss,
			// LoadSoundDetailAndPlay runs in the background with the listType and context.
			if(PlayListControl.getPlayListManager().details.containsKey(soundInfo.trackId)){
				SoundDetails soundDetails = PlayListControl.getPlayListManager().details.get(soundInfo.trackId);
				gotoPlay(listType, new SoundInfo(soundDetails), actContext);
			}else
				new LoadSoundDetailAndPlay(listType ,actContext).execute(soundInfo);
		}
	}
	
	
	/**
	 * 判断音频地址是否是本地地址（不含http）
	 * 
	 */
	public static final boolean isLocalAudioSource(String audioSource){
		return Utilities.isNotBlank(audioSource) && !audioSource.contains("http");
	}
	/**
	 * 获取一个音频的扩张名.如：为.mp3或者.aac
	 * 
	 */
	public static final String getAudioSourceExpandedName(String playUrl) {
		if(!Utilities.isBlank(playUrl) && playUrl.contains("http")){
			return playUrl.substring(playUrl.lastIndexOf("."));
		}
		return null;
	}
	/**
	 * 从播放地址解析得到下载文件的本地存储地址，带有扩张名的
	 * 
	 */
	public static final File getDownloadFileWithExpandedName(String playUrl){
		File dowloadFile = null;
		if(!Utilities.isBlank(playUrl) && playUrl.contains("http")){
			String expandedName = playUrl.substring(playUrl.lastIndexOf("."));
			String dowloadPath = new StringBuffer().append(AppConstants.INTERNAL_DOWNLOAD_DIR).append("/").append(
					 ToolUtil.md5(playUrl))
					.append(expandedName).toString();
			dowloadFile = new File(dowloadPath);				
		}

		return dowloadFile;
	}
	/**
	 * 从播放地址解析得到下载文件的本地存储地址，无扩张名
	 * 
	 */
	public static final File getDownloadFileWithoutExpandedName(String playUrl){
		File dowloadFile = null;
		if(!Utilities.isBlank(playUrl) && playUrl.contains("http")){
			// The same path as getDownloadFileWithExpandedName but without the extension; null for
			// blank or non-http input.
			String dowloadPath = new StringBuffer().append(AppConstants.INTERNAL_DOWNLOAD_DIR).append("/").append(
					 ToolUtil.md5(playUrl))
					.toString();
			dowloadFile = new File(dowloadPath);				
		}

		return dowloadFile;
	}
	public static final File getDownloadFile(String path){
		return getDownloadFileWithoutExpandedName(path);
	}
}
