/*
 * Models a local recording on top of SoundModel, tracking file name, cover bitmap and upload
 * progress, and the constructor starts with nothing uploaded. getUploadPercent turns uploadedBytes
 * and the inherited audioFileLen into a percentage, and equals decides identity from _id and
 * trackId.
 */
package com.ximalaya.subting.android.model.sound;

import android.graphics.Bitmap;

/**
 * 本地录音模型
 *
 */
public class RecordingModel extends SoundModel {
	/** 文件名*/
	public String fileName;
	/** 文件格式扩展名*/
	public String fileExtName;
	/** 在数据库中的ID*/
	public long _id; // Keep database data id.
	/** 封面对应的bitmap*/
	public Bitmap image;
	/** 是否需要上传album*/
	public boolean isNeedUpload;
	/** 是否已经上传了音频文件*/
	public boolean isAudioUploaded;
	/** 是否已经上传了form*/
	public boolean isFormUploaded;
	/** 有多少上传了*/
	public long uploadedBytes;
	public long audioId;
	public String shareList;
	
	public int uploadPercent;
	
	public RecordingModel(){
		isAudioUploaded = false;
		isFormUploaded = false;
		isNeedUpload = false;
	}
	
	/**
	 * Multiplies before dividing, so integer division keeps precision: 512 of 2048 bytes gives
	 * 51200/2048 = 25, which is cached in uploadPercent and returned; a length of zero or less
	 * stores and returns 0 instead of dividing by zero.
	 */
	public int getUploadPercent(){
		if(audioFileLen>0){		
			uploadPercent = (int) (uploadedBytes *100/ audioFileLen);
			return uploadPercent;
		}else{
			uploadPercent = 0;
		}
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (o == this) {
			return true;
		} else if (o instanceof RecordingModel) {
			// 同一个trackId（非0）即视为同一录音，即使_id不同
			if (   ((RecordingModel)o)._id == this._id  && ((RecordingModel)o).trackId == this.trackId  ) return true;
			if( ((RecordingModel)o)._id != this._id  && ((RecordingModel)o).trackId == this.trackId && this.trackId != 0 ) return true;
			return false;
		} else {
			return false;
		}
	}
	
	
}
