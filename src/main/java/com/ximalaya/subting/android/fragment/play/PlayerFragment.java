/*
 * Shows one sound on the player page. It shows the title, small and large covers, the play count,
 * an elapsed/total time label that slides with playback, and a seek bar whose primary and
 * secondary progress use a 0–1000 scale. The SoundInfo arrives through newInstance and is restored
 * from the fragment arguments in onResume. The large cover comes from the shared PlayListControl
 * details map, keyed by trackId; on a miss, a background task fetches the details over HTTP and
 * stores them in that map. The public on* callbacks return early when the fragment is not added.
 * Seeking is disabled while buffering or after a drag, and enabled again by onPlayStarted or by
 * onBuffering(false).
 */
package com.ximalaya.subting.android.fragment.play;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.sound.SoundDetailModel;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;
import com.ximalaya.subting.android.view.seekbar.MySeekBar;

import java.util.HashMap;

/**
 * 播放器页面
 * 
 */
public class PlayerFragment extends BaseFragment {
	/**
	 * Argument keys: newInstance writes both, onResume reads both, and onSaveInstanceState writes
	 * only the info key, as a JSON string.
	 */
	private static final String FRAGMENT_ARGS_KEY_INDEX = "sound_index";
	private static final String FRAGMENT_ARGS_KEY_INFO = "sound_info";

	private Context mContexttexttext;
	/**
	 * Highest buffering percentage shown so far; updateBufferingProgress ignores lower values, so
	 * the secondary progress never moves backwards. It is reset to 0 in onCreate and
	 * resetCustomData.
	 */
	private int bufferPercent = 0;
	/**
	 * 声源时间不用每次重复格式化，影响效率
	 */
	private String durationFormatText = null;
	/**
	 * Shared playlist manager; its details map caches SoundDetails by trackId for both
	 * goLoadSoundDetails and LoadSoundDetailTask.
	 */
	private PlayListControl playlistManager = PlayListControl.getPlayListManager();

	/**
	 * Stays -1 until set by newInstance or read back from the arguments; onSoundInfoUpdated passes
	 * it as the playlist position.
	 */
	public int mIndex = -1;
	public SoundInfo mSoundInfo = null;

	private int screenWidth;

	/** 声音小图标 */
	private ImageView soundCoverSmall = null;

	TextView soundTitle = null;
	TextView soundTime = null;
	TextView sPlayTimes = null;
	RelativeLayout playingOn = null;
	ImageView soundCoverLarge = null;
	ViewFlipper comment = null;

	RelativeLayout playing_bottom = null;
	LinearLayout moveTime = null;
	TextView moveTextView = null;
	ProgressBar waitingProgressIcon = null;
	MySeekBar playerProgressBar = null;
	TextView player_comment_line = null;

	/**
	 * Fills the fields directly and also stores them in the arguments, so an instance whose fields
	 * are null can rebuild mSoundInfo from the JSON in onResume.
	 */
	public static PlayerFragment newInstance(int index, SoundInfo si) {
		PlayerFragment f = new PlayerFragment();
		f.mSoundInfo = si;
		f.mIndex = index;

		Bundle args = new Bundle();
		args.putInt(FRAGMENT_ARGS_KEY_INDEX, index);
		args.putString(FRAGMENT_ARGS_KEY_INFO, JSON.toJSONString(si));
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		bufferPercent = 0;
		super.onCreate(savedInstanceState);
		mContexttexttext = getActivity().getApplicationContext();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views must be looked up before initListener, which attaches to playerProgressBar.
		// resetCustomData then clears the buffer percent and the cached duration text for the new
		// view.
		fragmentBaseContainerView = inflater.inflate(R.layout.player_list_viewpage, container, false);
		soundCoverSmall = (ImageView) fragmentBaseContainerView.findViewById(R.id.sounds_image_s);

		soundTitle = (TextView) fragmentBaseContainerView.findViewById(R.id.sounds_name);
		soundTime = (TextView) fragmentBaseContainerView.findViewById(R.id.soundtime);
		sPlayTimes = (TextView) fragmentBaseContainerView.findViewById(R.id.playtimes);
		playingOn = (RelativeLayout) fragmentBaseContainerView.findViewById(R.id.playing_on);
		soundCoverLarge = (ImageView) fragmentBaseContainerView.findViewById(R.id.playing_sounds_image);
		comment = (ViewFlipper) fragmentBaseContainerView.findViewById(R.id.comment);
		playing_bottom = (RelativeLayout) fragmentBaseContainerView.findViewById(R.id.playing_bottom);
		moveTime = (LinearLayout) fragmentBaseContainerView.findViewById(R.id.movetime);

		waitingProgressIcon = (ProgressBar) fragmentBaseContainerView.findViewById(R.id.waiting_progress_icon);
		playerProgressBar = (MySeekBar) fragmentBaseContainerView.findViewById(R.id.play_progress_bar);
		player_comment_line = (TextView) fragmentBaseContainerView.findViewById(R.id.player_comment_line);
		initListener();

		resetCustomData();

		return fragmentBaseContainerView;
	}

