/*
 * Shows one album as a page: a header with cover, title, play count and subscribe, share and
 * download controls, over a list that switches between a paged track list, a one-row intro and a
 * paged list of related albums. The album comes from the fragment arguments and is then replaced
 * by the server copy that loadSoundListData fetches along with each page of tracks. The list
 * view's tag records which adapter is active, and loadMoreData, the footer logic and item clicks
 * all branch on it, while one LoadingData per paged list keeps its page counters. The header and a
 * floating copy of the sort/tab bar hold twin controls that are kept in step. Album downloads
 * either start at once or go through point dialogs, and play-service listeners are registered when
 * listeners are set up and removed in onDestroyView.
 */
package com.ximalaya.subting.android.fragment.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.MyScoreActivity;
import com.ximalaya.subting.android.activity.share.BaseShareDialog;
import com.ximalaya.subting.android.activity.share.ShareWxTask;
import com.ximalaya.subting.android.adapter.AlbumRelativeAdapter;
import com.ximalaya.subting.android.adapter.album.SoundsAlbumNewAdapter;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.DownloadConstants;
import com.ximalaya.subting.android.fragment.BaseListFragment;
import com.ximalaya.subting.android.fragment.sound.CollectFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.AlbumModelNew;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AlbumCollectManager;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.pm.ScoreManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.OnPlayerStatusUpdateListenerProxy;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.MyAsyncTask;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.SlideView;
import com.ximalaya.subting.android.view.bounceview.BounceHeadListView;
import com.ximalaya.subting.android.view.bounceview.BounceViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 专辑主页
 */
