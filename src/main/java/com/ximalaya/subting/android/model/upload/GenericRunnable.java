/*
 * A Runnable whose run does nothing. It carries a recording model, an arbitrary object, an audio
 * path and a percentage for callers to set and read, through public fields or getter and setter
 * pairs.
 */
package com.ximalaya.subting.android.model.upload;

import com.ximalaya.subting.android.model.sound.RecordingModel;

public class GenericRunnable implements Runnable {
	public RecordingModel rm;
	private Object object;
	private String audioPath;
	public int percentage;

	@Override
	public void run() {

	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public int getPercentage() {
		return percentage;
	}

}
