/*
 * Shows one album's tracks in a bouncing list, with a header (cover, track count, intro, sort
 * toggle, download-all and collect buttons) and a footer that shows the loading state.
 * loadDataListData fetches one page at a time on an AsyncTask: the request is built from the app
 * type, albumId, pageId and isAsc, and the JSON result is parsed in the background. The UI thread
 * then fills or extends dataList, picks a footer state through moreDataAvailable and advances
 * pageId. The scroll, footer, sort and load paths all share pageId, totalCount, pageSize,
 * loadingNextPage, dataList and albumModel. onActivityCreated must run initUi, initListener and
 * initData in that order. onResume and onPause attach and detach the play-service listener, so the
 * list redraws on sound changes only while the fragment is resumed.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.sound.AlbumIntroActivity;
import com.ximalaya.subting.android.adapter.SoundInAlbumAdapter;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.bounceview.BounceHeadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the play-service listener only so the list can redraw when the playing sound changes;
 * the other two callbacks are empty.
 */
public class SoundInAlbumFragment extends BaseActivityLikeFragment implements LocalMediaService.OnPlayServiceUpdateListener {
	/**
	 * Read from the "albumId" argument and stays 0 without it; in type-3 mode the request URL does
	 * not include it.
	 */
	private long albumId;
	/**
	 * Null until the first successful response parses its "album" object, and only set while still
	 * null; several click handlers return early while it is null.
	 */
	private AlbumModel albumModel;

	private RelativeLayout mFooterViewLoading;

	private SoundInAlbumAdapter mAdapter;

	private TextView downloadAll;
	private TextView soundsNum;
	private TextView albumIntro;
	private TextView albumSort;
	private ImageView albumImage;

	private ProgressDialog mProgressDialog;
	private Button reloadButton;

	/**
	 * Handed to the adapter in initData; every change to it is followed by notifyDataSetChanged.
	 */
	private ArrayList<AlbumSoundModel> dataList = new ArrayList<AlbumSoundModel>();

	private ImageView coverLargeImg;
	private ImageView collectAlbum;

	/**
	 * True from a load task's onPreExecute until its onPostExecute; footer taps, sort toggles and
	 * scroll-triggered loads are ignored while it is set, so only one page request runs at a time.
	 */
	private boolean loadingNextPage = false;
	private AsyncTask mDataLoadTask;
	/**
	 * Next page to request, starting at 1; it advances only after a successful response and resets
	 * to 1 on a sort toggle.
	 */
	private int pageId = 1;
	private boolean isAsc = true; //排序顺序