@SuppressLint("InlinedApi")
public class AlbumNewFragment extends BaseListFragment
		implements View.OnClickListener, LocalMediaService.OnPlayServiceUpdateListener {

	/**
	 * Rows of the Sounds tab; created in initData, so it is still null while onCreateView runs.
	 * Each loaded page is appended to it, or replaces it when the page is the first one.
	 */
	private List<AlbumSoundModel> soundDataList;
	private List<AlbumModelNew> otherAlbumdataList;
	/**
	 * Paging state for the track list and for the related-album list. Each is reset when its tab
	 * is chosen again or the sort order changes.
	 */
	private LoadingData soundData, albumData;
	private boolean isLoading = false;
	protected static final String TAG = AlbumNewFragment.class.getSimpleName();
	private TextView playCounts;

	private SoundsAlbumNewAdapter mSoundsAdapter;
	private AlbumRelativeAdapter mOtherAlbumAdapter;
	private TingMediaPlayer.OnPlayerStatusUpdateListener mOnPlayerStatusUpdateListener;
	private AlbumIntroAdapter mIntroAdapter;
	private RelativeLayout headerView;
	private RelativeLayout headerFloatView;
	/**
	 * The same tab group exists twice, once in the scrolling header and once in the floating bar,
	 * and the two listeners in initListener keep their checked button equal.
	 */
	private RadioGroup mRadioGroup, mRadioGroupF;
	/**
	 * Sent as the isAsc request parameter; sortSoundList flips it and reloads from the first page.
	 */
	private boolean isAsc;
	private TextView mCollectBtn;
	private TextView mDownloadBtn, mDownloadBtnF;
	private ImageView mShareBtn;
	private ImageView mCoverImg;
	private TextView mSortBtn, mSortBtnF;
	private TextView mTitleTv;
	private RelativeLayout albumDownloadLayout, albumDownloadLayoutF;
	private ProgressDialog mProgressDialog;
	private ScoreManage mScoreManage;
	private AppDataModelManage mAppDataModelManage;
	private RadioButton mLeftBtn, mMidBtn, mRightBtn, mLeftBtnF, mMidBtnF, mRightBtnF;
	// 当前列表选中的标记
	public enum ListFlag {
		SOUND,
		INTRO,
		RELEVANT
	}

	private AlbumCollectManager mAlbumCollectManager;
	/**
	 * Starts as an empty model so the header can be filled before the arguments are read; replaced
	 * by parsed arguments and later by each server response.
	 */
	private AlbumModel album = new AlbumModel();
	// 专辑id
	public static final String ALBUM_ID = "album_id";
	// 专辑model
	public static final String ALBUM = "album";
	// 专辑更新时间
	public static final String UPDATE_AT = "update_at";
	/**
	 * Sent as the t parameter of the track request only when nonzero; a missing UPDATE_AT argument
	 * reads as 0 and leaves it out.
	 */
	private long mUpdateAt = 0;
	/**
	 * Tab that was last chosen; initRadioButtonChecked uses it to pick the starting radio button.
	 */
	private ListFlag mNowListFlag = ListFlag.SOUND;
	/**
	 * Points shared with both point dialogs: the lack dialog shows it minus the current score, and
	 * the share hint shows half of it.
	 */
	private int downloadNeedScore = 100;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.album_main, null);
		initUi(inflater);
		// Runs with the placeholder album, before onActivityCreated has read the arguments; the
		// download labels are skipped here because soundDataList is still null.
		toFreshAlbumInfoUi();
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		mScoreManage = ScoreManage.getInstance(mActivity.getApplicationContext());
		mAppDataModelManage = AppDataModelManage.getInstance();
		mAlbumCollectManager = AlbumCollectManager.getInstance(mActivity.getApplicationContext());

		if (bundle != null) {
			// 参数中可传AlbumModel的json或album_id
			String albumStr = bundle.getString(ALBUM);
			if (!TextUtils.isEmpty(albumStr)) {
				try {
					album = JSON.parseObject(albumStr, AlbumModel.class);
				} catch (Exception e) {
					// A parse failure, or JSON that yields no object, falls back to an empty model
					// so later field reads do not hit null.
					album = null;
				}
				if (album == null) {
					album = new AlbumModel();
				}
			} else {
				// Only the id is known here, so title and the other fields stay empty until the
				// first track page arrives.
				album.albumId = getArguments().getLong(ALBUM_ID);
				album.id = album.albumId;
			}
			mUpdateAt = bundle.getLong(UPDATE_AT);
		}
		// 把albumId在此赋值为id
		if (album.id != 0)
			album.albumId = album.id;
		// Subscription state is read from the local collection manager, not from the arguments.
		album.isFavorite = mAlbumCollectManager.isCollected(album);
		// initData must run before initListener: it creates the adapters and paging state that the
		// listeners and registerListener read.
		initData();
		initListener();
	}

	private void registerListener() {
		LocalMediaService service = LocalMediaService.getInstance();
		if (null != service) {
			service.setOnPlayServiceUpdateListener(this);
			// When play state changes, the track adapter is redrawn so rows can reflect the
			// current playback.
			mOnPlayerStatusUpdateListener = new OnPlayerStatusUpdateListenerProxy() {

				@Override
				public void onPlayStateChange() {
					mSoundsAdapter.notifyDataSetChanged();
				}
			};
			service.setOnPlayerStatusUpdateListener(mOnPlayerStatusUpdateListener);

		}
	}

	/**
	 * Removes both listeners added in registerListener; called from onDestroyView so the service
	 * no longer calls into a destroyed view.
	 */
	private void unRegisterListener() {
		LocalMediaService service = LocalMediaService.getInstance();
		if (null != service) {
			service.removeOnPlayServiceUpdateListener(this);
			service.removeOnPlayerUpdateListener(mOnPlayerStatusUpdateListener);
		}
	}

	private void initUi(LayoutInflater inflater) {
		SlideView slideView = (SlideView) findViewById(R.id.album_main_layout);
		AppDataModelManage appDataModel = AppDataModelManage.getInstance();
		// When the app data type is 3, sliding on the page's SlideView is turned off.
		if (appDataModel.getType() == 3) {
			slideView.setSlide(false);
		}

		mListView = (BounceHeadListView) findViewById(R.id.listview);
		headerView = (RelativeLayout) inflater.inflate(
				R.layout.album_main_layout_header, mListView, false);

		// The list adds the header and returns a floating copy of the sort/tab layout; the
		// floating copy's views are looked up separately below.
		headerFloatView = (RelativeLayout) ((BounceHeadListView) mListView).addHeaderView(headerView,
				R.layout.album_sort_radio_layout,	 (RelativeLayout) findViewById(R.id.album_main_layout));
		mDownloadBtn = (TextView) headerView.findViewById(R.id.album_download_text);
		playCounts = (TextView) headerView.findViewById(R.id.album_play_count);
		mShareBtn = (ImageView) headerView.findViewById(R.id.album_share);
		mCollectBtn = (TextView) headerView.findViewById(R.id.album_subscribe);
		mSortBtn = (TextView) headerView.findViewById(R.id.album_download_sort_tv);
		mCoverImg = (ImageView) headerView.findViewById(R.id.cover_bg);
		albumDownloadLayout = (RelativeLayout) headerView.findViewById(R.id.album_download_layout);
		mRadioGroup = (RadioGroup) headerView.findViewById(R.id.ablum_radio_include);
		mLeftBtn = (RadioButton) headerView.findViewById(R.id.radio_01);
		mMidBtn = (RadioButton) headerView.findViewById(R.id.radio_02);
		mRightBtn = (RadioButton) headerView.findViewById(R.id.radio_03);

		// Both tab bars get the same labels: sounds, intro, related albums.
		mLeftBtn.setText("声音");
		mMidBtn.setText("简介");
		mRightBtn.setText("相关专辑");

		mDownloadBtnF = (TextView) headerFloatView.findViewById(R.id.album_download_text);
		mSortBtnF = (TextView) headerFloatView.findViewById(R.id.album_download_sort_tv);
		albumDownloadLayoutF = (RelativeLayout) headerFloatView.findViewById(R.id.album_download_layout);
		mRadioGroupF = (RadioGroup) headerFloatView.findViewById(R.id.ablum_radio_include);
		mLeftBtnF = (RadioButton) headerFloatView.findViewById(R.id.radio_01);
		mMidBtnF = (RadioButton) headerFloatView.findViewById(R.id.radio_02);
		mRightBtnF = (RadioButton) headerFloatView.findViewById(R.id.radio_03);

		mLeftBtnF.setText("声音");
		mMidBtnF.setText("简介");
		mRightBtnF.setText("相关专辑");

		mTitleTv = (TextView) headerView.findViewById(R.id.title_tv);

		// Sharing is shown only when IS_KUAI_YA is false and the app type is 7, the same condition
		// under which onClick sends downloads through the point dialogs.
		if (AppConstants.IS_KUAI_YA == true ||appDataModel.getType() != 7){
			mShareBtn.setVisibility(View.GONE);
		}
		// Checked here, before initListener attaches the change listeners, so setting the initial
		// tab does not trigger a load.
		initRadioButtonChecked();
		setNowFlag(mNowListFlag);

	}

	private void initRadioButtonChecked()
	{
		switch(mNowListFlag){
		case SOUND:
			mLeftBtn.setChecked(true);
			break;
		case INTRO:
			mMidBtn.setChecked(true);
			break;
		case RELEVANT:
			mRightBtn.setChecked(true);
			break;
		}
	}

	/**
	 * Sets up the Sounds tab as the starting list, shows the loading footer and requests the first
	 * track page.
	 */
	private void initData() {
		isAsc = true;

		soundData = new LoadingData();

		albumData = new LoadingData();
		mIntroAdapter = new AlbumIntroAdapter();

		soundDataList = new ArrayList<AlbumSoundModel>();
		mSoundsAdapter = new SoundsAlbumNewAdapter(getActivity(), mListView,soundDataList);
		mSoundsAdapter.setAlbumModel(album);
		mListView.setAdapter(mSoundsAdapter);
		// The tag marks which adapter is active; loadMoreData, showSelectFooterView and the item
		// click handler compare against it by reference.
		mListView.setTag(mSoundsAdapter);

		changeCollectState();
		otherAlbumdataList = new ArrayList<AlbumModelNew>();
		// Created now but only attached when the related-albums tab is chosen.
		mOtherAlbumAdapter = new AlbumRelativeAdapter(mListView, otherAlbumdataList);
		mTitleTv.setText(album.title);
		showFooterView(FooterView.LOADING);


		loadSoundListData();
	}

	/**
	 * Syncs the subscribe button's text and icon with album.isFavorite; call it after every change
	 * to that flag.
	 */
	private void changeCollectState() {
		if (album.isFavorite) {
			mCollectBtn.setText("已订阅");
			setDrawLeft(mCollectBtn, R.drawable.collect_album);
		} else {
			mCollectBtn.setText("订阅专辑");
			setDrawLeft(mCollectBtn, R.drawable.collect_album_cancel);
		}
	}

	private void initListener()
	{
		mDownloadBtn.setOnClickListener(this);
		playCounts.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		mCollectBtn.setOnClickListener(this);
		mSortBtn.setOnClickListener(this);
		mDownloadBtnF.setOnClickListener(this);
		mSortBtnF.setOnClickListener(this);
		// Checking the other group fires that group's listener, so each listener sets its own flag
		// first and the other listener skips when that flag is set, keeping handleRadioBtn to one
		// call per user tap.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(false == isFHandle)
				{
					isHandle = true;
					handleRadioBtn(checkedId);
					mRadioGroupF.check(checkedId);
					isHandle = false;
				}
			}
		});
		mRadioGroupF.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(false == isHandle)
				{
					isFHandle = true;
					handleRadioBtn(checkedId);

					mRadioGroup.check(checkedId);
					isFHandle = false;
				}
			}
		});

		// Tapping the loading footer asks for the next page of whichever list is showing.
		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadMoreData();
			}
		});
		
		((BounceHeadListView)mListView).setOnPullFinishListener(new BounceViewHelper.PullFinishListener() {
			
			@Override
			public void pullUp() {
				Logger.log("pullUp");
				// A pull-up only loads more when the footer is visible; a hidden footer means the
				// last page was reached or the intro is showing.
				if (mFooterViewLoading.getVisibility() == View.VISIBLE) {
					loadMoreData();
				}
			}

			@Override
			public void pullDown() {
				Logger.log("pullDown");
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is treated as the header row, so list index is position - 1 and
				// anything outside the list is ignored.
				if (mListView.getTag() == mSoundsAdapter) {
					if (soundDataList == null || position - 1 < 0
							|| position - 1 >= soundDataList.size()) {
						return;
					}
					// The whole loaded track list is converted and handed to the player with the
					// tapped index, so playback can continue through the rest of the album.
					List<SoundInfo> soundlist = ModelHelper.albumSoundlistToSoundInfoList(soundDataList, album);
					PlayTools.gotoPlay(3, soundlist, position-1, mActivity);
				} else if (mListView.getTag() == mOtherAlbumAdapter) {
					if (otherAlbumdataList == null || position - 1 < 0
							|| position - 1 >= otherAlbumdataList.size()) {
						return;
					}
					AlbumModelNew am = otherAlbumdataList.get(position-1);
					Bundle args = new Bundle();
					// A related album opens a new instance of this fragment with the album passed
					// as JSON under ALBUM.
					args.putString(ALBUM, JSON.toJSONString(ModelHelper.toAlbumModel(am)));
					startFragment(AlbumNewFragment.class, args);
				}
			}
		});

		registerListener();
	}
	/**
	 * Re-entry guards for the two tab groups; each is true only while its own listener is
	 * mirroring the check onto the other group.
	 */
	private boolean isHandle = false;
	private boolean isFHandle = false;
	/**
	 * Swaps the list adapter and tag for the chosen tab, shows or hides the download bar, and for
	 * the paged tabs resets paging and loads the first page again.
	 */
	private void  handleRadioBtn(int checkedId){

		if (checkedId == R.id.radio_01) {
			// Resetting sets pageId to 1 so the reload replaces the list instead of appending to
			// the old rows.
			soundData.reSet();
			setNowFlag(ListFlag.SOUND);
			mListView.setAdapter(mSoundsAdapter);
			mListView.setTag(mSoundsAdapter);
			makeDownloadVisible();
			showFooterView(FooterView.MORE);
			loadMoreData();
		}

		// The intro is a single static row, so nothing is loaded and the footer is hidden.
		if (checkedId == R.id.radio_02) {
			setNowFlag(ListFlag.INTRO);
			mListView.setAdapter(mIntroAdapter);
			mListView.setTag(mIntroAdapter);
			showFooterView(FooterView.HIDE_ALL);
			makeDownloadGone();
		}

		if (checkedId == R.id.radio_03) {
			albumData.reSet();
			setNowFlag(ListFlag.RELEVANT);
			mListView.setAdapter(mOtherAlbumAdapter);
			mListView.setTag(mOtherAlbumAdapter);
			makeDownloadGone();
			showFooterView(FooterView.MORE);
			loadMoreData();
			ToolUtil.onEvent(mActivity.getApplicationContext(),"Album_Otheralbum");
		}
	}
	/**
	 * Grows the header's stored height by the download bar's measured height only when the bar was
	 * gone, so repeated calls do not add the height twice; the list is told the new base height.
	 */
	protected void makeDownloadVisible() {
		if(albumDownloadLayout.getVisibility() == View.GONE){
			ViewGroup.LayoutParams lp = headerView.getLayoutParams();
			if(lp != null){
				lp.height += albumDownloadLayout.getMeasuredHeight();
				((BounceHeadListView)mListView).reSetOriginalHeight(lp.height);
			}
		}
		ToolUtil.setVisibility(albumDownloadLayout, View.VISIBLE);
		ToolUtil.setVisibility(albumDownloadLayoutF, View.VISIBLE);
	}
	/**
	 * Mirror of makeDownloadVisible: the header shrinks by the bar's height only on a real
	 * visible-to-gone change.
	 */
	private void makeDownloadGone() {
		if(albumDownloadLayout.getVisibility() == View.VISIBLE){
			ViewGroup.LayoutParams lp = headerView.getLayoutParams();
			if(lp != null){
				lp.height -= albumDownloadLayout.getMeasuredHeight();
				((BounceHeadListView)mListView).reSetOriginalHeight(lp.height);
			}
		}
		ToolUtil.setVisibility(albumDownloadLayout,View.GONE);
		ToolUtil.setVisibility(albumDownloadLayoutF,View.GONE);
	}

	/**
	 * The equality check only skips a redundant assignment; the result is the same either way.
	 */
	protected void setNowFlag(ListFlag flag) {
		if (mNowListFlag != flag) {
			mNowListFlag = flag;
		}
	}

	/**
	 * Shows the loading footer, then dispatches on the list tag; with the intro adapter active
	 * nothing is requested.
	 */
	private void loadMoreData() {
		showFooterView(FooterView.LOADING);
		if (mListView.getTag() == mSoundsAdapter) {
			loadSoundListData();
		} else if (mListView.getTag() == mOtherAlbumAdapter) {
			loadOtherAlbumList();
		} else if (mListView.getTag() == mIntroAdapter) {
		}
	}

	/********************************
	 * 页面点击操作
	 ****************************************/
	public void onClick(View v) {
		// Clicks after the fragment is detached are ignored.
		if (isAdded()) {
			switch (v.getId()) {
			case R.id.album_subscribe:
				// Subscribing needs the id and title from a loaded album, see isAlbumEnough.
				if(!isAlbumEnough(album)){
					showToast("专辑未加载完成");
					break;
				}
				// Sets the static flag on the collection fragment so its list can be refreshed
				// after this change.
				CollectFragment.isNeedRefresh = true;
				onClickCollectBtn();
				break;

			case R.id.album_share:
				if(null != album){
					new BaseShareDialog(mActivity, album).show();
				}else{
					showToast("亲，没有专辑信息哦~");
				}
				break;

			case R.id.album_download_text:
				ToolUtil.onEvent(mActivity.getApplicationContext(),"Album_Down");
				if(!isAlbumEnough(album)){
					showToast("专辑未加载完成");
					break;
				}
				Logger.logToSd("[downlaod]：" + "login");
				// Same condition that shows the share button: point-gated download only for that
				// case, direct download otherwise.
				if(AppConstants.IS_KUAI_YA == false && AppDataModelManage.getInstance().getType() == 7){
					handlerDownload();
				} else {
					goDownload();
				}
				break;
			case R.id.album_download_sort_tv:
				sortSoundList();
				break;
			}
		}
	}

	/**
	 * 排序
	 */
	private void sortSoundList() {
		// Sorting is refused while a page is in flight, since the reset would otherwise clash with
		// that page's result.
		if (soundData.loadingNextPage) {
			showToast("正在加载..");
		} else {
			if (isAsc) {
				isAsc = false;
				setDrawLeft(mSortBtn,R.drawable.sort_to_up);
				setDrawLeft(mSortBtnF,R.drawable.sort_to_up);
				// Both branches reset paging and reload, so the list restarts from page 1 in the
				// new order.
				soundData.reSet();
				showFooterView(FooterView.LOADING);
				loadSoundListData();
			} else {
				isAsc = true;
				setDrawLeft(mSortBtn,R.drawable.sort_to_down);
				setDrawLeft(mSortBtnF,R.drawable.sort_to_down);
				soundData.reSet();
				showFooterView(FooterView.LOADING);
				loadSoundListData();
			}
		}
	}

	private void setDrawLeft(TextView textView,int drawable) {
		Drawable draw = getResources().getDrawable(drawable);
		// setCompoundDrawables draws nothing unless bounds are set, so the drawable is sized to
		// its minimum width and height first.
		draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
		textView.setCompoundDrawables(draw, null, null, null);
	}


	/**
	 * Toggles the local favorite flag, mirrors it into the collection manager, refreshes the
	 * button and logs an event.
	 */
	private void onClickCollectBtn() {
		if (album.isFavorite) {
			album.isFavorite = false;
			mAlbumCollectManager.cancelAlbum(album);
			showToast("取消订阅成功");
			changeCollectState();
			ToolUtil.onEvent(mActivity.getApplicationContext(),"Album_Cancelsubscribe");
		} else {
			album.isFavorite = true;
			mAlbumCollectManager.collectAlbum(album);
			showToast("订阅专辑成功");
			changeCollectState();
			ToolUtil.onEvent(mActivity.getApplicationContext(),"Album_Subscribe");
		}

	}


	//下载逻辑
	private void handlerDownload() {
		// Re-fetches the score manager; if it comes back null the user only gets a toast and no
		// download starts.
		mScoreManage = ScoreManage.getInstance(mActivity.getApplicationContext());
		Logger.logToSd("[downlaod]：" + "mScoreManage1:" + mScoreManage);
		if (mScoreManage == null) {
			Logger.logToSd("[downlaod]：" + "mScoreManage:null2");
			showToast("不能获取积分信息");
		} else {
			Logger.logToSd("[downlaod]：" + "onGetScoreFinish:start");
			int userPoint  = mScoreManage.getScore();
			

			int needPoint = 100;

			// An album already bought is downloaded at once without spending points.
			if (mScoreManage.isHasBuyAlbum(album.albumId)) {
				Logger.logToSd("[downlaod]：" + "need score<0");
				showToast("亲，您已购买该专辑，可免费下载~");
				goDownload();
			} else {
				
				
				downloadNeedScore = needPoint;
				// Example: with 120 points the enough dialog opens; with 30 points the lack dialog
				// opens and shows 70 missing.
				if (userPoint >= needPoint) {
					Logger.logToSd("[downlaod]：" + "score enough");
					new ScoreEnoughDialog(mActivity).show();
				} else {
					Logger.logToSd("[downlaod]：" + "score lack");
					new ScoreLackDialog(mActivity).show();
					showToast("亲，您的积分不够哦~去赚点积分吧");
				}
			}
		}
	}

	/**
	 * Hands the whole album to the download tool, then calls release on it.
	 */
	private void goDownload() {
		DownLoadTools dTools = DownLoadTools.getInstance();
		dTools.goDownloadAlbum(album);
		dTools.release();
	}

	
	/**
	 * Shown when the score is below downloadNeedScore; offers earning points, inviting, or
	 * closing.
	 */
	class ScoreLackDialog extends Dialog implements
	android.view.View.OnClickListener {

		TextView mLackScoreTv, mNeedScoreTv;
		Button mEarnScoreBtn;
		Button mInviteBtn;
		ImageButton mCloseBtn;
		Activity mActivity;

		ScoreLackDialog(Activity activity) {
			super(activity, R.style.shareDialog);
			mActivity = activity;
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.album_dialog_lack_score);
			mLackScoreTv = (TextView) findViewById(R.id.text_lack_score);
			mNeedScoreTv = (TextView) findViewById(R.id.text_need_score);
			// Missing points are computed when the dialog is created, e.g. 100 needed minus 30
			// held shows 70.
			mLackScoreTv.setText("" + (downloadNeedScore - mScoreManage.getScore()));
			mNeedScoreTv.setText("" + downloadNeedScore);
			mEarnScoreBtn = (Button) findViewById(R.id.dialog_mianfei_earn_btn);
			mInviteBtn = (Button) findViewById(R.id.dialog_invite_btn);
			mCloseBtn = (ImageButton) findViewById(R.id.close);
			mEarnScoreBtn.setOnClickListener(this);
			mInviteBtn.setOnClickListener(this);
			mCloseBtn.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_mianfei_earn_btn:
				// If the fragment is gone, the early return skips dismiss, so the dialog stays
				// open.
				if (AlbumNewFragment.this.isAdded() && AlbumNewFragment.this.getActivity() != null) {
					AlbumNewFragment.this.getActivity().startActivity(
							new Intent(AlbumNewFragment.this.getActivity(), MyScoreActivity.class));
				} else {
					return;
				}
				break;

			case R.id.dialog_invite_btn:
				if (AlbumNewFragment.this.isAdded() && AlbumNewFragment.this.getActivity() != null) {
					// The invite share is sent only if it has not been done today; otherwise the
					// user is sent to the score screen.
					if (!mScoreManage.isHasShareToday("invite_wx")) {
						new ShareWxTask(mActivity).sendWXShare(false);
					} else {
						AlbumNewFragment.this.getActivity().startActivity(
								new Intent(AlbumNewFragment.this.getActivity(), MyScoreActivity.class));
					}
				} else {
					return;
				}
				break;
			}
			dismiss();
		}
	}

	/**
	 * Shown when the score covers downloadNeedScore; offers download at full price or sharing.
	 */
	class ScoreEnoughDialog extends Dialog implements
	android.view.View.OnClickListener {

		TextView mNowScoreTv, mNeedScoreTv;
		Button mDownloadBtn;
		Button mShareDownloadBtn;
		ImageButton mCloseBtn;
		Activity mActivity;

		ScoreEnoughDialog(Activity activity) {
			super(activity, R.style.shareDialog);
			mActivity = activity;
		}

		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.album_dialog_enough_score);
			mNowScoreTv = (TextView) findViewById(R.id.text_now_score);
			mNeedScoreTv = (TextView) findViewById(R.id.text_need_score);
			mNowScoreTv.setText("" + getScore());
			mNeedScoreTv.setText("" + downloadNeedScore);
			mDownloadBtn = (Button) findViewById(R.id.dialog_yuanjia_download);
			mShareDownloadBtn = (Button) findViewById(R.id.dialog_share_to_score);
			mCloseBtn = (ImageButton) findViewById(R.id.close);
			mDownloadBtn.setOnClickListener(this);
			mShareDownloadBtn.setOnClickListener(this);
			mCloseBtn.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_yuanjia_download:
				// Starts the download first, then charges points and records the purchase.
				goDownload();
				afterStartDownload();
				break;

			case R.id.dialog_share_to_score:
				new BaseShareDialog(mActivity, album).show();
				break;
			}
			dismiss();
		}

		private void afterStartDownload() {
			// Takes 100 points and marks the album as bought, so handlerDownload later lets it
			// download without charge.
			mScoreManage.addScore(-100);
			mScoreManage.buyAlbum(album.albumId);
			// The hint offers half of downloadNeedScore back, 50 with the default of 100.
			AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity)
			.setTitle("正在为你下载专辑")
			.setMessage(
					"温馨提示：分享到朋友圈能返回" + (downloadNeedScore / 2) + "积分哦")
					.setPositiveButton("分享返积分",
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							((MyApplication)mActivity.getApplicationContext()).flagShareToWX = 3;
							new ShareWxTask(mActivity, album).execute(1);
							dialog.dismiss();
						}
					})
					.setNegativeButton("下次再说",
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			dialog.create().show();
		}
	}

	/**
	 * Current score read from the score manager on each call.
	 */
	private int getScore() {
		int s = mScoreManage.getScore();
		return s;
	}


	/*******************************************************************************************************
	/* 加载网络数据
	 ******************************************************************************************************/


	private void loadSoundListData() {
		// Only one track request runs at a time; loadingNextPage is cleared in onFinish whatever
		// the outcome.
		if(!soundData.loadingNextPage){
			soundData.loadingNextPage = true;
			String url = null;
			// App type 3 uses the index path with the app id; every other type asks for this album
			// under the app id.
			if(AppDataModelManage.getInstance().getType()==3){
				url = ApiUtil.getSubAppHost() + "index/"+AppDataModelManage.getInstance().getId();
			}else{
				url = ApiUtil.getSubAppHost() + mAppDataModelManage.getId()
					+ "/albums/" + album.albumId;
			}
			RequestParams params = new RequestParams();
			// The page number comes from soundData; t is added only when an update time was passed
			// in.
			params.put("page_id", soundData.pageId + "");
			if(mUpdateAt != 0){
				params.put("t", mUpdateAt + "");
			}
			params.put("isAsc",String.valueOf(isAsc));
			HttpUtilNew.getInstance().get(url, params, new HttpCallback() {

				// Stays null unless the response has ret 0 and parses; onFinish treats null as no
				// data.
				List<AlbumSoundModel> tsoundDataList = null;

				@Override
				public void onSuccess(String responseContent) {
					Logger.log("result:" + responseContent);
					try {
						JSONObject json = JSON.parseObject(responseContent);
						// ret must equal 0; a missing ret field throws here and is caught below,
						// leaving the list null.
						String resultCode = json.get("ret").toString();
						if ("0".equals(resultCode)) {
							// The server's album replaces the local one, and its favorite flag is
							// recomputed because the parsed copy does not carry the local state.
							AlbumModel tAlbum = JSON.parseObject(json.getString("album"),AlbumModel.class);
							if (tAlbum != null) {

								if(tAlbum != null){
									album = tAlbum;
									mSoundsAdapter.setAlbumModel(album);
								}

								// A subscribed album also has its stored copy refreshed from the
								// new data.
								album.isFavorite = mAlbumCollectManager.isCollected(album);
								if (album.isFavorite) {
									mAlbumCollectManager.updateAlbum(album,false);
								}

							}

							// The page number is taken from the server, so a server reply for page
							// 1 clears the list in onFinish.
							json = json.getJSONObject("tracks");
							tsoundDataList = JSON.parseArray(json.getString("list"),AlbumSoundModel.class);
							if(tsoundDataList == null) tsoundDataList = new ArrayList<AlbumSoundModel>();
							// The total is copied to the album for the download label and to
							// soundData for the more-pages check.
							album.totalCount = json.getIntValue("totalCount");
							soundData.totalCount = json.getIntValue("totalCount");
							soundData.maxSize = json.getIntValue("maxPageId");
							soundData.pageId = json.getIntValue("pageId");
						}
					} catch (Exception e) {
						Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
					}
				}

				@Override
				public void onNetError(int statusCode, String errorMessage) {
					showToast("亲，网络访问失败,请稍后再试");
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// The callback may arrive after the fragment is detached, so nothing is
					// touched unless it is still added.
					if(isAdded()){
						soundData.loadingNextPage = false;
						toFreshAlbumInfoUi();
						// A failed request or bad response leaves the list as it was and switches
						// the footer to its no-data state.
						if(tsoundDataList == null){
							showToast("无网络数据");
							showFooterView(FooterView.NO_DATA);
						} else {
							// The first page replaces the rows; the swap is delayed by
							// getAnimationLeftTime when that returns a positive value, or runs at
							// once otherwise.
							if(soundData.pageId == 1){
								Runnable runnable = new Runnable() {
									public void run() {
										if (isAdded()) {
											soundDataList.clear();
											soundDataList.addAll(tsoundDataList);
											mSoundsAdapter.notifyDataSetChanged();
											showSelectFooterView();
											soundData.pageId++;
										}
									}
								};
								long leftTime = getAnimationLeftTime();
								if(leftTime > 0){
									mListView.postDelayed(runnable, leftTime);
								}else{
									runnable.run();
								}
							} else {
								// Later pages append, refresh the footer, then move pageId on to
								// the next page to request.
								soundDataList.addAll(tsoundDataList);
								mSoundsAdapter.notifyDataSetChanged();
								showSelectFooterView();
								soundData.pageId++;
							}
							// When the first page is posted with a delay, this check runs before
							// the runnable increments pageId.
							if (soundData.pageId > soundData.maxSize) {
								mSoundsAdapter.notifyDataSetChanged();
								showFooterView(FooterView.HIDE_ALL);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Copies album title, play count, total and cover to the header; it runs again after every
	 * track response.
	 */
	private void toFreshAlbumInfoUi() {
		mTitleTv.setText(album.title+"");
		playCounts.setText(album.playCount+"");
		// soundDataList doubles as a marker that initData has run, so the download labels are only
		// set after that.
		if (soundDataList != null) {
			mDownloadBtn.setText("下载全集("+album.totalCount+")");
			mDownloadBtnF.setText("下载全集("+album.totalCount+")");
		}
		// The cover is loaded only when a large cover URL exists, with a default header image as
		// placeholder.
		if(!TextUtils.isEmpty(album.coverLarge)){
			ImageManager2.from(getActivity().getApplicationContext()).displayImage(mCoverImg, album.coverLarge, R.drawable.album_head_bg);
		}
	}

	/**
	 * Picks the footer for the active list from the paging state; it runs before pageId is
	 * incremented, so it sees the page just loaded.
	 */
	private void showSelectFooterView(){
		if (mListView.getTag() == mSoundsAdapter) {
			// Example: total 40, page size 15: after page 2, 30 is below 40 so More shows; after
			// page 3, 45 is not, so the footer hides.
			if(moreSoundDataAvailable(soundData)){
				showFooterView(FooterView.MORE);
			} else {
				// An album with no tracks shows a zero-tracks text instead of hiding the footer.
				if(soundDataList == null || soundDataList.size() == 0){
					setFooterViewText("该专辑声音数为0");
				} else {
					showFooterView(FooterView.HIDE_ALL);
				}
			}
		} else if (mListView.getTag() == mOtherAlbumAdapter) {
			if(moreSoundDataAvailable(albumData)){
				showFooterView(FooterView.MORE);
			} else {
				showFooterView(FooterView.HIDE_ALL);
			}
		} else {
			 showFooterView(FooterView.HIDE_ALL);
		}
	}

	/**
	 * Loads one page of related albums for the current album, with the same single-request guard
	 * as the track list.
	 */
	private void loadOtherAlbumList() {
		if (!albumData.loadingNextPage) {
			albumData.loadingNextPage = true;
			// Past the last known page only a toast shows, and no request is made.
			if(albumData.pageId > albumData.maxSize){
				showToast("没有更多专辑");
				showFooterView(FooterView.MORE);
				albumData.loadingNextPage = false;
			} else {

				String url = null;
				// App type 7 asks the user_albums path, other types the albums path; the page
				// number goes in the query string.
				if(AppDataModelManage.getInstance().getType()==7)
					url =  ApiUtil.getSubAppHost() + mAppDataModelManage.getId()  + "/user_albums/" +  album.albumId + "/relation?page_id=" + albumData.pageId;
				else
					url =  ApiUtil.getSubAppHost() + mAppDataModelManage.getId()  + "/albums/" +  album.albumId + "/relation?page_id=" + albumData.pageId;
				RequestParams param = new RequestParams();
				HttpUtilNew.getInstance().get(url ,param,new HttpCallback() {
					List<AlbumModelNew> otherAlbums = null;
					@Override
					public void onSuccess(String responseContent) {
						try {
							JSONObject json = JSON.parseObject(responseContent);
							String resultCode = json.get("ret").toString();

							// The total is taken only while it is still 0, i.e. once per reset.
							if (albumData.totalCount == 0) {
								albumData.totalCount = json.getIntValue("totalCount");
							}

							if ("0".equals(resultCode)) {
								albumData.maxSize = json.getIntValue("maxPageId");
								// A missing list is turned into an empty one, so onFinish appends
								// nothing but still moves pageId on.
								otherAlbums = JSON.parseArray(json.getString("list"),AlbumModelNew.class);
								if(otherAlbums == null)
									otherAlbums = new ArrayList<AlbumModelNew>();

								// The current album is dropped from its own related list; the
								// others get their favorite flag from the collection manager.
								for (AlbumModelNew albumModel : otherAlbums) {
									if(albumModel.id == album.albumId){
										// Breaking right after the removal keeps the for-each
										// iterator from being used on the changed list; entries
										// after the removed one keep their parsed isFavorite
										// value.
										otherAlbums.remove(albumModel);
										break;
									}else{
										albumModel.isFavorite = AlbumCollectManager.getInstance(mCon).isCollected(ModelHelper.toAlbumModel(albumModel));
									}
								}
							}
						} catch (Exception e) {
							Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
						}
					}

					@Override
					public void onNetError(int statusCode, String errorMessage) {
					}

					@Override
					public void onFinish() {
						// Same detach check as the track callback before touching views or paging
						// state.
						if(isAdded()){
							albumData.loadingNextPage = false;
							// Both branches show the same no-data footer, whether or not earlier
							// pages are already on screen.
							if(otherAlbums == null){
								showToast("无网络数据");
								if (otherAlbumdataList.size() > 0) {
									showFooterView(FooterView.NO_DATA);
								} else {
									showFooterView(FooterView.NO_DATA);
								}
							} else {

								// The first page replaces the list, later ones append; both
								// increment pageId.
								if(albumData.pageId == 1){
									otherAlbumdataList.clear();
									otherAlbumdataList.addAll(otherAlbums);
									mOtherAlbumAdapter.notifyDataSetChanged();
									showFooterView(FooterView.MORE);
									albumData.pageId++;
								} else {
									otherAlbumdataList.addAll(otherAlbums);
									mOtherAlbumAdapter.notifyDataSetChanged();
									showFooterView(FooterView.MORE);
									albumData.pageId++;
								}
								// After pageId passes maxPageId from the response, the footer
								// hides so no further pages are asked for.
								if(albumData.pageId > albumData.maxSize){
									mOtherAlbumAdapter.notifyDataSetChanged();
									showFooterView(FooterView.HIDE_ALL);
								}
							}
						}

					}

				});
			}
		}
	}

	/**
	 * True while the pages counted by pageId hold fewer items than totalCount, e.g. 2 * 15 = 30 <
	 * 40.
	 */
	private boolean moreSoundDataAvailable(LoadingData loadingData) {
		if (loadingData.pageId * loadingData.pageSize < loadingData.totalCount)
			return true;
		return false;
	}

	/**
	 * 下载全部声音
	 */
	@Deprecated
	private void goDownloadAlbum()
	{
		// Older whole-album download path that checks network, storage and the mobile-data setting
		// before calling downloadAlbum.
		if((null == soundDataList) || (null == album)){
			return;
		}
		
		// A network type of -1 stops with the no-network message.
		int networkType = NetworkUtils.getNetType(mCon);
		if(-1 == networkType)
		{
			showToast(getResources().getString(R.string.download_none_network));
			return ;
		}
		
		if(!StorageUtils.isInternalSDcardAvaliable() && !StorageUtils.isExternalSDcardAvaliable())
		{
			showToast(DownloadConstants.InsertResult.ENUM_NO_SDCARD.getName());
			return;
		}
		
		boolean enableDownloadIn3G = SharedPreferencesUtil.getInstance(mCon).getBoolean("is_download_enabled_in_3g", false);
		// Network type 1 starts the download at once; any other type asks first.
		if(1 == networkType)
		{
			showToast(getResources().getString(R.string.download_successful));
			downloadAlbum(true);
		}
		else
		{
			// With the mobile-download setting on, the user is asked to confirm data use;
			// otherwise they are asked to change that setting.
			if(enableDownloadIn3G)
			{
				new AlertDialog.Builder(MyApplication.getAvaliableActivity())
					.setTitle("温馨提示")
					.setMessage("亲，你将使用3G/2G网络下载任务，如此会消耗流量哦")
					.setNegativeButton("暂时停止", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							if(dialog != null){
								dialog.dismiss();
								dialog.cancel();
								// Declining still adds the tasks, through downloadAlbum(false),
								// which shows no progress dialog and passes false as the start
								// flag to insertAll.
								downloadAlbum(false);
							}
						}
					})
					.setPositiveButton("继续下载",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							downloadAlbum(true);
						}
					})
					.create()
					.show();
			}
			else
			{
				new AlertDialog.Builder(MyApplication.getAvaliableActivity())
					.setTitle("温馨提示")
					.setMessage("亲，你的网络设置是\"仅WIFI下载\"，如要进行相关操作，需要将网络设置改为\"WIFI+3G/2G下载\"")
					.setNegativeButton("暂不切换", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							if(dialog != null){
								dialog.dismiss();
								dialog.cancel();
								downloadAlbum(false);
							}
						}
					})
					.setPositiveButton("立即切换", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							// The setting is saved off the main thread; onPostExecute then starts
							// the download whatever the save returned.
							new MyAsyncTask<Void, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Void... params) {
									if(MyApplication.getMyApplicationContext() != null)
									{
										SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext())
											.saveBoolean("is_download_enabled_in_3g", true);
										return true;
									}
									
									return false;
								}
							
								@Override
								protected void onPostExecute(Boolean result) {
									downloadAlbum(true);
								}
							}.myexec();
						}
					})
					.create().show();
			}
		}
	}
	
	
	/**
	 * 下载整个专辑
	 * @param isDownloadStart 是否立即开始下载
	 */
	private void downloadAlbum(final boolean isDownloadStart){
		// A progress dialog is shown only when the download starts now.
		if(isDownloadStart){
			mProgressDialog = ToolUtil.createProgressDialog(mCon, 0, true, true);
			mProgressDialog.setMessage(getResources().getString(R.string.download_album_soundlist));
			mProgressDialog.show();
		}
		
		// Fetches every track in one request, turns them into numbered download tasks and inserts
		// them; the returned text is shown in the progress dialog.
		mDataLoadTask = new MyAsyncTask<Void, Void, String>() {

			
			@Override
			protected String doInBackground(Void... params) {
				String resultString = "";
				String url = ApiUtil.getApiHost() + "mobile/album/track";
				HashMap<String, String> apiParams = new HashMap<String, String>();
				apiParams.put("albumId", "" + album.albumId);
				apiParams.put("albumUid", "" + album.uid);
				apiParams.put("pageId", "1");
				// Page size is set to album.totalCount so page 1 holds the whole album; that count
				// is only filled once a track page has loaded.
				apiParams.put("pageSize", "" + album.totalCount);
				HttpUtil mFetcher = new HttpUtil(mCon); 
				String resultJson = mFetcher.executeGet(url,apiParams);
				Logger.log("result:" + resultJson);
				if (resultJson != null) {
					try {
						JSONObject json = JSON.parseObject(resultJson);
						String result = json.get("ret").toString();
						if ("0".equals(result)) {
							AlbumModel tAlbum = JSON.parseObject(json.getString("album"),AlbumModel.class);
							if (tAlbum != null) {
								// As in loadSoundListData, the server album replaces the local
								// one, here on the background thread.
								album = tAlbum;
							}
							List<AlbumSoundModel> albumSoundlist = JSON.parseArray(json.getJSONObject("tracks").getString("list"),AlbumSoundModel.class);
							// Dialog text can only be changed on the UI thread, hence the post to
							// it.
							if(isDownloadStart)
							{		
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(null != mProgressDialog 
												&& mProgressDialog.isShowing())
										{
											mProgressDialog.setMessage(getResources().getString(R.string.download_adding));
										}
										
									}
								});
							}
							// Tasks are numbered from 0 in server order before being inserted.
							List<DownloadTask> downloadList = ModelHelper.toDownloadListForAlbum(albumSoundlist);
							setOrderNumber(downloadList);
							DownloadHandler dh = DownloadHandler.getInstance(mCon);
							// The start flag decides whether insertAll begins the downloads now; a
							// null result becomes a failure message.
							DownloadConstants.InsertResult ir = dh.insertAll(downloadList,isDownloadStart);
							if(null != ir)
							{
								resultString = ir.getName();
							}
							else
							{
								resultString = "加入下载列表失败";
							}
						}
					} catch (Exception e) {
						Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
						resultString = "解析json异常";
					}
				}else{
					resultString = "网络请求超时，请重试";
				}
				
				// A ret other than 0 returns the empty string unchanged.
				return resultString;
			}
			@Override
			protected void onPostExecute(String result) {
				// The dialog is updated and dismissed only when still attached and only for
				// downloads started now.
				if(isAdded()){
					if(null != mProgressDialog && mProgressDialog.isShowing() && isDownloadStart) {
						mProgressDialog.setMessage(result);
						mProgressDialog.dismiss();
					}
				}
			}
		}.myexec();
	}
	/**
	 * 设置下载列表的序号从0开始
	 * @param downloadList
	 */
	private void setOrderNumber(List<DownloadTask> downloadList) {
		// Gives each task its position in the list, e.g. three tasks get 0, 1 and 2.
		Iterator<DownloadTask> itr = downloadList.iterator();
		int i = 0;
		while (itr.hasNext()) {
			DownloadTask dt = itr.next();
			dt.orderNum = i;
			i++;
		}
	}

	/**
	 * Closes any open progress dialog and removes the play listeners before the view is torn down.
	 */
	@Override
	public void onDestroyView() {
		// 将正在加载的对话框关掉
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		unRegisterListener();
		super.onDestroyView();
	}

	@Override
	public void onSoundChanged(int index) {
		if (null != mSoundsAdapter) {
			mSoundsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSoundInfoChanged(int index, SoundInfo soundInfo) {
		// Redraws only when the index is in range and the track id at that index matches, so
		// updates for other tracks are ignored.
		if (index >= 0 && soundInfo != null && index < soundDataList.size() &&
				soundDataList.get(index).trackId == soundInfo.trackId) {
			if (null != mSoundsAdapter) {
				AlbumSoundModel model = soundDataList.get(index);
				mSoundsAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Nothing to do here for this page.
	 */
	@Override
	public void onPlayCanceled() {

	}

	// 专辑简介的adapter
	private class AlbumIntroAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The intro is always a single row.
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mActivity)
						.inflate(R.layout.item_album_intro, parent, false);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.nickname = (TextView) convertView
						.findViewById(R.id.nickname);
				viewHolder.tags = (TextView) convertView
						.findViewById(R.id.tags);
				viewHolder.short_intro = (TextView) convertView
						.findViewById(R.id.short_intro);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Reads the current album at bind time, so a later server update shows the next time
			// the row is bound.
			if(album!=null){
				viewHolder.title.setText(album.title);
				viewHolder.nickname.setText(album.nickname);
				viewHolder.tags.setText(album.tags);
				viewHolder.short_intro.setText(album.intro);
			}
			return convertView;
		}
		
		private class ViewHolder {
			TextView title;
			TextView nickname;
			TextView tags;
			TextView short_intro;
		}
	}

	public void showToastTest(String message) {
		showToast(message);
	}
	
	/**
	 * 分页加载状态
	 */
	private class LoadingData {
		/**
		 * pageId is the next page to ask for, and maxSize holds the last page id reported by the
		 * server.
		 */
		public int totalCount = 0;
		public int pageId = 1;
		public int pageSize = 15;
		public boolean loadingNextPage = false;
		public int maxSize = 1;

		/**
		 * Puts every counter back to its starting value and clears the loading flag.
		 */
		public void reSet() {
			totalCount = 0;
			pageId = 1;
			pageSize = 15;
			loadingNextPage = false;
			maxSize = 1;
		}
	}

	/**
	 * Subscribe and download need a nonzero id and a non-empty title, both of which are set once
	 * album data has loaded.
	 */
	public boolean isAlbumEnough(AlbumModel album) {
		return album.albumId != 0 && !TextUtils.isEmpty(album.title);
	}
}
