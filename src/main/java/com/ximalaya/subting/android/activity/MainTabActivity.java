/*
 * Runs the app's main screen: a TabHost whose tab changes create or show one fragment per tab, a
 * full-screen ManageFragment that stacks pushed pages, and a PlayerNewFragment that slides in over
 * everything. onCreate builds the tabs and fetches an ad configuration. When that request
 * finishes, an ad list is fetched, and after a configured delay an upgrade prompt is shown as a
 * dialog or an activity. A round play button follows the playback service through two listeners
 * that are registered together once and removed in finish. Intents carrying a fragment class or a
 * push-message JSON are routed to pages both at creation and in onNewIntent, and back presses go
 * to the player, then ManageFragment, then the tab's child stack, then an exit dialog.
 */
package com.ximalaya.subting.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.SettingActivityNew;
import com.ximalaya.subting.android.activity.web.WebActivityNew;
import com.ximalaya.subting.android.ad.AdManager;
import com.ximalaya.subting.android.fragment.ManageFragment;
import com.ximalaya.subting.android.fragment.album.AlbumNewFragment;
import com.ximalaya.subting.android.fragment.play.PlayerNewFragment;
import com.ximalaya.subting.android.fragment.recommendedapp.RecommendedAppFragmentGroup;
import com.ximalaya.subting.android.fragment.setting.KuaiYaMoreMainFragment;
import com.ximalaya.subting.android.fragment.setting.MoreMainFragmentNew;
import com.ximalaya.subting.android.fragment.setting.SettingFragment;
import com.ximalaya.subting.android.fragment.sound.CollectHistoryFragment;
import com.ximalaya.subting.android.fragment.tab.AppTabAFragment;
import com.ximalaya.subting.android.fragment.tab.AppTabBFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.ad.AppAd;
import com.ximalaya.subting.android.model.ad.AppAdSet;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.model.submodel.SubAppData;
import com.ximalaya.subting.android.modelmanage.AlbumCollectManager;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.pm.WakeUpManager;
import com.ximalaya.subting.android.push.PushModel;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.subting.android.util.Utilities;
import com.ximalaya.subting.android.view.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements DownloadSoundsListener so that updateDownloadInfo can put a count badge on the second
 * tab.
 */
@SuppressLint("HandlerLeak")
public class MainTabActivity extends BaseFragmentActivity implements DownloadHandler.DownloadSoundsListener{
	private static final String TAG = MainTabActivity.class.getSimpleName();
	/**
	 * Assigned in onCreate. The delayed ad thread in startShowAds checks it for null before
	 * posting back to the UI thread.
	 */
	public static MainTabActivity mainTabActivity;
	public TabHost mTabHost;
	/**
	 * Maps a tab tag to the fragment created for it. Entries are added only by setCurrentFragment
	 * on first selection, so a missing tag means that tab has not been opened yet.
	 */
	public HashMap<String ,Fragment> mStacks;
	/**
	 * Maps a tab tag to the fragment class that setCurrentFragment instantiates through its
	 * no-argument constructor. "tab_c" never gets an entry, because that slot only sits under the
	 * play button.
	 */
	public HashMap<String ,Class<?>> mStacksFragmentClass ;
	/**
	 * Tag of the tab whose fragment is shown. It is null until the first setCurrentFragment call
	 * gets past the tab_c check.
	 */
	private String mCurrentTab;
	/**
	 * JSON read by isShowUpgred; while it is empty, that method returns false.
	 */
	private String updateAdStringSet="";
	private AdManager mAdManager = null;
	private ImageView upgradeButton;
	private WakeUpManager mWakeUpManager = null;
	private LocalMediaService.OnPlayServiceUpdateListener mOnPlayServiceUpdateListener;
	private TingMediaPlayer.OnPlayerStatusUpdateListener mOnPlayerStatusUpdateListener;
	private FrameLayout playButtonLayout;
	private FrameLayout playButtonLayoutP;
	/**
	 * Package name looked up with PackageManager and compared with an ad's scheme. The match
	 * decides between launching or downloading that app and downloading the ad's own file.
	 */
	public static final String mainAppPackage = "com.ximalaya.ting.android";