	/**
	 * Taken from the first successful response only while it is still 0, then reused for every
	 * later paging check.
	 */
	private int totalCount = 0;
	/**
	 * Overwritten by the server's tracks.pageSize on each success; if that comes back 0 it falls
	 * back to 30.
	 */
	private int pageSize = 30;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout depends on whether the app type equals 3, the same test that onResume and the
		// URL builder use.
		if(AppDataModelManage.getInstance().getType() == 3){
			fragmentBaseContainerView = inflater.inflate(R.layout.fra_sound_in_album_for_tab, null);
		}else{
			fragmentBaseContainerView = inflater.inflate(R.layout.fra_sound_in_album, null);
		}
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initListener needs the views from initUi, and initData needs the list and footer, so
		// this order must hold.
		initUi();
		initListener();
		initData();

	}

	private void initUi () {
		// Hidden by default; initData shows it again when an albumId argument is passed.
		retButton.setVisibility(View.GONE);
		mListView = (BounceHeadListView) findViewById(R.id.listview);

		// Inflated against the list without attaching it, then added as a header, which shifts
		// every item position by the header count; onItemClick undoes that shift.
		RelativeLayout headerView = (RelativeLayout)LayoutInflater.from(mCon).inflate(R.layout.item_bounce_headview, mListView, false);
		coverLargeImg = (ImageView)headerView.findViewById(R.id.cover_large_img);
		soundsNum = (TextView)headerView.findViewById(R.id.sounds_num);
		downloadAll = (TextView)headerView.findViewById(R.id.download_all);
		albumIntro = (TextView)headerView.findViewById(R.id.album_intro);
		albumSort = (TextView)headerView.findViewById(R.id.album_sort);
		albumImage = (ImageView)headerView.findViewById(R.id.album_image);
		mListView.addHeaderView(headerView);

		mFooterViewLoading = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.view_list_view_loading, null);
		// The footer doubles as the retry / load-more button; showFooterView controls when it can
		// be clicked.
		mListView.addFooterView(mFooterViewLoading);

		collectAlbum = (ImageView) headerView.findViewById(R.id.btn_collectAlbum);
		// Collecting is offered only when the app type is 4 or above.
		if(AppDataModelManage.getInstance().getType() < 4){
			collectAlbum.setVisibility(View.INVISIBLE);
		}

	}

	private void initListener() {

		albumImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//空对象指针
				if(dataList==null||dataList.size()==0)return;

				// Plays the whole loaded list from index 0.
				List<SoundInfo> soundlist = ModelHelper.albumSoundlistToSoundInfoList(dataList,albumModel);
				PlayTools.gotoPlay(3, soundlist, 0,getActivity());
			}
		});

		downloadAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (albumModel != null) {
					MobclickAgent.onEvent(getActivity(), "download_all_sound", AppDataModelManage.getInstance().getEventTag()+"::"+albumModel.title);
				}

				downloadAllAlbum();
			}
		});

		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a page is loading, the footer is not clickable and this guard blocks a
				// second request.
				if (!loadingNextPage) {
					showFooterView(BaseFragment.FooterView.LOADING);
					loadDataListData();
				}
			}
		});

		albumIntro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(albumModel == null)
					return;

				Intent intent = new Intent(getActivity(), AlbumIntroActivity.class);
				intent.putExtra("intro", albumModel.intro);
				intent.putExtra("name", albumModel.title);
				startActivity(intent);
			}
		});

		albumSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips isAsc and restarts paging from page 1 with an empty list. totalCount is
				// kept from the earlier response because it only updates while 0.
				if (!loadingNextPage){
					if(isAsc){
						isAsc = false;
						albumSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.album_sort_up, 0, 0, 0);
						albumSort.setText("倒序");
					}else {
						isAsc = true;
						albumSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.album_sort_down, 0, 0, 0);
						albumSort.setText("顺序");
					}
					dataList.clear();
					mAdapter.notifyDataSetChanged();
					pageId=1;
					showFooterView(BaseFragment.FooterView.LOADING);
					loadDataListData();
				}
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view,
					int firstVisibleItem,
					int visibleItemCount,
					int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == SCROLL_STATE_IDLE){
					// load the next page once the user stops near the end of the list
					int count = view.getCount();
					if (count > 5) {
						count -= 5;
					} else {
						count--;
					}
					// (pageId - 1) * pageSize is the number of rows already requested. For
					// example, after two pages pageId is 3, and 2 * 30 = 60 < 75 lets a third load
					// start. The task-status and loadingNextPage checks stop duplicate requests.
					if (view.getLastVisiblePosition() > count && (pageId - 1) * pageSize < totalCount && (mDataLoadTask == null || mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING) && !loadingNextPage) {
						showFooterView(BaseFragment.FooterView.LOADING);
						loadDataListData();
					}
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Ignores header taps, then converts the list position to a dataList index; the
				// footer row lands at dataList.size() or beyond and is dropped by the bounds
				// check.
				if (position < mListView.getHeaderViewsCount()) {
					return;
				}
				position = position - mListView.getHeaderViewsCount();

				//空对象指针
				if(dataList==null||dataList.size()==0 || position < 0 || position >= dataList.size())
					return;

				// The player gets the whole loaded list as its queue, starting at the tapped
				// index.
				List<SoundInfo> soundlist = ModelHelper.albumSoundlistToSoundInfoList(dataList,albumModel);
				PlayTools.gotoPlay(3, soundlist, position,getActivity());


				if(albumModel != null) {
					MobclickAgent.onEvent(getActivity(),"play_sound_online_click", AppDataModelManage.getInstance().getEventTag()+albumModel.title+"::"+dataList.get(position).title);
				}
			}
		});

		collectAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//空对象指针
				if(albumModel == null)return;
				// Toggles the collection state in the background: it removes the album if it is
				// already collected, otherwise saves it. In both cases it sets the session flag
				// IS_NEED_REFERSH_COLLECT_ALBUM. Any exception returns false and shows a failure
				// toast; on success the icon is set from the state read back afterwards.
				AsyncTask<AlbumModel, Void, Boolean> task = new AsyncTask<AlbumModel, Void, Boolean>() {
					ProgressDialog pd = null;

					@Override
					protected void onPreExecute() {
						pd = new ProgressDialog(getActivity());
						pd.show();
					}

					@Override
					protected Boolean doInBackground(AlbumModel... params) {
						try {
							AlbumModelManage amm = AlbumModelManage.getInstance();
							if(amm.isHadCollected(albumModel)) {				//在专辑收藏中
								amm.deleteAlbumInLocalAlbumList(albumModel);
								Session.getSession().put("IS_NEED_REFERSH_COLLECT_ALBUM", true);
							} else {
								amm.saveAlbumModel(albumModel);		//不在收藏中，则加入收藏
								Session.getSession().put("IS_NEED_REFERSH_COLLECT_ALBUM", true);
							}
							return true;
						} catch (Exception e) {
							e.printStackTrace();
						}
						return false;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if(pd != null) {
							pd.cancel();
							pd = null;
						}
						if(!result) {
							Toast.makeText(mCon,"操作失败",Toast.LENGTH_SHORT).show();
						} else {
							if(AlbumModelManage.getInstance().isHadCollected(albumModel))
								collectAlbum.setImageResource(R.drawable.collection_has_been_selector);
							else
								collectAlbum.setImageResource(R.drawable.collection_no_selector);
						}
					}
				};
				task.execute(albumModel);
			}
		});
	}

	private void initData() {
		// Back and home buttons are shown only when an albumId is supplied.
		if(getArguments()!=null&&getArguments().containsKey("albumId")){
			albumId=getArguments().getLong("albumId");
			retButton.setVisibility(View.VISIBLE);
			homeButton.setVisibility(View.VISIBLE);
		}
		// The adapter must exist before the first load, because the background task calls
		// mAdapter.setAlbumModel.
		mAdapter = new SoundInAlbumAdapter(getActivity(), dataList);
		mListView.setAdapter(mAdapter);
		showFooterView(BaseFragment.FooterView.LOADING);
		loadDataListData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// For types other than 3, the host is cast to MainTabActivity, so it must be that
		// activity.
		if(AppDataModelManage.getInstance().getType() != 3){
			initAds();
			((MainTabActivity) getActivity()).updateButtomLayoutOhter();
		}
		// Registered here and removed in onPause, so sound-change callbacks arrive only while the
		// fragment is resumed.
		if(LocalMediaService.getInstance() != null) {
            LocalMediaService.getInstance().setOnPlayServiceUpdateListener(this);
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(LocalMediaService.getInstance() != null) {
            LocalMediaService.getInstance().removeOnPlayServiceUpdateListener(this);
        }
	}
	
	/**
	 * Only LOADING makes the footer unclickable. MORE, NO_CONNECTION and NO_DATA leave it
	 * clickable, so a tap loads pageId again. HIDE_ALL hides the whole footer.
	 */
	private void showFooterView(BaseFragment.FooterView footerView){
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (footerView == BaseFragment.FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		} else if (footerView == BaseFragment.FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
		} else if (footerView == BaseFragment.FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		} else if(footerView == BaseFragment.FooterView.NO_DATA){ 
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
	        ((TextView)mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
		}else if(footerView == BaseFragment.FooterView.HIDE_ALL){
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing until albumModel has loaded. It queues the album through the DownLoadTools
	 * instance and then calls release on it.
	 */
	private void downloadAllAlbum(){
		if(albumModel != null) {
			if(ToolUtil.isConnectToNetwork(mCon)){
				DownLoadTools dTools = DownLoadTools.getInstance();
				dTools.goDownloadAlbum(albumModel);
				dTools.release();
			}else{
				showToast("网络未连接");
			}
		}
	}

	
	/**
	 * Without a network connection no task starts and loadingNextPage stays unchanged; only the
	 * NO_CONNECTION footer is shown.
	 */
	private void loadDataListData(){
		if(ToolUtil.isConnectToNetwork(getActivity())){
			mDataLoadTask = new AsyncTask<Void, Void, List<AlbumSoundModel>>() {
				@Override
				protected void onPreExecute() {
					loadingNextPage = true;
				}

				@Override
				protected List<AlbumSoundModel> doInBackground(Void... args) {
					String url;
					// Type 3 requests the path built from the app id alone; other types append
					// "/albums/" and albumId.
					if(AppDataModelManage.getInstance().getType()==3){
						url = ApiUtil.getSubAppHost() + AppDataModelManage.getInstance().getId();
					}else{
						url = ApiUtil.getSubAppHost() + AppDataModelManage.getInstance().getId() + "/albums/" + albumId;
					}
					HashMap<String, String> params = new HashMap<String, String>();
					// Sends page_id as a decimal string and isAsc as "true" or "false".
					params.put("page_id", ""+pageId);
					params.put("isAsc", ""+isAsc);
					String result = new HttpUtil(getActivity()).executeGet(url, params);
					Logger.log("result:" + result);
					List<AlbumSoundModel> soundList = null;
					try {
						// Only ret "0" produces a list. Any other code, or a parse exception
						// (logged), leaves soundList null, and onPostExecute treats null as a
						// failure.
						JSONObject jsonObj = JSON.parseObject(result);
						String errorCode = jsonObj.getString("ret");
						// 判断返回码
						if ("0".equals(errorCode)){
							// albumModel and the adapter's album are assigned here on the
							// background thread.
							if(albumModel==null){
								albumModel = JSON.parseObject(jsonObj.getString("album"),AlbumModel.class);
								mAdapter.setAlbumModel(albumModel);
							}
							pageSize = jsonObj.getJSONObject("tracks").getIntValue("pageSize");
							if (pageSize == 0){
								pageSize = 30;
							}
							if(totalCount==0){
								totalCount = jsonObj.getJSONObject("tracks").getIntValue("totalCount");
							}
							
							soundList = JSON.parseArray(jsonObj.getJSONObject("tracks").getString("list"), AlbumSoundModel.class);
							// A missing "list" becomes an empty list, so the success path still
							// runs and advances pageId.
							if (soundList == null) {
								soundList = new ArrayList<AlbumSoundModel>();
							}

						}
					} catch (Exception e) {
						Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
					}
					return soundList;
				}

				@Override
				protected void onPostExecute(List<AlbumSoundModel> result) {

					if(!isAdded())
						return;

					loadingNextPage = false;
					// On failure the footer shows NO_DATA if rows are already on screen, otherwise
					// NO_CONNECTION. pageId is not advanced, so a retry requests the same page.
					if (result == null) {
						if (dataList.size() > 0) {
							showFooterView(BaseFragment.FooterView.NO_DATA);
						} else {
							showFooterView(BaseFragment.FooterView.NO_CONNECTION);
						}
					}else{
						// Page 1 replaces the list and fills the header (covers, track count,
						// title) from albumModel; later pages append.
						if(pageId==1){
							dataList.clear();
							dataList.addAll(result);
							mAdapter.notifyDataSetChanged();
							ImageManager2.from(getActivity()).displayImage(coverLargeImg, albumModel.coverLarge, R.drawable.album_head_bg);
							ImageManager2.from(getActivity()).displayImage(albumImage, albumModel.coverSmall, R.drawable.image_default_album_l);
							soundsNum.setText("节目数:"+albumModel.totalCount);
							setTitleText(""+albumModel.title);
						}else{
							dataList.addAll(result);
							mAdapter.notifyDataSetChanged();
						}
						// Only switches the icon to "collected"; the uncollected icon is set by
						// the collect handler.
						if(AlbumModelManage.getInstance().isHadCollected(albumModel)) {
							collectAlbum.setImageResource(R.drawable.collection_has_been_selector);
						}
						// Runs before pageId++, so the check uses the page just loaded. With
						// pageSize 30 and totalCount 75, page 1 gives 30 < 75 and shows MORE,
						// while page 3 gives 90 < 75, which is false, and hides the footer.
						if (moreDataAvailable()) {
							showFooterView(BaseFragment.FooterView.MORE);
						} else {
							showFooterView(BaseFragment.FooterView.HIDE_ALL);
						}
						pageId++;

					}					
				}
			}.execute();
		}else{
			showFooterView(BaseFragment.FooterView.NO_CONNECTION);
		}
	}


	private boolean moreDataAvailable() {
		// True while the pages loaded through pageId have not reached totalCount; with totalCount
		// 0 it is always false.
		return (pageId * pageSize < totalCount);
	}

	@Override
	public void onSoundChanged(int soundIndex) {
		if(mAdapter!=null){
			// Redraws rows so the adapter can reflect the newly playing sound.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSoundInfoChanged(int soundIndex, SoundInfo soundInfo) {
		
	}

	@Override
	public void onPlayCanceled() {
		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what == 0 is handled: it shows arg1/arg2 as queue progress, and only while
			// mProgressDialog is non-null and showing.
			switch (msg.what) {
			case 0://刷新

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					CharSequence mMessage = "正在加入下载队列:"  +msg.arg1+"/"+ msg.arg2;
					mProgressDialog.setMessage(mMessage);
				}
				break;

			}
		}
	};

}
