/*
 * Shows the now-playing screen for the current track and keeps it in step with LocalMediaService,
 * which it binds to and then receives play, pause, progress, buffering and track-change callbacks
 * from. onActivityCreated finds the views, attaches listeners, starts the bind and fills the
 * screen from PlayListControl's current sound; the controls act only once onServiceConnected has
 * stored mBoundService. Track details are read from the playlist manager's details map or fetched
 * by LoadSoundDetailTask, which then fills that map. Unless IS_KUAI_YA is set, an ad list is
 * loaded per track and rotated in a pager every ADS_SWAP_TIME while the fragment is resumed.
 */
package com.ximalaya.subting.android.fragment.play;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.play.PlayerSoundsDetailAct;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.share.BaseShareDialog;
import com.ximalaya.subting.android.ad.AdsPagerAdapter;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.fragment.sound.HistoryFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.ad.AppAd;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.share.ShareContentModel;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.pm.ImageDefaultManager;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.subting.android.view.seekbar.MySeekBar;
import com.ximalaya.subting.android.view.seekbar.MySeekBar.ProgressNubmerFormat;
import com.ximalaya.subting.android.view.viewpager.ViewPagerInScroll;
import com.ximalaya.subting.android.view.viewpagerindicator.CirclePageIndicator;
import com.ximalaya.ting.android.library.service.DownloadService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as both listener interfaces, so the bound service pushes state straight into this
 * fragment; each callback that touches views first checks isAdded(), because the service can call
 * in after the view is gone.
 */
public class PlayerNewFragment extends BaseFragment implements TingMediaPlayer.OnPlayerStatusUpdateListener,LocalMediaService.OnPlayServiceUpdateListener{
	protected static final String TAG=PlayerNewFragment.class.getSimpleName();
	protected static final long ADS_SWAP_TIME = 8*1000;// 广告轮播间隔时间
	private View mContentView;
	// ui
	private TextView titleTV; 
    private TextView playerTimesTV;
    private TextView alltTimeTV,sizeTV;
    private ImageView mSoundCover;
    private TextView mPlayHistoryBtn;
    private TextView mFromAlbumBtn;
    private ImageView mCloseAds;
    private ImageView mAdImageView;
    private TextView mPlayModelBtn, mDownloadBtn, mShareBtn, mPlanCloseBtn;
    private MySeekBar  playSeekBar;
    private Context mContext;
    private Tencent mTencent;
    private Button preBtn,playBtn,nextBtn;
    private ProgressBar waittingProgressbar;
    private View mRightSpace,mLeftSpace,updataView;
    private Handler mHandler;
    
    // 播放相关
    private PlayListControl playlistManager = PlayListControl.getPlayListManager();
    public LocalMediaService mBoundService = null;
    /**
     * Set only in onServiceConnected, so doUnbindService calls unbindService only after a
     * connection was really made.
     */
    private boolean mIsBound = false;
    private boolean mNeedUpdate = false;
    /**
     * When true, updatePlayProgress drops every incoming progress update.
     */
    private boolean mForbidProgressUpdate = false;
    private Context mAppContext;
    private ViewPagerInScroll mAdsPager;
	private FragmentPagerAdapter mAdsPagerAdapter;
	private CirclePageIndicator mAdsIndicator;
	
