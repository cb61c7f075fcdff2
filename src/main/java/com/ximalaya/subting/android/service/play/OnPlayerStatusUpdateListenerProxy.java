/*
 * Implements TingMediaPlayer.OnPlayerStatusUpdateListener with empty defaults. Start, pause and
 * completion events all go to the single empty onPlayStateChange hook, so a subclass can override
 * just that method.
 */
package com.ximalaya.subting.android.service.play;

public class OnPlayerStatusUpdateListenerProxy implements
		TingMediaPlayer.OnPlayerStatusUpdateListener {

	@Override
	public void onSoundPrepared(int duration) {

	}

	@Override
	public void onPlayStarted() {
		onPlayStateChange();
	}

	@Override
	public void onPlayPaused() {
		onPlayStateChange();
	}

	@Override
	public void onPlayCompleted() {
		onPlayStateChange();
	}

	@Override
	public void onBufferUpdated(int percent) {

		
	}

	@Override
	public void onPlayProgressUpdate(int progress, int total) {
		
	}

	@Override
	public void onPlayerBuffering(boolean bBuffering) {
		
	}

	@Override
	public void onStartPlayLogo() {
		
	}

	@Override
	public void onLogoPlayFinished() {	
	}
	
	public void onPlayStateChange()
	{
		
	}

}