	private void resetCustomData() {
		bufferPercent = 0;
		durationFormatText = null;
	}

	private void initListener() {
		playerProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
                // After a drag, seeking is locked and the spinner shown until unForbidSeek runs.
                // The service gets both progress and max, so it receives the position as a ratio.
                forbidSeek();
                LocalMediaService ls = LocalMediaService.getInstance();
                if (ls != null) {
                	ls.seekToProgress(seekBar.getProgress(), seekBar.getMax());
				}
                ((MySeekBar)seekBar).setCanSeek(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags move the label, and nothing seeks until the touch ends. For
				// example, progress 250 with duration 200000 ms gives offset 50000 ms; the long
				// cast keeps progress*duration from overflowing int.
				if (fromUser) {
					LocalMediaService ls = LocalMediaService.getInstance();
					if (ls != null) {
						int duration = ls.getDuration();
						// 按进度(满值1000)换算出播放位置
						long offset = ((long) progress) * duration / 1000;
						updateMoveTime((int) offset, duration);
					}
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// With duration 0, getDurationFormatText returns "00:00", so the label starts as
		// "00:00/00:00".
		initMoveTime(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Bundle args = getArguments();
		// Restores from the arguments only when the field is null. The index is read only if both
		// keys exist, but the info is parsed whenever the arguments exist.
		if (mSoundInfo == null && args != null) {
			if (args.containsKey(FRAGMENT_ARGS_KEY_INDEX) && args.containsKey(FRAGMENT_ARGS_KEY_INFO)) {
				mIndex = args.getInt(FRAGMENT_ARGS_KEY_INDEX);
			}
			mSoundInfo = JSON.parseObject(args.getString(FRAGMENT_ARGS_KEY_INFO), SoundInfo.class);
		}

		updateSoundInfoUI();
		goLoadSoundDetails();
		
		// Position is pulled from the service only while it reports paused, but the buffering bar
		// is refreshed whenever the service exists.
		LocalMediaService ls = LocalMediaService.getInstance();
		if (ls != null && ls.isMediaPlayerPaused()) {
			int curPosition = ls.getCurPosition();// 当前进度
			int duration = ls.getDuration();

			// 更新播放进度
			updateMoveTime(curPosition, duration);
			updatePlayProgress(curPosition, duration);
		}

		// 更新缓冲进度
		if (ls != null) {
			updateBufferingProgress(ls.getBufferredPercent());
		}

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void onSaveInstanceState(Bundle bundle) {

		// Only the info is saved; mIndex is not written here.
		if (mSoundInfo != null) {
			bundle.putString(FRAGMENT_ARGS_KEY_INFO, JSON.toJSONString(mSoundInfo));
		}

		super.onSaveInstanceState(bundle);
	}

	private void goLoadSoundDetails() {
		// A cache hit updates the cover at once and a miss starts a task; if the manager or its
		// map is null, nothing is loaded.
		if (mSoundInfo != null && playlistManager != null && playlistManager.details != null) {

			if (playlistManager.details.containsKey(mSoundInfo.trackId)) {
				SoundDetails sd = playlistManager.details.get(mSoundInfo.trackId);
				updateSoundDetailUI(sd);
			} else {
				new LoadSoundDetailTask().execute(mSoundInfo.trackId);
			}
		}
	}

	private class LoadSoundDetailTask extends AsyncTask<Object, Void, SoundDetails> {
		SoundDetailModel sdm = null;
		SoundDetails mSoundDetails = null;
		long mTrackId = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected SoundDetails doInBackground(Object... params) {
			// params[0] must be a Long; the boxed trackId from goLoadSoundDetails satisfies this.
			mTrackId = (Long) params[0];

			if (playlistManager != null && playlistManager.details != null) {

				// The cache is checked again on the worker thread, so an entry stored after the
				// task started skips the request.
				if (playlistManager.details.containsKey(mTrackId)) {
					SoundDetails sd = playlistManager.details.get(mTrackId);
					mSoundDetails = sd;
					return mSoundDetails;
				} else {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("trackId", String.valueOf(mTrackId));
					// The URL is host/appId/tracks/trackId, and the trackId is also passed in the
					// parameter map.
					String httpUrl = ApiUtil.getSubAppHost() + "/" + AppDataModelManage.getInstance().getId()
							+ "/tracks/" + mTrackId;

					HttpUtil mHttpUtil = new HttpUtil(mContexttexttext);
					String responseJson = mHttpUtil.executeGet(httpUrl, map);

					Logger.log("result:" + responseJson);
					// Details are built only when "ret" is "0". Any exception, such as a missing
					// ret field, is logged and leaves sdm null, so the task returns null.
					try {
						JSONObject obj = JSON.parseObject(responseJson);
						String ret = obj.get("ret").toString();
						if ("0".equals(ret)) {
							sdm=JSON.parseObject(responseJson, SoundDetailModel.class);
						} 
					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage() + com.ximalaya.subting.android.util.Logger.getLineInfo());
					}
					mSoundDetails = (sdm == null ? null : ModelHelper.toSoundDetail(sdm));					
				}
			} else {
				mSoundDetails = null;
			}
			return mSoundDetails;
		}

		protected void onPostExecute(SoundDetails result) {

			// Runs on the UI thread. Views are touched only if the fragment is still added and a
			// result exists, and an existing cache entry is never overwritten.
			if (isAdded() && playlistManager != null && playlistManager.details != null && result != null) {
				if (!playlistManager.details.containsKey(mTrackId)) {
					playlistManager.details.put(mTrackId, result);
				}
				updateSoundDetailUI(result);
			}
		}

	}

	/**
	 * Shows the spinner and blocks dragging; unForbidSeek below reverses both.
	 */
	private void forbidSeek() {
		// 如果正在缓冲，转菊花
		if (waitingProgressIcon != null) {
			waitingProgressIcon.setVisibility(View.VISIBLE);
		}

		if (playerProgressBar != null) {
			playerProgressBar.setCanSeek(false);
		}
	}

	private void unForbidSeek() {
		if (waitingProgressIcon != null) {
			waitingProgressIcon.setVisibility(View.INVISIBLE);
		}

		if (playerProgressBar != null) {
			playerProgressBar.setCanSeek(true);
		}
	}

	private void updateSoundInfoUI() {
		if (mSoundInfo != null && mSoundInfo != null) {
			ImageManager2.from(mContexttexttext).displayImage(soundCoverSmall, mSoundInfo.coverSmall, R.drawable.image_default);
			soundTitle.setText(mSoundInfo.title);

			// A count of 0 or less hides the view instead of showing 0.
			if (mSoundInfo.plays_counts > 0) {
				sPlayTimes.setText("" + mSoundInfo.plays_counts);
			} else {
				sPlayTimes.setVisibility(View.GONE);
			}

		}
	}

	private void updateSoundDetailUI(SoundDetails mSoundDetails) {
		if (mSoundDetails != null) {
			if (soundCoverLarge != null) {
				soundCoverLarge.measure(screenWidth, screenWidth);
			}

			// The large cover is requested only for a non-blank URL, with -1 passed as the default
			// image.
			if (Utilities.isNotBlank(mSoundDetails.coverLarge)) {
				ImageManager2.from(mContexttexttext).displayImage(soundCoverLarge, mSoundDetails.coverLarge, -1);
			} 

		}
	}

	/**
	 * The duration is formatted in whole seconds; for example, 125000 ms becomes formatTime(125).
	 * Non-positive values leave the cache untouched.
	 */
	private void initDurationFormatText(int duration) {
		if (duration > 0) {
			durationFormatText = ToolUtil.formatTime(duration / 1000);
		}
	}

	/**
	 * The text is formatted once and cached, so later calls return the first result even if a
	 * different duration is passed.
	 */
	private String getDurationFormatText(int duration) {
		if (duration <= 0) {// 声音未准备好时duration可能为0
			return "00:00";
		}
		String tmp = durationFormatText;
		if (Utilities.isBlank(durationFormatText)) {
			initDurationFormatText(duration);
			tmp = durationFormatText;
		}
		return tmp;
	}

	private void initMoveTime(int duration) {
		if (moveTime == null) {
			return;
		}

		// Reuses the existing label and resets it to "00:00/total", also updating soundTime.
		// Otherwise it builds the label, which does not set soundTime.
		if (moveTime.getChildCount() > 0 && moveTextView != null) {

			moveTextView.setText("00:00" + "/" + getDurationFormatText(duration));
			soundTime.setText("" + getDurationFormatText(duration));
		} else {
			moveTime.removeAllViews();
			moveTextView = new TextView(mContexttexttext);

			int textcolor = getResources().getColor(R.color.white);
			moveTextView.setTextColor(textcolor);
			moveTextView.setBackgroundResource(R.drawable.bg_move_time);
			moveTextView.setTextSize(10);
			moveTextView.setText("00:00" + "/" + getDurationFormatText(duration));

			moveTime.addView(moveTextView);
		}
	}

	private void updateMoveTime(int moveTimeValue, int mDuration) {
		// Rejects negative values and positions past the end; a position equal to the duration is
		// accepted.
		if (moveTimeValue < 0 || mDuration < 0 || moveTimeValue > mDuration) {
			return;
		}
		int screenWidth = ToolUtil.getScreenWidth(getActivity());
		if (mDuration > 0 && moveTime != null && moveTextView != null) {
			moveTextView.setText(ToolUtil.formatTime(moveTimeValue / 1000) + "/" + getDurationFormatText(mDuration));
			soundTime.setText("" + getDurationFormatText(mDuration));
			// A width of 0 means the label has not been laid out yet, so it cannot be placed.
			if (moveTextView.getWidth() > 0) {
				float percent = (float) moveTimeValue / mDuration;

				// 使用屏幕宽度
				if (moveTime.getPaddingLeft() == 0 || moveTime.getPaddingLeft() < screenWidth - moveTextView.getWidth()) {
					moveTime.setPadding((int) ((screenWidth - moveTextView.getWidth()) * percent), 0, 0, 0);
				}


			}
		}

	}

	private void updatePlayProgress(int curPosition, int duration) {
		if (playerProgressBar != null && duration > 0) {
			// Max is forced to 1000 so progress is in per-mille. The end position maps to exactly
			// 1000; otherwise 30000 of 120000 ms gives 250, with the long product avoiding
			// overflow.
			if (playerProgressBar.getMax() != 1000) {
				playerProgressBar.setMax(1000);
			}
			long pro = (curPosition == duration) ? 1000 : (1000 * (long) curPosition / duration);

			playerProgressBar.setProgress((int) pro);
		}
	}

	/**
	 * Synchronized around the bufferPercent check and update. A percent of 0–100 is scaled by 10,
	 * so 45 becomes 450. bufferPercent only advances when the bar exists.
	 */
	private synchronized void updateBufferingProgress(int newPercent) {

		if (newPercent < bufferPercent) {
			return;
		}

		if (playerProgressBar != null) {
			if (playerProgressBar.getMax() != 1000) {
				playerProgressBar.setMax(1000);
			}
			int sp = newPercent * 1000 / 100;
			playerProgressBar.setSecondaryProgress(sp);

			bufferPercent = newPercent;
		}
	}

	/**
	 * Like the other public callbacks, this does nothing once the fragment is detached, because
	 * the label code needs resources and views.
	 */
	public void onSoundPrepared(int duration) {
		if (!isAdded()) {
			return;
		}

		// A valid duration fills the cache and rewrites the label with the real total.
		if (duration > 0) {
			initDurationFormatText(duration);
			initMoveTime(duration);
		}
	}

	public void onUpdatePlayProgress(int curPosition, int duration) {
		if (!isAdded()) {
			return;
		}

		// Positions beyond the duration are dropped before any UI update.
		if (curPosition > duration) {
			return;
		}

		// 更新播放进度
		updateMoveTime(curPosition, duration);
		updatePlayProgress(curPosition, duration);
	}

	public void onUpdateBufferingProgress(int percent) {
		if (!isAdded()) {
			return;
		}

		// Lower percentages are filtered out in updateBufferingProgress.
		updateBufferingProgress(percent);
	}

	public void onPlayStarted() {
		if (!isAdded()) {
			return;
		}

		// Playback has started, so the spinner is hidden and dragging is allowed again.
		unForbidSeek();
	}

	public void onBuffering(boolean isBuffering) {
		if (!isAdded()) {
			return;
		}

		// Buffering locks the seek bar and shows the spinner; the end of buffering unlocks it.
		if (isBuffering) {
			forbidSeek();
		} else {
			unForbidSeek();
		}
	}

	/**
	 * 更新声音的点赞数以及声音是否被点赞的状态
	 */
	public void onSoundInfoUpdated(boolean isLiked) {
		if (!isAdded()) {
			return;
		}

		if (mSoundInfo != null) {
			// Each call changes the count by one in the given direction, without checking the
			// current is_favorited, so two calls with the same flag change it twice.
			if (isLiked) {
				mSoundInfo.is_favorited = true;
				mSoundInfo.favorites_counts++;
			} else {
				mSoundInfo.is_favorited = false;
				mSoundInfo.favorites_counts--;
			}

			// 同步更新播放列表和LocalMediaService中的声音信息
			PlayListControl plm = PlayListControl.getPlayListManager();
			// The same modified object is pushed to the playlist and the service under mIndex, so
			// both see the new like state.
			plm.updateCurSoundInfo(mIndex, mSoundInfo);
			LocalMediaService ls = LocalMediaService.getInstance();
			if (ls != null) {
				ls.updateOnSoundInfoModified(mIndex, mSoundInfo);
			}
		}
	}
	
}
