/*
 * Shows the downloaded sounds of one album, or of one user, as a list with a count header, and
 * lets the user play, pause, resume or delete each entry. On activity creation the views are
 * bound, listeners are attached, and DoGetDownloadList loads the finished tasks from
 * DownloadHandler in the background. It then filters them into downloadTaskList, which the adapter
 * displays. While the fragment is resumed it is registered with LocalMediaService, and
 * updateListView redraws only the visible row of a track when progress or a status change arrives.
 * A delete notice reloads the whole list instead.
 */
package com.ximalaya.subting.android.fragment.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.SoundsDownloadAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.PlaylistFromDownload;
import com.ximalaya.subting.android.view.bounceview.BounceListView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class DownloadSoundsListForAlbumFragment extends BaseFragment implements LocalMediaService.OnPlayServiceUpdateListener {
	private SoundsDownloadAdapter soundsDownloadAdapter;
	/**
	 * Backing rows for the adapter, kept in list order. ListView position p maps to index p-1
	 * because the header occupies position 0.
	 */
	private List<DownloadTask> downloadTaskList = new ArrayList<DownloadTask>();
	/**
	 * Holds an album id or a user id, depending on flag.
	 */
	private long albumId;
	/**
	 * The exact string "albumId" filters tasks by album; any other value, null included, filters
	 * by uid.
	 */
	private String flag;
	private RelativeLayout download_action;
	private ImageView img_batchMake;
	View listHeader;
	private TextView numTextView,top_view;
	private SoundsDownloadAdapter.DelDownloadListener delDownloadListener;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	public interface RemoveSounds {
		public void remove();
	}

	public DownloadSoundsListForAlbumFragment(long albumId, String flag,
			boolean isHidePlayButton,
			SoundsDownloadAdapter.DelDownloadListener delDownloadListener) {
		super();
		this.albumId = albumId;
		this.flag = flag;
		this.delDownloadListener = delDownloadListener;
	}
	/**
	 * With this constructor albumId stays 0, flag stays null and no delete listener is set, so
	 * loading keeps only tasks whose uid is 0.
	 */
	public DownloadSoundsListForAlbumFragment(){}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.log("DownloadSoundsListForAlbumFragment onCreate");

		fragmentBaseContainerView = inflater.inflate(
				R.layout.downloadlist_album_layout, container, false);

		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters: findViews creates mListView and the header views that the listeners and
		// the load result write to.
		findViews();
		initViewsListener();
		initData();
	}

	private void findViews() {
		 mListView = (BounceListView) fragmentBaseContainerView
		 .findViewById(R.id.downloadalbum_title_list);//ListView
		 
		 top_view = (TextView)fragmentBaseContainerView
		 .findViewById(R.id.top_tv);//标题
		 // The header row holds the count text and action bar, and it becomes list position 0 for
		 // every click and lookup below.
		 listHeader = LayoutInflater.from(getActivity()). inflate(R.layout.download_list_header, mListView,
				false);
		 
		 download_action = (RelativeLayout)listHeader.findViewById(R.id.download_action);//标题栏
		 numTextView = (TextView)listHeader.findViewById(R.id.action_name);//数目
		 img_batchMake = (ImageView)listHeader.findViewById(R.id.img_batchMake);
		 mListView.addHeaderView(listHeader);
		 mListView.setHeaderDividersEnabled(false);
		 
		// The adapter is built over downloadTaskList and gets the count view so it can update the
		// number itself; later changes reach the screen through notifyDataSetChanged.
		soundsDownloadAdapter = new SoundsDownloadAdapter(getActivity(),
				downloadTaskList);
		soundsDownloadAdapter.setDelDownloadListener(delDownloadListener);
		soundsDownloadAdapter.setNumTextView(numTextView);
		mListView.setAdapter(soundsDownloadAdapter);
	}

	private void initViewsListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header and is ignored; a task in status 0 (waiting) matches no
				// branch below, so clicking it does nothing.
				if (mListView != null && mListView.getCount() > position && position!=0) {
					
					DownloadTask downloadTask = (DownloadTask) mListView
							.getItemAtPosition(position);
					if (downloadTask != null) {
						
						MobclickAgent.onEvent(getActivity(), "play_sound_local_click", 
								AppDataModelManage.getInstance().getEventTag() + downloadTask.albumName + "::" + downloadTask.title);
						
						// 4: 已下载, 1: 下载中, 2: 已暂停, 3: 下载失败
						if (downloadTask.downloadStatus == 4) {
							// The downloaded list is turned into a play list starting at the
							// clicked task; a negative index means the task was not found, and
							// nothing plays.
							PlaylistFromDownload pfd = ModelHelper
									.downloadlistToPlayList(downloadTask,
											downloadTaskList);
							if (pfd.index >= 0) {

								PlayTools.gotoPlayLocals(
										2, pfd.soundsList,
										pfd.index, getActivity());
							}
						} else if (downloadTask.downloadStatus == 1) {
							// While downloading, a click pauses; the two branches below resume a
							// paused or a failed task.
							DownloadHandler dh = DownloadHandler
									.getInstance(getActivity());
							dh.pauseDownload(downloadTask);
						} else if (downloadTask.downloadStatus == 2) {
							Logger.log("dl_download", 					"[DOWNLOADING]--ItemClick--Action:resume from pause", true);

							DownloadHandler dh = DownloadHandler
									.getInstance(getActivity());
							dh.resumeFromPause(downloadTask);
						} else if (downloadTask.downloadStatus == 3) {
							Logger.log("dl_download", 						"[DOWNLOADING]--ItemClick--Action:resume from failed", true);

							DownloadHandler dh = DownloadHandler
									.getInstance(getActivity());
							dh.resumeFromFailed(downloadTask);
						}
					}
				}
			}
		});
		
		retButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainTabActivity) getActivity()).onBack();
			}
		});
		
		/**
		 * 长按删除
		 */
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// The position is copied into a final local so the dialog and AsyncTask
						// callbacks can reach it later.
						final int posistion = arg2;
						
						// Guards against the header (0) and positions past the last task; task
						// index is arg2-1, so with three tasks positions 1 to 3 pass.
						if(arg2 <= downloadTaskList.size() && arg2 != 0){
							if((downloadTaskList.get(arg2-1)).downloadStatus <= 4){
								new AlertDialog.Builder(getActivity())
										.setTitle(getString(R.string.select_need))
										.setMessage(
												"是否确定删除该声音?")
										.setNegativeButton("取消",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface Dialog,
															int what) {
														if(Dialog!=null){
															Dialog.dismiss();
															Dialog.cancel();
														}
													}
												})
										.setPositiveButton("确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface arg0, int arg1) {
														// Deletion runs off the UI thread behind a progress
														// dialog; the dialog is closed in onPostExecute
														// before the list is touched.
														new AsyncTask<Void,Void,Boolean>(){
															ProgressDialog pd = null;
															@Override
															protected void onPreExecute() {
																super.onPreExecute();
																pd = new ProgressDialog(getActivity());
																pd.show();
															}
															@Override
															protected Boolean doInBackground(Void... params) {
																// Every task whose trackId equals the chosen one is
																// deleted through DownloadHandler, not just the
																// entry at the tapped index.
																for(DownloadTask si : downloadTaskList){
																	if(si.trackId == downloadTaskList.get(posistion-1).trackId){
																		DownloadHandler.getInstance(getActivity()).delDownloadTask(si);
																	}
																}
																
																// The result is always true, so onPostExecute always
																// removes the row.
																return true;
															}
															@Override
															protected void onPostExecute(Boolean result) {
																super.onPostExecute(result);
																if(pd != null){
																	pd.cancel();
																	pd = null;
																}
																if(result){
																	// Only the single entry at posistion-1 is removed
																	// from the shown list; when none remain, the header
																	// action bar is hidden (GONE).
																	downloadTaskList.remove(posistion-1);
																	if(downloadTaskList.size()==0){
																		download_action.setVisibility(View.GONE);
																		soundsDownloadAdapter.notifyDataSetChanged();
																		
																	}else{
																		soundsDownloadAdapter.setList(downloadTaskList);
																		soundsDownloadAdapter.notifyDataSetChanged();
																		}
																		// The count text is rewritten after every delete,
																		// for example "2条声音" when three rows drop to two.
																		if (numTextView != null) {
																			numTextView.setText(downloadTaskList.size()
																					+ "条声音");
																		}
																	}
															}
														}.execute();
													}
												}).create().show();
							}
						}
						// Returning true consumes the long press so the item click handler does
						// not also fire.
						return true;
					}
				});

	}

	private void initData() {
		// Each call starts a new background load; updateListView reuses this on a delete notice.
		new DoGetDownloadList().execute();
	}

	/**
	 * Called from onResume and paired with unRegisterListener in onPause, so play-service
	 * callbacks only arrive while the fragment is in the foreground.
	 */
	private void registerListener() {
		LocalMediaService service = LocalMediaService.getInstance();
		if (service != null) {
			service.setOnPlayServiceUpdateListener(this);
		}
	}

	private void unRegisterListener() {
		LocalMediaService service = LocalMediaService.getInstance();
		if (service != null) {
			service.removeOnPlayServiceUpdateListener(this);
		}
	}

	/**
	 * Action codes: 1 progress, 0 waiting, 2 paused, 3 failed, 4 finished, 5 deleted; any other
	 * code is logged and ignored.
	 */
	public void updateListView(final int percent, final long trackId,
			final int action, final String name) {
		Logger.log("dl_download", 				"updateListView[" + percent + " | " + trackId + " | "
						+ action + " | " + name + "] ", true);

		switch (action) {
		case 1: {// 下载进度
			// Progress outside 0..100 is dropped, so a value such as -1 never reaches the progress
			// bar.
			if ((percent >= 0) && (percent <= 100)) {
				updateDownloadingView(trackId, percent);
			}
			break;
		}
		case 3: {// 下载失败
			updateOtherView(trackId, 3);
			break;
		}
		case 4: {// 下载完成
			updateOtherView(trackId, 4);
			break;
		}
		case 2: {// 暂停
			updateOtherView(trackId, 2);
			break;
		}
		case 0: {// 等待
			updateOtherView(trackId, 0);
			break;
		}
		case 5:{// 删除
			if (soundsDownloadAdapter != null) {
				// A deletion may remove rows anywhere, so the list is reloaded in full rather than
				// patched row by row.
				new DoGetDownloadList().execute();
			}
			break;
		}
		}
	}

	/**
	 * Shared reset for non-progress states: the bar and percent are hidden and the icon and label
	 * shown, then the switch picks the icon and text. A row that is off screen is left alone and
	 * picks up its state when the adapter next binds it.
	 */
	private void updateOtherView(long trackId, int action) {
		View view = getItemView(trackId);
		if (view != null) {
			ProgressBar progress = (ProgressBar) view
					.findViewById(R.id.load_progress);// 进度条
			TextView statusflagTextView = (TextView) view
					.findViewById(R.id.status_flag);// 显示百分比
			ImageView statusImageView = (ImageView) view
					.findViewById(R.id.status_image);// 图标
			TextView statusTextView = (TextView) view
					.findViewById(R.id.status_name);// 显示等待状态
			LinearLayout statusContainer = (LinearLayout) view
					.findViewById(R.id.status_container);
			if (progress != null) {
				progress.setVisibility(View.INVISIBLE);// 隐藏进度条
			}
			if (statusflagTextView != null) {
				statusflagTextView.setVisibility(View.INVISIBLE);// 隐藏百分比显示
			}
			if (statusImageView != null) {
				statusImageView.setVisibility(View.VISIBLE);// 图标显示
			}
			if (statusTextView != null) {
				statusTextView.setVisibility(View.VISIBLE);// 文本显示
			}

			switch (action) {
			// Finished downloads hide the whole status area instead of showing an icon.
			case 4:
				if (statusContainer != null) {
					statusContainer.setVisibility(View.GONE);
				}

				break;
			case 2:
				if (statusImageView != null) {
					statusImageView.setImageResource(R.drawable.load_pause);
				}
				if (statusTextView != null) {
					statusTextView.setText("暂停下载");
				}
				break;
			case 3:
				if (statusImageView != null) {
					statusImageView.setImageResource(R.drawable.load_failed);
				}
				if (statusTextView != null) {
					statusTextView.setText("下载失败");
				}
				break;
			case 0:
				if (statusImageView != null) {
					statusImageView.setImageResource(R.drawable.load_wait);
				}
				if (statusTextView != null) {
					statusTextView.setText("等待下载");
				}
				break;
			}
		}
	}

	/**
	 * 根据声音id, 获取在ListView 列表中的位置
	 * 
	 * @param trackId
	 * @return
	 */
	private int getItemViewPostion(long trackId) {
		// Returns the index into downloadTaskList, not a ListView position, or -1 if the track is
		// not found.
		int ret = -1;
		if (downloadTaskList != null && downloadTaskList.size() > 0) {
			// The scan starts at the first visible row: list position minus one for the header.
			// Tracks above the visible area are never found, so no off-screen row is updated.
			for (int i = mListView.getFirstVisiblePosition()-1; i < downloadTaskList
					.size(); i++) {
				if (i>=0 && trackId == downloadTaskList.get(i).trackId) {
					ret = i;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * 根据声音id, 获取当前可见的列表项视图
	 * 
	 * @param trackId
	 * @return
	 */
	private View getItemView(long trackId) {
		View view = null;

		int wantedPosition = getItemViewPostion(trackId);
		if (wantedPosition >= 0) {
			// Converts the visible position to a task index; for example, first visible position 3
			// with one header gives 2, so task index 5 is child 3.
			int firstPosition = mListView.getFirstVisiblePosition()
					- mListView.getHeaderViewsCount();
			int wantedChild = wantedPosition - firstPosition;
			// Only children currently on screen exist, so a task outside the window yields null
			// and callers skip the update.
			if (wantedChild >= 0 && wantedChild < mListView.getChildCount()) {
				view = mListView.getChildAt(wantedChild);
			}
		}

		return view;
	}

	/**
	 * 更新进度条
	 * 
	 * @param percent
	 *            进度百分比
	 * @param trackId
	 */
	private synchronized void updateDownloadingView(long trackId, int percent) {
		// Forces a visible row into downloading mode: the icon, bar and percent text are shown,
		// then the bar and text are set to the same value, for example 42 and "42%".
		View view = getItemView(trackId);
		if (view != null) {
			ProgressBar progress = (ProgressBar) view
					.findViewById(R.id.load_progress);
			TextView statusflagTextView = (TextView) view
					.findViewById(R.id.status_flag);
			ImageView statusImageView = (ImageView) view
					.findViewById(R.id.status_image);
			TextView statusTextView = (TextView) view
					.findViewById(R.id.status_name);

			if (statusImageView != null) {
				statusImageView
						.setImageResource(R.drawable.bg_flag_loadfromnetwork);
			}
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
			if (statusflagTextView != null) {
				statusflagTextView.setVisibility(View.VISIBLE);
			}
			if (statusImageView != null) {
				statusImageView.setVisibility(View.VISIBLE);
			}
			if (statusTextView != null) {
				statusTextView.setVisibility(View.VISIBLE);
				statusTextView
						.setText("正在下载");
			}
			if (progress != null) {
				progress.setProgress(percent);
			}
			if (statusflagTextView != null) {
				statusflagTextView.setText(percent + "%");
			}
		}
	}
	public void delSound(long trackId) {

	}
	@Override
	public void onResume() {
		super.onResume();
		registerListener();
	}

	@Override
	public void onPause() {
		super.onPause();
		unRegisterListener();
	}
	

	/**
	 * Background load of finished tasks from DownloadHandler; onPostExecute fills downloadTaskList
	 * on the UI thread.
	 */
	class DoGetDownloadList extends AsyncTask<Void, Void, List<DownloadTask>> {
		@Override
		protected List<DownloadTask> doInBackground(Void... params) {
			DownloadHandler dh = DownloadHandler.getInstance(getActivity());
			return dh.getFinishedTasks(); 
		}

		@Override
		protected void onPostExecute(List<DownloadTask> result) {
			// The fragment may have been detached while loading; returning early avoids touching
			// its views and getActivity().
			if (!isAdded()) {
				return;
			}
			// On an empty or null result only the action bar is hidden; the list, count and title
			// keep their previous values.
			if (result == null || result.size() == 0) {
				download_action.setVisibility(View.INVISIBLE);
			} else {
				download_action.setVisibility(View.VISIBLE);
				// The list is cleared and refilled in place so the adapter, built over this list,
				// sees the new rows after notifyDataSetChanged.
				downloadTaskList.clear();
				for (DownloadTask downloadTask : result) {
					if ("albumId".equals(flag)) {
						if (downloadTask.albumId == albumId) {
							downloadTaskList.add(downloadTask);
						}
					} else {
						if (downloadTask.uid == albumId) {
							downloadTaskList.add(downloadTask);
						}
					}
				}
				numTextView.setText(downloadTaskList.size() + "条声音");//声音的条数
				if ("albumId".equals(flag)) {
					// In album mode the title falls back to "未命名专辑" when the id is 0 or nothing
					// matched, and otherwise uses the first task's album name. In user mode the
					// title changes only when at least one task matched.
					if (albumId == 0 || downloadTaskList.size() == 0) {
						top_view.setText("未命名专辑");
					}else{
						top_view.setText(downloadTaskList.get(0).albumName);//名称
					}
				} else {
					if (downloadTaskList.size() > 0) {
						top_view.setText(downloadTaskList.get(0).nickname);//名称
					}
				}
				img_batchMake.setVisibility(View.INVISIBLE);
				soundsDownloadAdapter.notifyDataSetChanged();
			}
		}
	}


	@Override
	public void onSoundChanged(int index) {
		// A new current sound only changes how rows are drawn, so a redraw is enough.
		if (soundsDownloadAdapter != null) {
			soundsDownloadAdapter.notifyDataSetChanged();
		}
	}

	

	@Override
	public void onPlayCanceled() {

	}

	@Override
	public void onSoundInfoChanged(int index, SoundInfo soundInfo) {
		if (index >= 0) {
			// The index is checked against the list bounds and the trackId must match, so a stale
			// or foreign index never changes the wrong row's favourite fields.
			if (soundInfo != null && index < downloadTaskList.size()) {
				if (downloadTaskList.get(index).trackId == soundInfo.trackId) {
					if (soundsDownloadAdapter != null) {
						DownloadTask dt = downloadTaskList.get(index);
						dt.is_favorited = soundInfo.is_favorited;
						dt.favorites_counts = soundInfo.favorites_counts;
						soundsDownloadAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