	private RoundedImageView mAnimView;
	private Animation rotateAm;
	private ImageView playIconImg;
	private PlayerNewFragment mPlayerFragment;
	private ManageFragment mManageFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A fresh Bundle is passed instead of savedInstanceState, so the superclass gets no saved
		// fragment state. The tabs and fragments below are always built anew.
		super.onCreate(new Bundle());
		mainTabActivity = this;
		setContentView(R.layout.act_mian_tab);
		upgradeButton = (ImageView)findViewById(R.id.upgrade_button);
		mAdManager = AdManager.getInstance(getApplicationContext());
		// Called only for its side effect of creating the singleton, which preloads the
		// collected-album list.
		AlbumCollectManager.getInstance(mainTabActivity);//预加载收藏专辑列表
		mStacks = new HashMap<String, Fragment>();
		mStacksFragmentClass = new HashMap<String, Class<?>>();
		mTabHost = (TabHost)this.findViewById(android.R.id.tabhost);
		playButtonLayout = (FrameLayout)this.findViewById(R.id.play_button_fl);
		playButtonLayoutP = (FrameLayout)this.findViewById(R.id.play_button);
		// The listener is set before any tab exists. Adding the first tab can therefore already
		// select it and create its fragment, and the explicit selection calls below then find
		// tab_a in place and change nothing.
		mTabHost.setOnTabChangedListener(listener);
		mTabHost.setup();
		initializeTabs();
		mTabHost.setCurrentTab(0);
		// Makes sure tab_a's fragment exists even if no tab-change event fired. setCurrentFragment
		// does nothing when the tab is current and already created.
		setCurrentFragment("tab_a");
		mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		// Paired with removeDownloadListeners in unRegisterListener, which runs from finish.
		DownloadHandler.getInstance(getApplicationContext()).addDownloadListeners(this);
		
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On any tab but the first, the button shows the current ad. On the first tab the
				// app type decides: 1 and 2 show the ad, 7 opens tab_e when IS_KUAI_YA is set, and
				// every other type opens the settings activity.
				if(mTabHost.getCurrentTab()>0){
					showAd(mAdManager.getNowAppAd());
				}else{
					switch (AppDataModelManage.getInstance().getType()) {
					case 1:
						showAd(mAdManager.getNowAppAd());
						break;
					case 2:
						showAd(mAdManager.getNowAppAd());
						break;
					case 6:
						startActivity(new Intent(MainTabActivity.this, SettingActivityNew.class));
						break;
					case 7:
						if (!AppConstants.IS_KUAI_YA) {
							startActivity(new Intent(MainTabActivity.this, SettingActivityNew.class));
						} else {
							mTabHost.setCurrentTabByTag("tab_e");
						}
						break;
					default:
						startActivity(new Intent(MainTabActivity.this, SettingActivityNew.class));
						break;
					}
				}
			}
		});
		// Asynchronous. Its onFinish may add tab_e and call updateButtomLayout again, so the call
		// on the next line sizes the play slot only for the tabs present now.
		initAdInfo();
		updateButtomLayout();
		// A zero delay still queues the runnable behind onCreate. The restored playlist is built
		// from history, starting at its first item; indexOf on the element from get(0) yields 0.
		playButtonLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				List<SoundInfo> tSoundInfoList = HistoryManage.getInstance().getSoundInfoList(MainTabActivity.this);
				if(tSoundInfoList != null && tSoundInfoList.size() > 0){
					SoundInfo si = tSoundInfoList.get(0);
					int index = tSoundInfoList.indexOf(si);
					PlayTools.setPlayList(10,tSoundInfoList,index,MainTabActivity.this);
				}
			}
		},0);

		// Added with 0 and 0 animations, so addFragmentToLayout skips setCustomAnimations.
		mManageFragment = new ManageFragment();
		addFragmentToLayout(R.id.fragment_full,mManageFragment,0,0);
		initPlayFragment();
		// Forces the pending adds to run now, so that mManageFragment.isAdded() is true when
		// handleIntent calls startFragment. Otherwise startFragment would drop the request.
		getSupportFragmentManager().executePendingTransactions();
		handleIntent(getIntent());
	}

	private void initPlayFragment() {
		mAnimView = (RoundedImageView) playButtonLayout.findViewById(R.id.sound_cover_img);
		playIconImg = (ImageView) playButtonLayout.findViewById(R.id.play_icon_img);
		rotateAm = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.play_rotate);
		mAnimView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service may not have existed when onCreate registered. registerPlayListener
				// acts only while both listener fields are still null, so repeated clicks register
				// nothing twice.
				registerPlayListener();
				LocalMediaService service = LocalMediaService.getInstance();
				// With no service, the button is reset to its idle look: rotation stopped and play
				// icon visible.
				if(service == null){
					mAnimView.clearAnimation();
					playIconImg.setVisibility(View.VISIBLE);
				} else {
					// State 0 toasts a no-content message, 1 and 3 open the player page, and 2
					// restarts playback only when the service has a current URL. Other states do
					// nothing.
					switch (service.getPlayServiceState()) {
						case 0:
							Toast.makeText(getApplicationContext(),"没有播放内容",Toast.LENGTH_SHORT).show();
							break;
						case 1:
						case 3:
							showPlayFragment();
							break;
						case 2:
							if (service != null && !TextUtils.isEmpty(service.getCurrentUrl())) {
								service.start();
							}
							break;
					}
				}
			}
		});
		registerPlayListener();
	}

	/**
	 * One PlayerNewFragment is created and reused. The first call adds it with slide animations.
	 * Later calls only show it, and they call onResume by hand because show and hide do not drive
	 * the fragment lifecycle.
	 */
	public void showPlayFragment() {
		if(mPlayerFragment == null){
			mPlayerFragment = new PlayerNewFragment();
		}
		if(!mPlayerFragment.isAdded()){
			addFragmentToLayout(R.id.fragment_play,mPlayerFragment,R.anim.push_up_in,R.anim.push_down_out);
		}else{
			showFragment(mPlayerFragment, R.anim.push_up_in, R.anim.push_down_out);
			if(mPlayerFragment != null){
				mPlayerFragment.onResume();
			}
		}
		Logger.e("BaseFragment", "start play fragment");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent calls see this one rather than the launch
		// intent.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent){
		// Two routes: an explicit fragment class extra (with an optional bundle), or else a
		// push-message JSON string. An intent with neither returns at the empty-message check.
		if(intent.hasExtra(AppConstants.FRAGMENT_CLASS_NAME)
				&& intent.getSerializableExtra(AppConstants.FRAGMENT_CLASS_NAME) != null){
			Bundle bundle = intent.getBundleExtra(AppConstants.FRAGMENT_BUNDLE);
			Class<?> className = (Class<?>)intent.getSerializableExtra(AppConstants.FRAGMENT_CLASS_NAME);
			// The player is an overlay, not a page on ManageFragment's stack, so it is opened
			// separately.
			if(className.equals(PlayerNewFragment.class)){//跳转播放页
				showPlayFragment();
			}else{
				startFragment(className,bundle);
			}

		}else{
			String message = intent.getStringExtra("push_message");
			if(TextUtils.isEmpty(message)){
				return;
			}
			PushModel pm = null;
			// A malformed message leaves pm null, and the intent is then ignored apart from the
			// printed trace.
			try{
				pm = JSON.parseObject(message, PushModel.class);
			}catch(Exception e){
				e.printStackTrace();
			}
			if(pm != null){
				ToolUtil.onEvent(mainTabActivity,"Push_Open");
				// Type 11 plays a track by id only, 13 opens the album page with album_id, and 14
				// opens pm.url in the web activity. Type 1 and any unknown type start
				// WelcomeActivity as a launcher intent.
				switch(pm.messageType){
					case 11://声音推送
						SoundInfo soundInfo = new SoundInfo();
						soundInfo.trackId = pm.trackId;
						PlayTools.gotoPlayWithoutUrl(13, soundInfo, this);
						break;
					case 13://专辑推送
						Bundle bundle = new Bundle();
						bundle.putLong("album_id", pm.albumId);
						startFragment(AlbumNewFragment.class, bundle);
						break;
					case 14://url地址推送
						Intent actIntent = new Intent(mainTabActivity,WebActivityNew.class);
						actIntent.putExtra("ExtraUrl", pm.url);
						startActivity(actIntent);
						break;
					case 1://跳转到首页
					default:
						Intent actIn = new Intent(mainTabActivity,WelcomeActivity.class);
						actIn.setAction(Intent.ACTION_MAIN);
						actIn.addCategory(Intent.CATEGORY_LAUNCHER);
						startActivity(actIn);
						break;
				}
			} 
		}
	}

	/**
	 * Places the play button over the third tab slot: width is screen width divided by the tab
	 * count, and the left margin is two widths. For a 1080 px screen, 4 tabs give width 270 and
	 * margin 540, and 5 tabs give 216 and 432. Other counts leave the layout unchanged.
	 */
	public void updateButtomLayout(){
		if(mTabHost != null){
			int tabWidgetSize = mTabHost.getTabWidget().getChildCount();
			if(tabWidgetSize == 4){
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)playButtonLayoutP.getLayoutParams();
				lp.width = ToolUtil.getScreenWidth(this)/4;
				lp.leftMargin = lp.width*2;
				playButtonLayoutP.setLayoutParams(lp);
			} else if(tabWidgetSize == 5){
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)playButtonLayoutP.getLayoutParams();
				lp.width = ToolUtil.getScreenWidth(this)/5;
				lp.leftMargin = lp.width*2;
				playButtonLayoutP.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Sizes the slot as if there were five tabs even when four exist. For 1080 px this gives width
	 * 216 and margin 432, rather than 270 and 540.
	 */
	public void updateButtomLayoutOhter() {
		if (mTabHost.getTabWidget().getChildCount() == 4) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playButtonLayoutP.getLayoutParams();
			lp.width = ToolUtil.getScreenWidth(this) / 5;
			lp.leftMargin = lp.width * 2;
			playButtonLayoutP.setLayoutParams(lp);
		}
	}

	/*
	 * 获取广告配置信息
	 */
	private void initAdInfo() {
		// Endpoint is the sub-app host, then the app id, then "/app_set".
		String setUrl = ApiUtil.getSubAppHost()+AppDataModelManage.getInstance().getId()+"/app_set";
		HttpUtilNew.getInstance().get(setUrl, null, new HttpCallback() {
			// Kept as a callback field so that onFinish sees whatever onSuccess or onNetError
			// left. A null parse, a parse exception or a network error falls back to the set
			// cached in AdManager. A good parse replaces that cache.
			AppAdSet result = null;
			@Override
			public void onSuccess(String resultJson) {
				// A null body leaves result null, which makes onFinish skip everything.
				if(resultJson != null) {
					try {
						result = JSON.parseObject(resultJson, AppAdSet.class);
						if(result == null){
							Logger.d(TAG, "获取ad set :resultJson:" + resultJson);
							result = mAdManager.getAppSet();
						}else{
							mAdManager.setAppSet(result);
						}
					} catch (Exception e) {
						result = mAdManager.getAppSet();
					}
				}
			}
			@Override
			public void onNetError(int statusCode, String errorMessage) {
				Logger.d(TAG, "获取广告配置网络错误:" + errorMessage);
				result = mAdManager.getAppSet();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				SubAppData subAppData = AppDataModelManage.getInstance().getSubAppData();
				// Both values must be present. Without SubAppData, no ad list is fetched and no
				// prompt is scheduled from here.
				if(subAppData!=null && result!=null){
					subAppData.android_ads = result.androidAds;
					subAppData.androidIsChaping = result.androidIsChaping;
					// adId is copied only when android_ads equals 3.
					if(subAppData.android_ads == 3){
						subAppData.adId = result.adId;
					}
					
					getWuliaoAds();
					
					// Type 7 apps already built tab_e in initializeTabs. For other types this adds
					// the fifth tab whose class was registered in advance, and the layout is
					// recomputed for 5 slots.
					if(result.isRecommended&&AppDataModelManage.getInstance().getType()!=7){
						addTab("tab_e", R.drawable.tab5_selector , "推荐");
						updateButtomLayout();
					}
				}
			}
		});
	}

	private void getWuliaoAds() {
		// Requests the ad host path "ting" with the app id and name=upgrade.
		String adsUrl = ApiUtil.getAdHost()+"ting";
		RequestParams params = new RequestParams();
		params.put("appid", ""+AppDataModelManage.getInstance().getId());
		params.put("name", "upgrade");
		HttpUtilNew.getInstance().get(adsUrl, params, new HttpCallback() {
			@Override
			public void onSuccess(String resultJson) {
				try {
					if(resultJson != null) {
						JSONObject jsonObject =  JSON.parseObject(resultJson);
						// ret 0 stores the data array, or an empty list when data is absent. Any
						// other ret resets the current ad number. A body without ret fails on
						// unboxing and lands in the empty catch, leaving the ads as they were.
						if(jsonObject!=null&&(jsonObject.getInteger("ret")==0)){
							Logger.d(TAG, "获取ad set :resultJson:" + resultJson);
							List<AppAd> appAds = JSON.parseArray(jsonObject.getString("data"),AppAd.class);
							if(appAds == null){
								appAds = new ArrayList<AppAd>();
							}
							mAdManager.setAds(appAds);
						} else {
							mAdManager.setNowAdNumberDefault();
						}
					}
				} catch (Exception e) {

				}
			}
			@Override
			public void onNetError(int statusCode, String errorMessage) {
				Logger.d(TAG, "获取广告配置网络错误:" + errorMessage);
				// A network error reloads AdManager's stored preferences and resets the current ad
				// number.
				mAdManager.initPreference();
				mAdManager.setNowAdNumberDefault();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// startShowAds works from whatever AdManager state the branch above left.
				startShowAds();
			}
		});
	}

	/*
	 * 开始播放广告
	 */
	public void startShowAds(){
		// Runs only when the ad set is flagged as upgraded. The ad is captured before the wait,
		// and the background thread sleeps androidAdTime seconds (5 becomes 5000 ms) before
		// showing it on the UI thread.
		if(mAdManager.getAppSet().isUpgraded) {
			final AppAd appAd= mAdManager.getNowAppAd();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(mAdManager.getAppSet().androidAdTime*1000);
						if(mainTabActivity!=null){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showAd(appAd);
								}
							});
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * A null ad, or an activity that is finishing, shows nothing. displayType 2 shows a dialog, 1
	 * opens UpgradeNewActivity, and any other value does nothing.
	 */
	private void showAd(final AppAd appAd){
		if(appAd!=null&&!isFinishing()){
			if(appAd.displayType==2){
				new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage(
								TextUtils.isEmpty(appAd.description) ? "升级到喜马拉雅听？"
										: appAd.description)
						.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								// linkType 2 is a package download. A scheme equal to
								// mainAppPackage goes to upgradeToMainApp, while an empty or
								// different scheme goes to downloadFile. Any other linkType opens
								// appAd.link in the web activity.
								if(appAd.linkType==2){
									if(TextUtils.isEmpty(appAd.scheme)){
										downloadFile(appAd);
									}else{
										if(appAd.scheme.equals(mainAppPackage)){
											upgradeToMainApp();
										}else{
											downloadFile(appAd);
										}
									}
								} else {
									Intent intent  = new Intent(MainTabActivity.this,WebActivityNew.class);
									intent.putExtra("ExtraUrl", appAd.link);
									startActivity(intent);
								}
							}
						})
						.setNegativeButton( "取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int which) {
                                         dialog.dismiss();
									}
								}).create().show();	
			}else if(appAd.displayType==1){
				Intent intent = new Intent(this, UpgradeNewActivity.class);
				// The whole ad is handed over as a fastjson string under I_AD_KEY.
				intent.putExtra("I_AD_KEY", JSON.toJSONString(appAd));
				startActivity(intent);
			}
		}
	}

	public List<AppAd> getAppAds() {
		return mAdManager.getAds();
	}

	/**
	 * tab_c gets a bare View, so the middle slot stays blank under the play button overlay. Every
	 * other tag inflates the icon-and-label layout.
	 */
	private View createTabView(final int id, final String tab_text,String tag) {
		View view;
		if("tab_c".equals(tag)) {
			view = new View(this);
		}else{
			view = LayoutInflater.from(this).inflate(R.layout.tab_main_nav, null);
			TextView tv = (TextView) view.findViewById(R.id.tvTitle);
			tv.setText(tab_text);
			ImageView iv = (ImageView) view.findViewById(R.id.ivIcon);
			iv.setImageResource(id);
		}
		return view;
	}
	
	/**
	 * Type 7 builds five tabs at once, and tab_e's label and class depend on IS_KUAI_YA. Other
	 * types build four tabs, with tab_d being collect-history for types 4 and up and settings
	 * below 4.
	 */
	public void initializeTabs() {
		if(AppDataModelManage.getInstance().getType() == 7){
          addTab("tab_a", R.drawable.tab_finding_selector , "发现");
		  mStacksFragmentClass.put("tab_a", AppTabAFragment.class);
		  addTab("tab_b", R.drawable.tab_download_selector , "下载听");
		  mStacksFragmentClass.put("tab_b", AppTabBFragment.class);
		  addTab("tab_c", R.drawable.play_bg , "播放");
		  addTab("tab_d", R.drawable.tab_subscriber_selector, "订阅");
		  mStacksFragmentClass.put("tab_d", CollectHistoryFragment.class);
		  if(!AppConstants.IS_KUAI_YA){
			  addTab("tab_e", R.drawable.tab_more_selector, "更多");
			  mStacksFragmentClass.put("tab_e", MoreMainFragmentNew.class);
		  }else{
			  addTab("tab_e", R.drawable.tab_more_selector, "设置");
			  mStacksFragmentClass.put("tab_e", KuaiYaMoreMainFragment.class);
		  }

		}else{
			//在建立tab时需注意既要保持tag正确，又要保证点亮tab是名字和图片对应
			addTab("tab_a", R.drawable.tab_finding_selector, "在线听");
			mStacksFragmentClass.put("tab_a", AppTabAFragment.class);
			addTab("tab_b", R.drawable.tab_download_selector, "下载听");
			mStacksFragmentClass.put("tab_b", AppTabBFragment.class);
			addTab("tab_c", R.drawable.play_bg, "播放");
			if(AppDataModelManage.getInstance().getType()>=4){
				addTab("tab_d", R.drawable.tab4_for_colloct_selector, "收藏历史");
				mStacksFragmentClass.put("tab_d", CollectHistoryFragment.class);
			}else{
				addTab("tab_d", R.drawable.tab4_selector, "设置");
				mStacksFragmentClass.put("tab_d", SettingFragment.class);
			}
			// Registered without adding a tab, so that when initAdInfo later adds tab_e,
			// setCurrentFragment can instantiate it.
			mStacksFragmentClass.put("tab_e", RecommendedAppFragmentGroup.class);
		}
	}
		
	/**
	 * Every tab returns the same realtabcontent view as its content. The visible page is switched
	 * by setCurrentFragment hiding and showing fragments in that container.
	 */
	private void addTab(String tag,int indicatorDrawableId,String tab_text) {
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				View content = findViewById(R.id.realtabcontent);
				return content;
			}
		});
		spec.setIndicator(createTabView(indicatorDrawableId, tab_text,tag));
		mTabHost.addTab(spec);
	}
		
	TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			// Fragment switch first, then an analytics event tagged with the tab id.
			setCurrentFragment(tabId);
            ToolUtil.onEvent(mainTabActivity, "Tab_Main", tabId);

		}
	};
	
	@Override
	protected void onResume() {
		// The wake-up manager is created lazily and notified only when MyApplication has no top
		// activity recorded.
		if(MyApplication.mTopActivity == null){
			if(mWakeUpManager == null){
				mWakeUpManager = WakeUpManager.getInstance(getApplicationContext());
			}
			mWakeUpManager.onResumeApp(false);
		}
		super.onResume();
		// The play-slot layout is recomputed only when the current tab has no child pages pushed.
		if(mStacks.get(mCurrentTab) != null && mStacks.get(mCurrentTab).getChildFragmentManager().getBackStackEntryCount() == 0){
			updateButtomLayout();
		}
	}

	private void setCurrentFragment(String tabId) {
		// Selecting tab_c returns before mCurrentTab changes, so the previous tab's fragment stays
		// visible. The outgoing fragment gets onPause by hand, since hiding does not pause it.
		if (mCurrentTab != tabId || mStacks.get(tabId) == null) {
			if("tab_c".equals(tabId)){
				return;
			}
			if (mStacks.get(mCurrentTab)  != null) {
				mStacks.get(mCurrentTab).onPause();
			}
			mCurrentTab = tabId;
			if (mStacks.get(tabId) == null) {
				Fragment f = null;
				try {
					// A tag with no registered class, or a failed instantiation, leaves f null.
					// mCurrentTab has already moved to the tag, but nothing is added.
					f = (Fragment) mStacksFragmentClass.get(tabId).newInstance();
				} catch (Exception e) {
				}
				if (f != null && tabId != null) {
					FragmentManager manager = getSupportFragmentManager();
					FragmentTransaction ft = manager.beginTransaction();
					ft.add(R.id.realtabcontent, f);
					// mCurrentTab has no fragment yet, so the show branch finds no match and every
					// existing tab fragment is hidden in the same transaction that adds the new
					// one.
					Iterator<Map.Entry<String, Fragment>> iteratorss = mStacks.entrySet().iterator();
					while (iteratorss.hasNext()) {
						Map.Entry<String, Fragment> m = iteratorss.next();
						if (m.getKey() != null && m.getValue() != null) {
							if (m.getKey().equals(mCurrentTab)) {
								Fragment bf = m.getValue();
								ft.show(bf);
								bf.onResume();
								continue;
							}
							ft.hide(m.getValue());
						}
					}
					ft.commitAllowingStateLoss();
					// Stored after the commit call, so the map only holds fragments that were put
					// into a transaction.
					mStacks.put(tabId, f);
				}
			} else {
				if(!"tab_c".equals(tabId)){
					showFragmentById();
				} 
			}
			// For types 4 and up, the first tab shows the settings icon, matching the click
			// handler that opens settings there. Type 3 hides the button on the first tab.
			if(AppDataModelManage.getInstance().getType()>=4&&upgradeButton!=null){
				if("tab_a".equals(tabId)){
					upgradeButton.setImageResource(R.drawable.setting_selector);
				}else{
					upgradeButton.setImageResource(R.drawable.upgrade_button);
				}
			}
			if(AppDataModelManage.getInstance().getType()==3&&upgradeButton!=null){
				if("tab_a".equals(tabId)){
					upgradeButton.setVisibility(View.GONE);
				}else{
					upgradeButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * In one transaction, shows the current tab's fragment, calling onResume by hand, and hides
	 * every other stored fragment.
	 */
	private void showFragmentById(){
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		Iterator<Map.Entry<String, Fragment>> iteratorss = mStacks.entrySet().iterator();
		while(iteratorss.hasNext()){
			Map.Entry<String, Fragment> m = iteratorss.next();
			if(m.getKey()!=null&&m.getValue()!=null){
				if(m.getKey().equals(mCurrentTab)){
					Fragment bf = m.getValue();
					ft.show(bf);
					bf.onResume();
					continue;
				}
				ft.hide(m.getValue());
			}
		}
		ft.commitAllowingStateLoss();
	}
	
	public void setCurrentTab(int val) {
		mTabHost.setCurrentTab(val);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded only to the current tab's fragment.
		if (mStacks.get(mCurrentTab) != null) {
			mStacks.get(mCurrentTab).onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/**
	 * Order matters: a visible player consumes the press first, then ManageFragment if its
	 * onBackPressed returns true, then the tab's child stack, and only then the exit dialog.
	 */
	public void onBack() {
		if(!MainTabActivity.this.isFinishing()){
			if(mPlayerFragment != null){
				if(mPlayerFragment.isVisible()){
					onbackPlayFragment();
					return;
				}
			}
			if(mManageFragment != null){
				if(mManageFragment.onBackPressed()){
					return;
				}
			}
			if (mStacks.get(mCurrentTab) != null&& mStacks.get(mCurrentTab).getChildFragmentManager().getBackStackEntryCount() > 1) {
				// Pops the top entry inclusively by its id, which is one level. It runs only above
				// one entry, so the root stays: with 3 entries, index 2 is popped and 2 remain.
				mStacks.get(mCurrentTab).getChildFragmentManager().popBackStack(mStacks.get(mCurrentTab).getChildFragmentManager().getBackStackEntryAt(mStacks.get(mCurrentTab).getChildFragmentManager().getBackStackEntryCount()-1).getId(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if(!MainTabActivity.this.isFinishing()){
					updateButtomLayout();
				}
			}else {
				// With 0 or 1 child entries, back asks before leaving.
				popExitDialog();
			}
		}
	}

	/**
	 * Exit finishes the activity, the hide button sends a home intent and ignores any failure, and
	 * cancel only closes the dialog.
	 */
	private void popExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.exit_title);
		builder.setMessage(getResources().getString(R.string.exit_message) + getResources().getString(R.string.app_name) + "?")
		.setPositiveButton(R.string.exit_title,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(dialog!=null) dialog.dismiss();
				MainTabActivity.this.finish();
			}
		})
		.setNeutralButton(R.string.go_hide,	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				try {
					Intent home = new Intent(Intent.ACTION_MAIN);
					home.addCategory(Intent.CATEGORY_HOME);
					MainTabActivity.this.startActivity(home);
				} catch (Exception ex) {
				}
			}
		})
		.setNegativeButton(R.string.cancle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {

					}
				});
		builder.create().show();
	}

	@Override
	public void finish() {
		// Listeners are removed here rather than in onDestroy, so they go as soon as finishing
		// starts.
		unRegisterListener();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		((MyApplication)this.getApplication()).exitApp();
		super.onDestroy();
	}
	
	@Override
	public void updateDownloadInfo(final int contents) {
		if (MainTabActivity.this == null || MainTabActivity.this.isFinishing()) {
			return;
		}
		MainTabActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Badge on tab index 1. The count shows as text up to 98, and 99 or more shows "N"
				// (120 shows "N", 5 shows "5"). Zero or less hides it. runOnUiThread lets the
				// callback come from any thread.
				TextView textView = (TextView) mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.txt_noRead);
				if (contents > 0) {
					textView.setText(contents >= 99 ? "N" : ("" + contents));
					textView.setVisibility(View.VISIBLE);
				} else {
					textView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Closes the player first so the new page is visible. If ManageFragment is not yet added, the
	 * request is dropped.
	 */
	public void startFragment(Class<?> className, Bundle bundle) {
		if(mManageFragment != null && mManageFragment.isAdded()){
			onbackPlayFragment();
			mManageFragment.startFragment(className, bundle);
			Log.e(TAG, "start Fragment "+className.getSimpleName());
		}
	}

	@Override
	protected void addFragmentToLayout(int resId,Fragment fra,int inAnim,int outAnim){
		if(fra != null){
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			if(inAnim != 0 && outAnim != 0){
				ft.setCustomAnimations(inAnim, outAnim, inAnim, outAnim);
			}
			ft.add(resId, fra);
			ft.commitAllowingStateLoss();
		}
	}

	public void showPlayButton() {
		if(playButtonLayout != null){
			// Moves the button's y to 0 in its parent. hidePlayButton animates it to its own
			// height, which slides it down out of view.
			ObjectAnimator.ofFloat(playButtonLayout, "y", 0).start();
		}
	}

	public void hidePlayButton() {
		if(playButtonLayout != null){
			ObjectAnimator.ofFloat(playButtonLayout, "y", playButtonLayout.getHeight()).start();
		}
	}

	/**
	 * The player may consume back itself. Only when its onBackPressed returns false is it hidden
	 * with the slide animation and paused by hand.
	 */
	private void onbackPlayFragment(){
		if(mPlayerFragment != null){
			if(!mPlayerFragment.onBackPressed()){
				hideFragment(mPlayerFragment, R.anim.push_up_in, R.anim.push_down_out);
				mPlayerFragment.onPause();
			}
		}
	}

	//返回栈中移除fra
	private void removeFragmentFromStacks(String tabId){
		// Removing from both the map and the fragment manager means the next selection of this tag
		// creates a new fragment.
		Fragment fra = mStacks.get(tabId);
		if(fra != null){
			mStacks.remove(tabId);
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			ft.remove(fra);	
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * 移除manageFrag中的fragment
	 * @param fra
	 */
	public void removeFramentFromManageFragment(Fragment fra){
		if(mManageFragment != null){
			mManageFragment.removeFragmentFromStacks(fra,false);
		}
	}
	public void clearAllFramentFromManageFragment(){
		if(mManageFragment != null){
			mManageFragment.clearAllFragmentFromStacks();
		}
	}
	/**
	 * Switches to the first tab, then empties ManageFragment's stack so that tab is not covered.
	 */
	public void goToFindingPage(){
		setCurrentTab(0);
		clearAllFramentFromManageFragment();
	}

	/**
	 * Runs only when the service exists and neither listener was created. Both are then created
	 * and set together, so one registration holds for the activity's lifetime.
	 */
	private void registerPlayListener() {
		LocalMediaService service = LocalMediaService.getInstance();
		if(service != null && mOnPlayServiceUpdateListener == null && mOnPlayerStatusUpdateListener == null){
			mOnPlayServiceUpdateListener = new LocalMediaService.OnPlayServiceUpdateListener() {
				@Override
				public void onSoundChanged(int index) {
					// Cover comes from the play list's current sound, not from the index argument.
					setPlayButtonCover(PlayListControl.getPlayListManager().getCurSound().coverSmall);
				}

				@Override
				public void onSoundInfoChanged(int index, SoundInfo soundInfo) {

				}

				@Override
				public void onPlayCanceled() {
					// Resets the button to idle: rotation stopped, cover and tag cleared, play
					// icon shown.
					if(playButtonLayout != null){
						mAnimView.clearAnimation();
						mAnimView.setImageDrawable(null);
						mAnimView.setTag(null);
						playIconImg.setVisibility(View.VISIBLE);
					}
				}
			};
			service.setOnPlayServiceUpdateListener(mOnPlayServiceUpdateListener);

			mOnPlayerStatusUpdateListener = new TingMediaPlayer.OnPlayerStatusUpdateListener() {
				@Override
				public void onSoundPrepared(int duration) {

				}

				@Override
				public void onPlayerBuffering(boolean isBuffering) {

				}

				@Override
				public void onPlayStarted() {
					// Acts only while the play icon is visible, so repeated start events do not
					// restart the rotation.
					if (playButtonLayout != null && playIconImg.getVisibility() == View.VISIBLE) {
						mAnimView.startAnimation(rotateAm);
						playIconImg.setVisibility(View.GONE);
						setPlayButtonCover(PlayListControl.getPlayListManager().getCurSound().coverSmall);
					}
				}

				@Override
				public void onPlayProgressUpdate(int curPosition, int duration) {

				}

				@Override
				public void onPlayPaused() {
					if (playButtonLayout != null) {
						mAnimView.clearAnimation();
						playIconImg.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onPlayCompleted() {
					if (playButtonLayout != null) {
						mAnimView.clearAnimation();
						playIconImg.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onBufferUpdated(int position) {

				}

				@Override
				public void onStartPlayLogo() {

				}

				@Override
				public void onLogoPlayFinished() {

				}
			};
			service.setOnPlayerStatusUpdateListener(mOnPlayerStatusUpdateListener);
		}
	}
	
	private void unRegisterListener(){
		LocalMediaService service = LocalMediaService.getInstance();
		if(service != null){
			service.removeOnPlayServiceUpdateListener(mOnPlayServiceUpdateListener);
			service.removeOnPlayerUpdateListener(mOnPlayerStatusUpdateListener);
		}
		if(DownloadHandler.getInstance(getApplicationContext()) != null)
			DownloadHandler.getInstance(getApplicationContext()).removeDownloadListeners(this);
	}

	public void setPlayButtonCover(String url){
		if(!TextUtils.isEmpty(url) && mAnimView != null){
			// Empty URLs are ignored, and image_default_01 is shown while the cover loads.
			ImageManager2.from(this).displayImage(mAnimView, url, R.drawable.image_default_01);
		}
	}
	//判断是否显示升级提示
	private boolean isShowUpgred() {
		// Returns true for non-empty JSON unless its first ad targets mainAppPackage and that app
		// is installed. If parsing fails, appAds stays null, istem is false and the result is
		// true.
		boolean isshow = false;
		if (!Utilities.isEmpty(updateAdStringSet)) {
			JSONObject jsonObject = null;
			List<AppAd> appAds = null;
			try {
				jsonObject = JSON.parseObject(updateAdStringSet);
				if (jsonObject != null && (jsonObject.getInteger("ret") == 0)) {
					appAds = JSON.parseArray(jsonObject.getString("data"), AppAd.class);
				}
			} catch (Exception e) {
			}
			boolean istem;
			if (null != mainAppPackage && appAds != null && appAds.size() > 0) {
				istem = mainAppPackage.equals(appAds.get(0).scheme);
			} else {
				istem = false;
			}
			if (istem) {
				if (isUpdataToApp())
					isshow = true;
			} else {
				isshow = true;
			}
		}
		return isshow;
	}
	//判断喜马拉雅主应用是否未安装
		private boolean isUpdataToApp() {
			// getPackageInfo throws for a package that is not installed, which leaves packageInfo
			// null and yields true.
			PackageManager packageManager = null;
			PackageInfo packageInfo = null;
			try {
				packageManager = getPackageManager();
				packageInfo = packageManager
						.getPackageInfo(mainAppPackage, 0);
			} catch (Exception e) {
			}
			if (packageInfo == null || packageManager == null) {
				return true;
			} else {
				return false;
			}
		}
	/**
	 * If the app is installed, it is launched. If not, an APK marked as downloaded is installed
	 * when its file exists; otherwise the flag and isDowning are cleared. A new download starts
	 * unless UpdateService is already fetching ting_new, in which case only isDownloadBg is
	 * cleared.
	 */
	public void upgradeToMainApp() {
		ToolUtil.onEvent(this.getApplicationContext(), "Upgrade_Ting_Click");
		PackageManager packageManager = null;
		PackageInfo packageInfo = null;
		try {
			packageManager = this.getPackageManager();
			packageInfo = packageManager.getPackageInfo(mainAppPackage, 0);
		} catch (Exception e) {
		}
		if (packageInfo == null || packageManager == null) {
			boolean hasDownTingNew = SharedPreferencesUtil.getInstance(this).getBoolean("hasDownTingNew");
			if(hasDownTingNew){
				if(UpgradeFileUtil.existFile("ting_new")){
					MobclickAgent.onEvent(this, "install_ting", AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Installs from UPDATE_DIR/ting_new.apk through a file URI with the
					// package-archive MIME type.
					String filepath = AppConstants.UPDATE_DIR + "/" + "ting_new.apk";
					i.setDataAndType(Uri.parse("file://" + filepath),
						"application/vnd.android.package-archive");
					MainTabActivity.this.startActivity(i);
					return;
				}else{
					SharedPreferencesUtil.getInstance(this).saveBoolean("hasDownTingNew", false);
					UpdateService.isDowning = false;
				}
			}
			String url = ApiUtil.getMainUrl();
			if (!UpdateService.isDowning) {
				downloadMainApp(url);
			} else {
				if(!"ting_new".equals(UpdateService.apk_name)){
					downloadMainApp(url);
				}else{
					UpdateService.isDownloadBg = false;
				}
			}
		} else {
			String pName = packageInfo.packageName;
			Intent intent = new Intent();
			intent = packageManager.getLaunchIntentForPackage(pName);
			MainTabActivity.this.startActivity(intent);
			MobclickAgent.onEvent(MainTabActivity.this, "open_ting", AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
		}
	}
	private void downloadMainApp(String url) {
		// Cleared before the service starts. The service receives the APK name ting_new and the
		// URL as extras.
		UpdateService.isDownloadBg = false;
		Intent updateIntent = new Intent(this, UpdateService.class);
		updateIntent.putExtra("apk_name", "ting_new");
		updateIntent.putExtra("download_url", url);
		MainTabActivity.this.startService(updateIntent);
	}

	@Override
	public void onTaskComplete() {

	}

	@Override
	public void onTaskDelete() {

	}
}