    private int countAd=0;
    private List<AppAd> mAds = new ArrayList<AppAd>();
    private int width, height;
    private View mSoundDetail;
    public int mIndex = -1;
    public SoundInfo mSoundInfo = null;
    /**
     * Highest buffer percentage shown for the current track; updateBufferingProgress ignores lower
     * values, and resetCustomData sets it back to 0 on a track change.
     */
    private int bufferPercent = 0;
    /**
     * Starts true, so the swap task does nothing until initPlayerAds or onResume clears it;
     * stopAutoSwapAds sets it back on pause.
     */
    protected boolean IsStopSwapAd = true;
    private View mAdsLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.player_new_layout, null);
        fragmentBaseContainerView = mContentView;
        return mContentView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        mSoundInfo = PlayListControl.getPlayListManager().getCurSound();
        mAppContext = mContext.getApplicationContext();
        WindowManager manage = getActivity().getWindowManager();
        Display display = manage.getDefaultDisplay();
        // Screen width and height are kept for showShareWindow, which sizes its popup to the full
        // width and one third of the height.
        width = display.getWidth();
        height = display.getHeight();
        
        // Order matters: initUI must find the views before initLisnteners attaches handlers.
        // updataUI runs before the asynchronous bind completes, so the play button is synced again
        // in onServiceConnected.
        initUI();
        initLisnteners();
        doBindService();
        updataUI();
        
        // 对正在播放情况的处理 start
        LocalMediaService localMediaService = LocalMediaService.getInstance();
        if(localMediaService !=null && localMediaService.isMediaPlayerPaused()){
        	int currentPosition = localMediaService.getCurPosition();
	        int duration= localMediaService.getDuration();
	        updatePlayProgress(currentPosition, duration);
        }
        if(localMediaService !=null){
        	updateBufferingProgress(localMediaService.getBufferredPercent());
        }
        // 对正在播放情况的处理 end
        if(!AppConstants.IS_KUAI_YA){
        	initAdsData();
        }
    }
    /**
	 * 获取广告列表数据 
	 */
	private void initAdsData() {
		// With no current track there is no trackid to send, so no ad request is made.
		if(mSoundInfo == null){
			return ;
		}
		String adsUrl ;
		// App type 7 selects the lordting/direct endpoint and any other type ting/direct; both
		// send the slot name comm_top and the current trackId.
		if(AppDataModelManage.getInstance().getType() == 7){
			adsUrl = ApiUtil.getAdHost() + "lordting/direct" ;
		}else{
			adsUrl = ApiUtil.getAdHost() + "ting/direct" ;
		}
		RequestParams params = new RequestParams();
		params.put("appid", "1");
		params.put("device", "android"); // 设备标识
		params.put("name", "comm_top"); //  广告位标识
		params.put("trackid",  ""+mSoundInfo.trackId); //唯一声音Id
		HttpUtilNew.getInstance().get(adsUrl,params, new HttpCallback() {
			@Override
			public void onSuccess(String resultJson) {
				if (resultJson != null) {
					try {
						JSONObject jsonObject = JSON.parseObject(resultJson);
						// mAds is replaced only when ret is 0; a parse error is swallowed, and in
						// both cases mAds keeps the list it had before.
						if (jsonObject != null
								&& jsonObject.getInteger("ret") == 0) {
							Logger.d(TAG, "获取ad set :resultJson:" + resultJson);
							mAds = JSON.parseArray(jsonObject
									.getString("data"), AppAd.class);
						}
					} catch (Exception e) {
					}
				}
			}

			@Override
			public void onNetError(int statusCode, String errorMessage) {
				Logger.d(TAG, "获取广告配置网络错误:" + errorMessage);
			}
			
			/**
			 * for test
			 */
			private void initAdsForTest() {
				AppAd ad = new AppAd();
				ad.name = "Android 评论顶部";
				ad.cover = "http://cdn.test.example/group1/M01/15/4F/wKgDplONmRSAQkQqAAITteyBm0U269.jpg";
				ad.link  = "http://ad.test.example/adrecord?ad=1080&jt=http%3A%2F%2Fwww.site.example";
				ad.auto = false;
				ad.description = "Android 评论顶部";
				ad.linkType = 1;
				ad.displayType=1;
				mAds.add(ad);
				
				AppAd ad2 = new AppAd();
				ad2.name = "Android 评论顶部";
				ad2.cover = "http://cdn.test.example/group1/M01/15/4F/wKgDplONmRSAQkQqAAITteyBm0U269.jpg";
				ad2.link  = "http://ad.test.example/adrecord?ad=1080&jt=http%3A%2F%2Fwww.site.example";
				ad2.auto = false;
				ad2.description = "Android 评论顶部";
				ad2.linkType = 1;
				ad2.displayType=1;
				mAds.add(ad2);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after success or error: the pager is rebuilt only if the fragment is still
				// attached and the list is non-empty, so a failed load can redisplay the previous
				// track's ads.
				if (isAdded()) {
					if (mAds == null || mAds.size() == 0) {
					} else {
						initPlayerAds();	
					}
				}
			}
		});
	}
	private void initUI(){
	   		titleTV = (TextView)findViewById(R.id.sound_title);
	       playerTimesTV  =(TextView)findViewById(R.id.play_count);
	        alltTimeTV  = (TextView)findViewById(R.id.alltime_count);
	        sizeTV=(TextView)findViewById(R.id.size_count);
	        mSoundCover = (ImageView) findViewById(R.id.sound_cover);
	        mPlayHistoryBtn = (TextView)findViewById(R.id.play_mode);
	        preBtn  = (Button)findViewById(R.id.preced_btn);
	        playBtn = (Button)findViewById(R.id.player_btn);
	        nextBtn = (Button)findViewById(R.id.pnext_btn);
	        mPlayModelBtn=(TextView) findViewById(R.id.album_tv);
	        mDownloadBtn = (TextView)findViewById(R.id.download_btn);
	        mShareBtn  = (TextView)findViewById(R.id.share_btn);
	        mPlanCloseBtn = (TextView)findViewById(R.id.close_tv);
	        mFromAlbumBtn = (TextView) findViewById(R.id.to_album_tv);
	        playSeekBar  = (MySeekBar) findViewById(R.id.play_progress_bar_new);
	        waittingProgressbar = (ProgressBar) findViewById(R.id.waitting_progressbar);
	        mRightSpace = findViewById(R.id.right_seekbar_space);
	        mLeftSpace =findViewById(R.id.left_seekbar_space);
	        updataView =findViewById(R.id.player_updata);
	        soundsDetailTV = (TextView)findViewById(R.id.soundsdetail);
	        mSoundDetail =findViewById(R.id.sound_detail);
	        updatePlayModel();// 初始化播放模式
	        mHandler = new Handler();
	        // Below API level 11 the spacer views beside the seek bar are removed and the thumb
	        // offset is set to zero.
	        if(Build.VERSION.SDK_INT<11){
	        	mRightSpace.setVisibility(View.GONE);
	        	mLeftSpace.setVisibility(View.GONE);
	        	playSeekBar.setThumbOffset(0);
	        }
	        String packageName = this.getActivity().getPackageName();
			// A back button takes the share button's place in the IS_KUAI_YA build or when the app
			// type is not 7; its cast means the host activity must be MainTabActivity.
			if(AppConstants.IS_KUAI_YA || AppDataModelManage.getInstance().getType() != 7 ){
				TextView retBtn = (TextView)findViewById(R.id.ret_btn);
				retBtn.setVisibility(View.VISIBLE);
				mShareBtn.setVisibility(View.GONE);
				retBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((MainTabActivity) getActivity()).onBack();
					}
				});
			}
			// The IS_KUAI_YA build hides the sound detail row and shows a default ad image that
			// runs upgradeToMainApp when tapped.
			if(AppConstants.IS_KUAI_YA ){
				mSoundDetail.setVisibility(View.GONE);
				RelativeLayout mUpdateLayout = (RelativeLayout)findViewById(R.id.player_update_ad_layout);
				mUpdateLayout.setVisibility(View.VISIBLE);
				ImageView adImg = (ImageView) findViewById(R.id.player_updata_image);
				adImg.setImageResource(ImageDefaultManager.getInstance().getPlayerAdDefaultImg());
				adImg.setOnClickListener(new OnClickListener() {
					 
					@Override
					public void onClick(View v) {
						upgradeToMainApp();
					}
				});
			}
		}
	/**
	 * handlerCount keeps at most one swap task queued: the first call posts it and raises the
	 * count, and later calls do nothing until stopAutoSwapAds resets it. Calls made before
	 * initPlayerAds created the pager and adapter are ignored.
	 */
	private void startAutoSwapAds() {
		if (mAdsPager != null && mAdsPagerAdapter != null && handlerCount <= 0) {
			handlerCount++;
			mHandler.postDelayed(mAutoSwapAdsTask, ADS_SWAP_TIME);
		}
	}
	/**
	 * The flag, the counter and the queued runnable are cleared together, so the next
	 * startAutoSwapAds can post one fresh task.
	 */
	private void stopAutoSwapAds() {
		IsStopSwapAd = true;
		handlerCount = 0;
		mHandler.removeCallbacks(mAutoSwapAdsTask);
	} 
	/**
	 * 设置播放模式
	 */
	private void updatePlayModel(){
		// Stored play_mode values are 0 for list and 1 for single, and any other value falls to
		// random; the click handler in initLisnteners cycles the same key.
		int mplayMode=SharedPreferencesUtil.getInstance(mAppContext).getInt("play_mode", 0);
		int drawable=0;
		int text=0;
		switch (mplayMode) {
			case 0:
				drawable=R.drawable.play_model_list_selector;
				text = R.string.label_play_mode_list;
				break;
			case 1:
				drawable=R.drawable.play_model_single_selector;
				text = R.string.label_play_mode_single;
				break;
			default:
				drawable=R.drawable.play_model_random_selector;
				text = R.string.label_play_mode_random;
				break;
		}
		mPlayModelBtn.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0); // 左上右下
		mPlayModelBtn.setText(text);
	}
	
	/**
	 * Called on each track change so the new track's buffer bar can start from zero instead of
	 * being held at the old track's percentage.
	 */
	private void resetCustomData(){
		bufferPercent=0;
	}
	
	/**
     * 初始化广告
     */
	private void initPlayerAds() {
		// Calling this again on a later track makes a hidden ad layout visible once more and
		// builds a new adapter around the current mAds.
		mAdsLayout=findViewById(R.id.player_ad);
		ToolUtil.setVisibility(mAdsLayout, View.VISIBLE);
		int screenWidth = ToolUtil.getScreenWidth(getActivity());
        // Height keeps a 180:590 ratio to the screen width; a 1080 px wide screen gives
        // 1080*180/590.0 = 329.49, cast to 329 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(screenWidth*180/590.0f));
		mAdsLayout.setLayoutParams(lp);
		mAdsPager = (ViewPagerInScroll) mAdsLayout.findViewById(R.id.pager_ad);
		mAdsPager.setDisallowInterceptTouchEventView((ViewGroup)mAdsPager.getParent()); 
		mAdsIndicator = (CirclePageIndicator) mAdsLayout.findViewById(R.id.indicator_dot);
		mCloseAds = (ImageView)mAdsLayout.findViewById(R.id.close_ads);
		// The adapter receives the mAds list itself. A later load assigns a new list to mAds, and
		// onFinish then calls this method again to wrap it in a new adapter.
		mAdsPagerAdapter = new AdsPagerAdapter(getFragmentManager(), mAds);
		mAdsPager.setAdapter(mAdsPagerAdapter);
		mAdsIndicator.setViewPager(mAdsPager);
		mCloseAds.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing only hides the layout; the next ad load for another track shows it
				// again.
				ToolUtil.setVisibility(mAdsLayout, View.GONE);
			}
		});	
		// The flag must be cleared before startAutoSwapAds, since the swap task stops rescheduling
		// itself while it is true.
		IsStopSwapAd = false;
		startAutoSwapAds();
		
		
	}
	private void initLisnteners(){
		
		mPlayHistoryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolUtil.onEvent(mCon, "Nowplaying_History");
				Bundle bundle = new Bundle();
				bundle.putBoolean(HistoryFragment.IS_SHOW_TOP, true);
				((MainTabActivity) getActivity()).startFragment(HistoryFragment.class, bundle);
			}
		});
		preBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before onServiceConnected sets mBoundService the previous, play and next buttons
				// do nothing.
				if(mBoundService != null){
         			ToolUtil.onEvent(mCon, "Nowplaying_Backone");
         			mBoundService.playPrev(true);
         		}
			}
		});
		playBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mBoundService != null){
					ToolUtil.onEvent(mCon, "Nowplaying_Play_Pause");
        		// The player state picks the action: 3 and 5 resume with start, 4 pauses, 0 and 6
        		// call doPlay, 8 calls restart, and any other state is ignored.
        		int playerState = mBoundService.getMediaPlayerState();
        		switch (playerState) {
        		    case 5:
        		    	mBoundService.start(); 
        		    	break;
        		case 3:
        			mBoundService.start();
        			break;
        		case 4:
        			mBoundService.pause();
        		    break;
        		case 0:
        		case 6:
        			mBoundService.doPlay();
        			break; 
        		case 8:
        			mBoundService.restart();
        		default:
        			break;
        		}
				}
			}
		});
		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mBoundService != null){
        			ToolUtil.onEvent(mCon, "Nowplaying_Nextone");
        			mBoundService.playNext(true);
				}
			}
		});
		// 到专辑
		mFromAlbumBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSoundInfo != null){
					// An albumId of 0 leads to a toast that the sound has no album instead of
					// opening AlbumNewFragment.
					if(mSoundInfo.albumId==0){
						showToast("该声音没有所在专辑");
					}else{
						ToolUtil.onEvent(mCon, "Nowplaying_Zhuanji");
						Bundle bundle = new Bundle();
			            bundle.putLong("album_id", mSoundInfo.albumId);
						startFragment( AlbumNewFragment.class, bundle);
					}
				}
			}
		});
		mPlayModelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolUtil.onEvent(mCon, "Nowplaying_Playmode");
				// Cycles 0 to 1 to 2 and back to 0, updating icon and label before saving; an
				// unexpected stored value starts over at 0. The saved key is the one
				// updatePlayModel reads on the next start.
				int mplayMode=SharedPreferencesUtil.getInstance(mAppContext).getInt("play_mode", 0);
				switch (mplayMode) {
					case 0:
						mplayMode=1;
						mPlayModelBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_model_single_selector, 0, 0); // 左上右下	
						mPlayModelBtn.setText(R.string.label_play_mode_single);
						break;
					case 1:
						mplayMode=2;
						mPlayModelBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_model_random_selector, 0, 0);
						mPlayModelBtn.setText(R.string.label_play_mode_random);
						break;
					default:
						mplayMode=0;
						mPlayModelBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_model_list_selector, 0, 0);
						mPlayModelBtn.setText(R.string.label_play_mode_list);
						break;
				}
				SharedPreferencesUtil.getInstance(null).saveInt("play_mode", mplayMode);
			}
		});
		mShareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareDialog();
			}
		});
		mPlanCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolUtil.onEvent(mCon, "Nowplaying_Dingshi");
				Intent intent= new Intent(mContext, PlanTerminateActivity.class);
				startActivity(intent);
			}
		});		
		playSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The waiting spinner is shown and the bar locked before seeking by progress over
				// max; it stays locked until onPlayStarted or onPlayerBuffering(false) calls
				// unForbidSeek.
				forbidSeek();
	        	LocalMediaService localMediaService = LocalMediaService.getInstance();
				if(localMediaService != null){
					localMediaService.seekToProgress(seekBar.getProgress(), seekBar.getMax());
				}
				((MySeekBar)seekBar).setCanSeek(false);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					LocalMediaService localMediaService = LocalMediaService.getInstance();
					if(localMediaService != null){
						int duration = localMediaService.getDuration();
						long curPosition = ((long)progress * duration) / 1000L;
					}
				
				}
			}	
		});
		// 进度条上面的时间
		playSeekBar.setProgressNumberFormat(new ProgressNubmerFormat() {
			@Override
			public String getFormatString(int progress, int max) {
				return "00:00";
			}
			@Override
			public String format(int progress, int max) {
				// Progress is divided by 1000 before ToolUtil.toTime, on the same scale as the max
				// taken from the service duration; progress 90500 is passed as 90.5.
				return ToolUtil.toTime(progress / 1000.0f);
			}
		});
		mDownloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolUtil.onEvent(mCon, "Nowplaying_Download");
				// Reads the current sound from the play list at click time rather than using
				// mSoundInfo; with no current sound nothing is downloaded.
				SoundInfo curSoundInfo = PlayListControl.getPlayListManager().getCurSound();
				if(curSoundInfo==null){
					return;
				}
				DownloadTask dt = new DownloadTask(curSoundInfo);
				DownLoadTools dTools = DownLoadTools.getInstance();
				dTools.goDownload(dt, mAppContext);
				dTools.release();		
			}
		});
		
		updataView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MainTabActivity)getActivity()).upgradeToMainApp();
			}
		});
		
		mSoundDetail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSoundInfo != null){
					// Opens the detail screen only when details for the track are already cached
					// in playlistManager.details; until LoadSoundDetailTask fills that map, a tap
					// does nothing.
					SoundDetails soundDetails = playlistManager.details.get(mSoundInfo.trackId);
					if (soundDetails != null) {
                        Intent intent = new Intent(mContext,PlayerSoundsDetailAct.class);
                        intent.putExtra("intro", soundDetails.intro);
                        intent.putExtra("lyric", soundDetails.lyric);
                        intent.putExtra("rich_intro", soundDetails.rich_intro);
                        startActivity(intent);
					}
				}
			}
		});
	}
	/**
	 * 显示分享对话框
	 */
	protected void showShareDialog() {
		// The dialog receives mSoundInfo as it stands when the share button is pressed.
		BaseShareDialog mSBDialog = new BaseShareDialog(mActivity, mSoundInfo);
		mSBDialog.show();
	}
	/********************************** 后台播放相关  **********************************************/
	@Override
	public void onSoundChanged(int index) {
		// Negative indexes are ignored. With no network and an http source only a toast is shown,
		// and the UI, seek lock and ads are left as they were.
		if(this == null || !isAdded()){
			return ;
		}
		if(index >= 0){
			mSoundInfo = PlayListControl.getPlayListManager().getCurSound();
			resetCustomData();
			mNeedUpdate = true;
			if(mAppContext != null 
					&& NetworkUtils.getNetType(mAppContext) == -1
					&& PlayListControl.getPlayListManager().curPlaySrc.contains("http")){
				CustomToast.showToast(mAppContext, "网络不给力",  1000);
			}else{
				updataUI();
				// Seeking stays locked for the new track until playback starts or buffering ends.
				forbidSeek();
				if(!AppConstants.IS_KUAI_YA){
					initAdsData();
				}
			}
		}
	}

	@Override
	public void onSoundInfoChanged(int oldSoundId, SoundInfo currentSoundInfo) {
		
	}

	@Override
	public void onPlayCanceled() {
	}
	
	@Override
	public void onSoundPrepared(int duration) {
		if(!isAdded()){
			return ;
		}
	}

	@Override
	public void onPlayStarted() {
		if (!isAdded()) {
			return ;
		}
		// Playback has started, so the button shows the pause icon and seeking is unlocked.
		playBtn.setBackgroundResource(R.drawable.pause_selector_transparent);
		unForbidSeek();
	}
	
	@Override
	public void onPlayPaused() {
		if(isAdded()){
			playBtn.setBackgroundResource(R.drawable.play_selector_transparent);
		}
	}
	
	@Override
	public void onBufferUpdated(int position) {
		if(isAdded()){
			updateBufferingProgress(position);
		}
	}
	@Override
	public void onPlayProgressUpdate(int curPosition, int duration) {
		if(this != null && isAdded()){
			updatePlayProgress(curPosition, duration);
		}
	}
	@Override
	public void onPlayerBuffering(boolean isBuffering) {
		if(isAdded()){
			if(isBuffering){
				// Seeking is locked and the spinner shown while buffering, then both are undone
				// when buffering ends.
				forbidSeek();
			}else{
				unForbidSeek();
			}
		}
	}
	
	/**
	 * 更新播放进度
	 * @param curPosition
	 * @param duration
	 */
	public void updatePlayProgress(int curPosition, int duration){
		// A position past the duration is dropped. The buffer bar is refreshed from the service on
		// each progress tick before the play position is set.
		if(curPosition > duration || mForbidProgressUpdate){
			return ;
		}
		initBufferingProgress();
		updateProgress(curPosition, duration);
	}
	
	private void updateProgress(int curPosition,
			int duration) {
		if(mSoundInfo == null || playSeekBar == null){
			return ;
		}
		// A duration of 0 or less leaves the bar unchanged. The max follows LocalMediaService's
		// duration, not the argument, so play and buffer progress share one scale.
		if(duration > 0){
			if(playSeekBar.getMax() != LocalMediaService.getInstance().getDuration()){
				playSeekBar.setMax(LocalMediaService.getInstance().getDuration());
			}
			playSeekBar.setProgress(curPosition);
		}else{
		}
	}
	
	/**
	 * Synchronized on the fragment, like updateBufferingProgress, so the two do not interleave
	 * their updates of bufferPercent and the bar.
	 */
	public synchronized void initBufferingProgress(){
			LocalMediaService localMediaService = LocalMediaService.getInstance();
			if(localMediaService!=null){
				updateBufferingProgress(localMediaService.getBufferredPercent());
			}
	}
	private void forbidSeek() {
		if (waittingProgressbar != null) {
			waittingProgressbar.setVisibility(View.VISIBLE);
		}
		if (playSeekBar != null) {
			playSeekBar.setCanSeek(false);
		}
	}
	
	private void unForbidSeek() {
		if (waittingProgressbar != null) {
			waittingProgressbar.setVisibility(View.INVISIBLE);
		}
		if (playSeekBar != null) {
			playSeekBar.setCanSeek(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//横向滚动
		if(titleTV != null){
			// Selecting the title after a 1 s delay starts its horizontal scroll.
			titleTV.postDelayed(new Runnable() {
				/**
				 * 不在当前界面时不滚动
				 */
				@Override
				public void run() {
					if (isVisible()) {
						titleTV.setSelected(true); 
					}
				}
			}, 1000);
		}
		// Resumes ad rotation; this does nothing while no ad pager exists yet.
		IsStopSwapAd = false;
		startAutoSwapAds();
	}

	@Override
	public void onPause() {
		// Stops rotation before the fragment pauses, so no swap task stays queued while it is off
		// screen.
		stopAutoSwapAds();
		super.onPause();
	}
	/**
	 * 更新界面
	 */
	private void updataUI() {
		// Track text first, then the control bar and play button, then details from the cache or a
		// background load, then ads.
		updateSoundInfoUI();
		updatePlayControlBar();
		goLoadSoundDetails();
		initAds();
	}
	/**
	 * 更新缓冲进度
	 */
	private synchronized void updateBufferingProgress(int percent){
		// Without a play source there is nothing to show.
		if(PlayListControl.getPlayListManager().curPlaySrc == null){
			return ;
		}
		//本地资源视为已全部缓冲
		if(!PlayListControl.getPlayListManager().curPlaySrc.contains("http")){
			percent = 100;
		}
		// Within one track the buffer only grows: a percentage below bufferPercent is dropped.
		if(percent < bufferPercent){
			return ;
		}
		if(playSeekBar != null && mSoundInfo!=null){
			if(playSeekBar.getMax() != LocalMediaService.getInstance().getDuration()){
				playSeekBar.setMax(LocalMediaService.getInstance().getDuration());
			}
			// Example: max 200000 and 45 percent give secondary progress 200000*45/100 = 90000.
			int secondProgress = playSeekBar.getMax()*percent/100;
			playSeekBar.setSecondaryProgress(secondProgress);
			bufferPercent = percent;
			// At 100 percent the right spacer takes the playerprogress_2 color, and below that
			// playerprogress_3.
			if(percent == 100){
				mRightSpace.setBackgroundColor(getResources().getColor(R.color.playerprogress_2));
			}else{
				mRightSpace.setBackgroundColor(getResources().getColor(R.color.playerprogress_3));
			}
		}
	}
	private void goLoadSoundDetails() {
		if(mSoundInfo != null && playlistManager != null && playlistManager.details != null){
			// Cached details are shown at once; otherwise LoadSoundDetailTask fetches them and
			// adds them to the cache.
			if(playlistManager.details.containsKey(mSoundInfo.trackId)){
	   			SoundDetails soundDetails = playlistManager.details.get(mSoundInfo.trackId);
	   			updateSoundDetailUI(soundDetails);
			}else{
				new LoadSoundDetailTask().execute(mSoundInfo.trackId);
			}
		}
	}
    private void updateSoundInfoUI(){
        if(mSoundInfo != null && mSoundInfo!= null){
        	if(mSoundInfo.plays_counts > 0){
        	}
        	updateSoundTitle();
        	// Play count and duration are written only when positive, so otherwise the labels keep
        	// their previous text.
        	if(mSoundInfo.plays_counts >0){
        		playerTimesTV.setText(""+mSoundInfo.plays_counts);
        	}
        	if(mSoundInfo.duration > 0.0d){
        		alltTimeTV.setText(""+ToolUtil.toTime(mSoundInfo.duration));
        	}
        }
    }
	@Override
	public void onDestroyView() {
		// Unbinding here pairs with the bind in onActivityCreated, which runs again for each new
		// view.
		doUnbindService();
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
    
    // 绑定服务
   	private void doBindService() {
   		// 绑定服务
   		mContext.bindService(new Intent(mContext,LocalMediaService.class), mConnection,Context.BIND_AUTO_CREATE);
   	}

   	// 解绑服务
   	private void doUnbindService() {
   		// Guarded, because the service may never have connected; mIsBound is set only in
   		// onServiceConnected.
   		if (mIsBound) {
   			mContext.unbindService(mConnection);
   			mIsBound = false;
   		}
   	}
   	
   	//相应连接和断开连接事件
   	private ServiceConnection mConnection = new ServiceConnection() {
   		public void onServiceConnected(ComponentName className, IBinder service) {
   			// The fragment registers for both callback types, then syncs the play button, which
   			// updataUI could not do before mBoundService existed.
   			mBoundService = ((LocalMediaService.LocalBinder) service).getService();
   			mBoundService.setOnPlayerStatusUpdateListener(PlayerNewFragment.this);
   			mBoundService.setOnPlayServiceUpdateListener(PlayerNewFragment.this);
   			mIsBound = true;
   			//根据状态控制播放/暂停按钮切换
   			updatePlayPauseSwitchButton();
   		}
   		public void onServiceDisconnected(ComponentName className) {
   			// Only the reference is cleared; mIsBound stays true, so doUnbindService still calls
   			// unbindService.
   			mBoundService = null;
   		}
   	};
   	private void updatePlayPauseSwitchButton(){
   		if(this == null || !isAdded() || mBoundService == null ){
   			return ;
   		}
		int state = mBoundService.getMediaPlayerState();
		// Only state 4 switches to the pause icon; other states leave the button's background
		// unchanged.
		if(state == 4){
			playBtn.setBackgroundResource(R.drawable.pause_selector_transparent);
		}
   	}
   	
    GridView shareGridView ;
    PopupWindow wxShareWindow;
    String[] shareItems = null;
    private void showShareWindow() {
    	// The popup is built once and reused; later calls only show it again at the bottom of
    	// player_container_layout.
    	if(wxShareWindow==null){
		    LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		    View wxShareView = mLayoutInflater.inflate(R.layout.sharewindow_layout, null);
            wxShareWindow = new PopupWindow(wxShareView,width,height/3);  
            wxShareWindow.setFocusable(true);
            wxShareWindow.setOutsideTouchable(false);
            wxShareWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent)); 
            shareGridView = (GridView) wxShareView.findViewById(R.id.playshare_gridview);
            if(shareItems ==null){
            	shareItems = getResources().getStringArray(R.array.playshare_items);
            }
            ShareAdapter adapter = new ShareAdapter(mContext, shareItems);
            shareGridView.setAdapter(adapter);
            shareGridView.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
						// Positions 0, 1 and 2 start ShareWXToFriends with the same index and
						// close the popup; other positions do nothing.
						switch (position) {
						case 0:
							//分享给微信好友
							new ShareWXToFriends().execute(0);
							wxShareWindow.dismiss();
							break;
						case 1:
							//分享到微信朋友圈
							new ShareWXToFriends().execute(1);
							wxShareWindow.dismiss();
							break;
						case 2:
							//分享到QQ
							new ShareWXToFriends().execute(2);
							wxShareWindow.dismiss();
							break;
						default:
							break;
						}
				}
            });
            Button calButton = (Button) wxShareView.findViewById(R.id.share_action_04);
            calButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					wxShareWindow.dismiss();
				}
			});
    	}
        wxShareWindow.showAtLocation(findViewById(R.id.player_container_layout), Gravity.BOTTOM, 0, 0);  //在底部显示分享窗口
	}
    /**
     * Decodes the three icon bitmaps once per adapter; positions 0 to 2 get those icons, and any
     * further items show text only.
     */
    private class ShareAdapter extends BaseAdapter {
    	private String[] items;
		private LayoutInflater layoutInflater;
		private Bitmap image01,image02,image03;
		public ShareAdapter(Context context, String[] items) {
			layoutInflater = LayoutInflater.from(context);
			this.items = items;
			image01 = BitmapFactory.decodeResource(getResources(), R.drawable.playshare_weixin);
			image02 = BitmapFactory.decodeResource(getResources(), R.drawable.playshare_weixingroup);
			image03 = BitmapFactory.decodeResource(getResources(), R.drawable.playshare_qq);
		}
		@Override
		public int getCount() {
			return items.length;
		}
		@Override
		public Object getItem(int position) {
			return items[position];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder = null;
			// Reuses the recycled row and its holder when one is given, so views are looked up
			// only when a row is first inflated.
			if (convertView ==null) {
				mViewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.playshare_gridview_item, null);
				mViewHolder.meImageItem=(ImageView) convertView.findViewById(R.id.meimage_item);
				mViewHolder.tileItem =(TextView) convertView.findViewById(R.id.tile_item);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			mViewHolder.tileItem.setText(items[position]);
			switch (position) {
				case 0:
					mViewHolder.meImageItem.setImageBitmap(image01);
					break;
				case 1:
					mViewHolder.meImageItem.setImageBitmap(image02);
					break;
				case 2:
					mViewHolder.meImageItem.setImageBitmap(image03);
					break;
				default:
					break;
			}
			return convertView;
		}
		class ViewHolder{
			ImageView meImageItem;
			TextView tileItem;
		}
	}
    /**
     * Fetches share content for the current track off the UI thread, with tpName picked by the
     * index: 0 weixin, 1 weixinGroup, 2 qq. Indexes 0 and 1 send to WeChat inside doInBackground;
     * index 2 opens QQ sharing in onPostExecute, on the UI thread.
     */
    class ShareWXToFriends extends AsyncTask<Object,Void,ShareContentModel>{
    	SoundInfo info;
    	String thirdpartyNames;
    	int buttonIndex = 0; // 0: friends 1:circle
		@Override
		protected ShareContentModel doInBackground(Object... params) {
			info = PlayListControl.getPlayListManager().getCurSound();
			buttonIndex = (Integer)params[0];
			ShareContentModel contetModel = new ShareContentModel();
			// With no current track no request is made; ret -1 and a message make onPostExecute
			// show a toast.
			if (info==null) {
				contetModel.ret=-1;
				contetModel.msg=new StringBuffer("找不到声音信息,请返回列表,进入播放再重试").toString();
			}else{
				String url = ApiUtil.getApiHost()+"mobile/track/share/content";
				HashMap<String, String> apiParams = new HashMap<String, String>();
				apiParams.put("trackId", ""+info.trackId);
				apiParams.put("appid", ""+AppDataModelManage.getInstance().getId());
				if(buttonIndex == 0){
					apiParams.put("tpName", "weixin");
				}else if(buttonIndex == 1){
					apiParams.put("tpName", "weixinGroup");
				}else if(buttonIndex == 2){
					apiParams.put("tpName", "qq");
				}
				String resultJson = new HttpUtil(mAppContext).executeGet(url, apiParams);
				if(resultJson != null){
					try {
						JSONObject json = JSON.parseObject(resultJson);
						// When ret is 0 the whole response becomes the model; otherwise only its
						// ret and msg are copied.
						int resultCode = json.getIntValue("ret");
						if(resultCode == 0){
							contetModel = JSON.parseObject(resultJson, ShareContentModel.class);
						}else{
							contetModel.ret = resultCode;
							contetModel.msg = json.getString("msg");
						}
					} catch (Exception e) {
						contetModel.ret =  -1;
						contetModel.msg = "解析数据异常";
					}
				}else{
					contetModel.ret =  -1;
					contetModel.msg = "网络连接异常，请检查网络是否连接";
				}
				// For indexes 0 and 1 any earlier ret and msg are replaced by the outcome of
				// shareToWeiXin, which returns false when ret was not 0.
				if(buttonIndex != 2){
					boolean resShare = shareToWeiXin(contetModel, buttonIndex, info);
					if(resShare){
						contetModel.ret = 0;
					}else{
						contetModel.ret = -1;
						contetModel.msg = "分享失败，可能没有安装微信";
					}
				}
			}
			return contetModel;
		}
		@Override
		protected void onPostExecute(ShareContentModel result) {
			// Success for index 2 opens QQ sharing; success for 0 or 1 needs no further step
			// because the send already happened; any other result shows msg in a long toast.
			if(null!=result && result.ret == 0){
				if(buttonIndex ==2){
					onClickShareToQQ(result, info);
				}
			}else{
				Toast.makeText(mContext, result.msg, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
    }
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
		}
		@Override
		public void onError(UiError e) {
			// Only errors reach the user, as a long toast; completion and cancel are ignored.
			Toast.makeText(mContext, e.errorMessage, Toast.LENGTH_LONG).show();
		}
		@Override
		public void onCancel() {
		}
	}	
    /**
     * 分享到QQ
     */
    private void onClickShareToQQ(ShareContentModel result,SoundInfo mSoundInfo){
		// Builds the QQ share from the track title, the returned picture and link, and the track's
		// nickname as the summary; errors go to BaseUiListener.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
		Bundle bundle = new Bundle(); 
		bundle.putString("title", mSoundInfo.title); 
		bundle.putString("imageUrl", result.picUrl); 
		bundle.putString("targetUrl", result.url); 
		bundle.putString("summary", mSoundInfo.nickname); 
		mTencent.shareToQQ(getActivity(), bundle, new BaseUiListener());	
    }
    
    /**
     * 调用微信客户端分享
     * @param contetModel 分享内容
     * @param buttonIndex 0 分享给好友，其他分享到朋友圈
     * @param mSoundInfo 要分享的声音
     */
    private boolean shareToWeiXin(ShareContentModel contetModel,int buttonIndex,SoundInfo mSoundInfo){
		boolean res=false;
		// Nothing is sent unless the content fetch returned ret 0 and a track exists; res then
		// stays false.
		if(contetModel.ret == 0&&mSoundInfo!=null){
			WXMusicObject musicObject = new WXMusicObject();
			if(contetModel.url != null){
				musicObject.musicUrl = contetModel.url;
			}
			if(contetModel.audioUrl != null) {
				musicObject.musicDataUrl = contetModel.audioUrl;
			}
			String share_desc = mSoundInfo.nickname;
			WXMediaMessage msg = new WXMediaMessage();
			msg.title = mSoundInfo.title;
			// Only the index 0 target gets the suffix after the nickname; other targets use the
			// nickname alone.
			if(buttonIndex==0){
				msg.description = share_desc+"："+"更多精彩，点此进入";
			}else{
				msg.description = share_desc;
			}

			byte[] b = null;
			if(contetModel.weixinPic != null) {
				b = ToolUtil.loadByteArrayFromNetwork(contetModel.weixinPic);
			}
			// A network thumbnail over 32768 bytes goes through imageZoom32, a smaller one is used
			// as is, and with none loaded the album_cover_bg resource is shrunk instead.
			if(b != null ) {
				if(b.length > 32768) {

					msg.thumbData = ToolUtil.imageZoom32(b);
				} else {
					msg.thumbData = b;
				}
			} else {
				//加载本地图片作为缩略图
				msg.thumbData = ToolUtil.imageZoom32(BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.album_cover_bg));
			}

			msg.mediaObject = musicObject;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.message = msg;
			// Index 0 sends to a chat session; any other index posts to the timeline.
			if(buttonIndex ==0){
				req.scene = SendMessageToWX.Req.WXSceneSession;
			}else{
				req.scene = SendMessageToWX.Req.WXSceneTimeline;	
			}
			
			IWXAPI api = WXAPIFactory.createWXAPI(mAppContext, "YOUR_WEIXIN_APP_ID", false);
			if(api != null){
				api.registerApp("YOUR_WEIXIN_APP_ID");
	            // res is whatever sendReq returns, so this method's result reports whether the
	            // WeChat API accepted the request.
	            res = api.sendReq(req);
			}
		}
		return res;
    }
	@Override
	public void onStartPlayLogo() {
	}

	@Override
	public void onLogoPlayFinished() {
		
	}
	/**
	 * Loads details for one trackId passed as a Long. mTrackId is kept so onPostExecute can file
	 * the result under the same key.
	 */
	private class LoadSoundDetailTask extends AsyncTask<Object, Void, SoundDetails>{
		SoundDetails mSoundDetails = null;
		long mTrackId = 0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected SoundDetails doInBackground(Object... params) {
			if(playlistManager == null || playlistManager.details == null){
				return null;
			}
			mTrackId = (Long)params[0];
			// The cache is checked again here, since another load may have filled it after execute
			// was called.
			if(playlistManager.details.containsKey(mTrackId)){
				mSoundDetails = playlistManager.details.get(mTrackId);
				return mSoundDetails;
			}
			HashMap<String, String> apiParams = new HashMap<String, String>();
			String httpUrl =  (ApiUtil.getSubAppHost() + AppDataModelManage.getInstance().getId() + "/tracks/"+mTrackId);
			String result = new HttpUtil(mAppContext).executeGet(httpUrl, apiParams);
			Logger.log("result:" + result);
			try {
				// A response whose ret is not 0, or one that fails to parse, leaves mSoundDetails
				// null, and onPostExecute then does nothing.
				String resultCode = JSON.parseObject(result).get("ret").toString();
				if("0".equals(resultCode)){
					mSoundDetails = JSON.parseObject(result, SoundDetails.class);
				}
			} catch (Exception e) {
				Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
			}
			return mSoundDetails;
		}
		@Override
		protected void onPostExecute(SoundDetails result) {
			if(isAdded() && playlistManager != null && result != null){
				// An entry already in the cache is kept; the fresh result still updates the UI.
				if (!playlistManager.details.containsKey(mTrackId)) {
					playlistManager.details.put(mTrackId, result);
				}	
				/**更新UI */
				updateSoundDetailUI(result);
			}
		}
	}
	
	private TextView soundsDetailTV;
	private void updateSoundDetailUI(SoundDetails result) {
		if(result == null || result == null ){
			return ;
		}
		//封面 
		ImageManager2.from(mAppContext).displayImage(mSoundCover, result.coverLarge, R.drawable.image_default_l);
		if(result.plays_counts > 0){
			playerTimesTV.setText(""+result.plays_counts);
		}
		if(result.mp3size_64 > 0){
			sizeTV.setVisibility(View.VISIBLE);
			// The size is mp3size_64 divided by 1046528, rounded half up to two decimals; 3139584
			// gives 3.0, shown as 3.0M.
			sizeTV.setText(new BigDecimal(result.mp3size_64/1046528d).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()+"M");
		}else{
			sizeTV.setVisibility(View.INVISIBLE);
		}
		if(mSoundInfo.duration > 0.0d){
			alltTimeTV.setText(""+ToolUtil.toTime(result.duration));
		}
		// A null or empty intro shows the placeholder text instead of a blank field.
		if(result.intro != null){
			if (result.intro.length()==0){
				soundsDetailTV.setText("无");
			} else {
				soundsDetailTV.setText(result.intro);
			}
		} else {
			soundsDetailTV.setText("无");
		}
	}
	
	/**
	 * 更新标题，包括加图标等
	 */
	private void updateSoundTitle(){
		// Example: title Abc with 12 plays becomes Abc icon 12; the last four characters, icon,
		// are drawn as the play_counts image at 80 percent size, and the appended text " 12" is
		// shown at 60 percent text size.
		SpannableStringBuilder ssb = new SpannableStringBuilder(mSoundInfo.title);
		if(mSoundInfo.plays_counts != 0){
			float scaleImg = 0.8f;
			float scaleTxt = 0.6f;
			ssb.append(" icon");
			//设置图片
			Drawable drawable = getResources().getDrawable(R.drawable.play_counts);
	        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*scaleImg), (int)(drawable.getIntrinsicHeight()*scaleImg));
	        ImageSpan is = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
	        ssb.setSpan(is, ssb.length()-4, ssb.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        //设置文本
	        String countStr = " " + mSoundInfo.plays_counts;
	        ssb.append(countStr);
	        RelativeSizeSpan rss = new RelativeSizeSpan(scaleTxt);
	        ssb.setSpan(rss, ssb.length()-countStr.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		titleTV.setText(ssb);
	}
		
	/**
     * 更新播放控制面板的内容
     */
    private void updatePlayControlBar(){
    	// On the first item prev is disabled and next depends on whether the list has more than
    	// one item; on the last item next is disabled and prev is enabled only for a two-item
    	// list; otherwise both are enabled.
    	int curIndex = PlayListControl.getPlayListManager().curIndex;
    	int totalSize = PlayListControl.getPlayListManager().getSize();
    	if(curIndex == 0){
    		preBtn.setEnabled(false);
    		if(totalSize == 1){
    			nextBtn.setEnabled(false);
    		}else{
    			nextBtn.setEnabled(true);
    		}
    	}else if(curIndex==totalSize-1){
    		nextBtn.setEnabled(false);
    		if(totalSize == 2){
    			preBtn.setEnabled(true);
    		}
    	}else{
    		preBtn.setEnabled(true);
    		nextBtn.setEnabled(true);
    	}
    	updatePlayPauseSwitchButton();
    }
    private void  upgradeToMainApp(){
		PackageManager packageManager = null;
		PackageInfo packageInfo = null;
		  try { 
		      // getPackageInfo throws when the package is not installed; the exception is caught
		      // and packageInfo stays null, which leads to the install branch.
		      packageManager = mContext.getPackageManager();
		      packageInfo = packageManager.getPackageInfo("com.ximalaya.ting.android", 0);
		  }catch (Exception e){
			  
		  }
		// When installed, the package's launch intent is started and an open_ting event with app
		// id and title is logged.
		if(packageInfo !=null && packageManager != null){
			String pName = packageInfo.packageName;
            Intent intent = new Intent();
            intent = packageManager.getLaunchIntentForPackage(pName);
            startActivity(intent);
            MobclickAgent.onEvent(mContext, "open_ting",
					AppDataModelManage.getInstance().getId() + " :: " +AppDataModelManage.getInstance().getTitle());
		}else{
			 // A previously downloaded ting_new file is opened with the package installer; if the
			 // flag is set but the file is gone, the flag is cleared and the download branch
			 // follows.
			 boolean hasDownTingNew = SharedPreferencesUtil.getInstance(mContext).getBoolean("hasDownTingNew");
			 if(hasDownTingNew){
					boolean ex = UpgradeFileUtil.existFile("ting_new");
					if(ex){
						MobclickAgent.onEvent(mContext, "install_ting",
								AppDataModelManage.getInstance().getId() + " :: " +AppDataModelManage.getInstance().getTitle());
						Intent i = new Intent(Intent.ACTION_VIEW);  
					    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    String filepath = AppConstants.UPDATE_DIR+"/ting_new.apk";
					    i.setDataAndType(Uri.parse("file://" + filepath), "application/vnd.android.package-archive");  
					    startActivity(i);
					    return;
	                 }else{
					SharedPreferencesUtil.getInstance(mAppContext).saveBoolean("hasDownTingNew", false);
	              } 
			  }
	         String url= ApiUtil.getMainUrl();
	         // Starts UpdateService to download ting_new unless a download is running; if a
	         // different apk is downloading the URL opens in a browser, and if ting_new is
	         // downloading only isDownloadBg is cleared.
	         if (!UpdateService.isDowning) {
				UpdateService.isDownloadBg = false;
				Intent updateIntent = new Intent(mContext, UpdateService.class);
				updateIntent.putExtra("apk_name", "ting_new");
				updateIntent.putExtra("download_url", url);
				mContext.startService(updateIntent);
		    } else {
		    	 if (!"ting_new".equals(UpdateService.apk_name)) {
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(it);
		    	 } else {
					UpdateService.isDownloadBg = false;
		    	 }
		    }  
		}  

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onPlayCompleted() {
		if(isAdded()){
			// On completion the button returns to the play icon.
			playBtn.setBackgroundResource(R.drawable.play_selector_transparent);
		}
	}
    private void downloadFile(String url){
    	Intent intent = new Intent(getActivity(), DownloadService.class);
    	intent.putExtra("download_url", url);
    	getActivity().startService(intent);
    }
    private int handlerCount=0;
    /**
     * Every ADS_SWAP_TIME it moves the pager one page, wrapping past the last page to 0; with
     * three ads, page 2 goes to 0. It moves only while added and resumed, but keeps rescheduling
     * until IsStopSwapAd is set.
     */
    private Runnable mAutoSwapAdsTask = new Runnable() {

        @Override
        public void run() {
        	
            if (!IsStopSwapAd && mAdsPager != null) {
            	if(isAdded()&&isResumed()){
	                int index = mAdsPager.getCurrentItem();
	                index++;
	                if (index >= mAdsPager.getAdapter().getCount()) {
	                    index = 0;
	                }
	                mAdsPager.setCurrentItem(index, true);
            	}
                mHandler.postDelayed(this, ADS_SWAP_TIME);
            }
        }
    };
}
