/*
 * Adapter for a settings list whose first row shows how many megabytes of download and cache files
 * sit on external storage. getView binds titles through a recycled ViewHolder. For row 0 it calls
 * getTotalSpaceSize, which adds getDownloadSize and getCachesSize and rounds the total to one
 * decimal. Both size methods scan the disk on every bind of row 0, so the figure is fresh each
 * time the row is shown.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.File;
import java.math.BigDecimal;

public class NetAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private String[] titles;
	private Context mContext;

	public NetAdapter(Context context, String[] titles) {
		layoutInflater = LayoutInflater.from(context);
		this.titles = titles;
		mContext = context;
	}

	public int getCount() {
		return titles.length;
	}

	public Object getItem(int position) {
		return titles[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.setting_list_item, null);
			mViewHolder.settingImageView = (ImageView) convertView.findViewById(R.id.setting_image);
			mViewHolder.settingnameTextView = (TextView) convertView.findViewById(R.id.setting_name);
			mViewHolder.flagImageView = (ImageView) convertView.findViewById(R.id.settingflag_image);
			mViewHolder.txt_spaceSize = (TextView) convertView.findViewById(R.id.txt_spaceSize);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		if (titles[position] != null) {
			mViewHolder.settingnameTextView.setText(titles[position]);
			switch (position) {
			case 0:
				mViewHolder.settingImageView.setImageResource(R.drawable.net_img);
				mViewHolder.flagImageView.setVisibility(View.GONE);
				// Shown with an M suffix, for example 2.3M.
				mViewHolder.txt_spaceSize.setText(getTotalSpaceSize() + "M");
				mViewHolder.txt_spaceSize.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
		return convertView;

	}
	/**
	 * 获取下载文件的大小
	 * 
	 * @return
	 */
	private float getDownloadSize() {
		// Stays 0 when external storage is not mounted.
		float totalSize = 0;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File download_dir = new File(AppConstants.DOWNLOAD_DIR);
			if (download_dir != null && download_dir.isDirectory()) {
				// Only the directory's direct entries are summed; File.length of a subdirectory is
				// not the total of its contents.
				for (File file : download_dir.listFiles()) {
					totalSize += file.length();
				}
			}
			// Converts bytes to megabytes: 5,242,880 bytes gives 5.0.
			totalSize = totalSize / 1024 / 1024;
		}
		return totalSize;
	}
	
	/**
	 * 获取缓存文件的大小
	 * 
	 * @return
	 */
	private float getCachesSize() {
		float totalSize = 0;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File download_dir = new File(AppConstants.CACHE_DIR);
			if (download_dir != null && download_dir.isDirectory()) {
				// First sum: the direct entries of CACHE_DIR.
				for (File file : download_dir.listFiles()) {
					totalSize += file.length();
				}
			}
		
			
			//在线收听的音频缓存存放的路径
			File sound_cacheDir = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
			if (sound_cacheDir != null && sound_cacheDir.isDirectory()) {
				String chunkFileName = null;
				String indexFileName = null;	
				// The base file name of the audio now playing gives the .chunk and .index names to
				// skip; with no service or a blank name, nothing is skipped.
				LocalMediaService localMediaService = LocalMediaService.getInstance();
				if (localMediaService != null) {
					String headName = ToolUtil.getIncomPlayingAudioFilename(localMediaService);
					if (Utilities.isNotBlank(headName)) {
						chunkFileName = headName + ".chunk";
						indexFileName = headName + ".index";
					}
				}
				for (File file : sound_cacheDir.listFiles()) {
					
					// Names are compared case-insensitively against each cache entry.
					if (chunkFileName != null && chunkFileName.equalsIgnoreCase(file.getName())) {	//如果正在播放的音频缓存文件不在清理之列
							continue;
					}
					if (indexFileName != null && indexFileName.equalsIgnoreCase(file.getName())) {	//如果正在播放的音频索引文件不在清理之列
						continue;
					}
					totalSize += file.length();
				}
			}
			// Converted once, after both directories have been added up in bytes.
			totalSize = totalSize / 1024 / 1024;
				
		}
		return totalSize;
	}
	/**
	 * 获取文件删除的总大小
	 * 
	 * @return
	 */
	private float getTotalSpaceSize() {
		// Built from the float sum widened to double, then rounded half up to one decimal: 2.25 MB
		// becomes 2.3.
		BigDecimal b = new BigDecimal(getDownloadSize()+getCachesSize());
		return b.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
	
	private static class ViewHolder {
		ImageView settingImageView;
		TextView settingnameTextView;
		ImageView flagImageView;
		TextView txt_spaceSize;
	}

}
