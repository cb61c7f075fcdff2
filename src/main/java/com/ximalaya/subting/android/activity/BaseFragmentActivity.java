/*
 * Fragment-based base activity that does the same title-bar wiring, analytics reporting,
 * top-activity tracking and rotating banner as the plain base activity. It adds helpers that start
 * DownloadService, and helpers that add, show or hide support fragments with
 * commitAllowingStateLoss. When a banner is clicked, encryptGetParams appends the app id, device
 * ids, version and platform to its link as query parameters before the link opens. onResume drives
 * initAds, initLocalAdsData then feeds initLocalAds, and a Timer and the shared position field
 * keep the image and click target in step.
 */
package com.ximalaya.subting.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings.Secure;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.ad.AppAd;
import com.ximalaya.subting.android.model.ad.FeedAd;
import com.ximalaya.subting.android.model.personal_info.LoginInfoModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.ting.android.library.service.DownloadService;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Views are looked up by id in initCommon and initAds, so the layout must be set before they are
 * called.
 */
public class BaseFragmentActivity extends FragmentActivity {
	public TextView topTextView;
	public ImageView nextButton;
	public ImageView retButton;
	public ImageView homeButton;
	public LoginInfoModel loginInfoModel;
	public View top_bar;
	/**
	 * This is public and may be set by subclasses; finish stops it if present.
	 */
	public AnimationDrawable playAnimation;

	// ad
	private View adView;
	private RelativeLayout adviewContainer;
	private Timer focusImageChangeTimer;

	private final int timerInterval = 10 * 1000;
	/**
	 * Index of the next banner the timer will show, so the banner on screen is usually at
	 * position-1.
	 */
	private int position = 0;

	public void initCommon() {
		// The back arrow is optional and only gets a listener when it exists.
		retButton = (ImageView) findViewById(R.id.back_img);
		if (retButton != null) {
			retButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseFragmentActivity.this.onBackPressed();
				}
			});
		}
		topTextView = (TextView) findViewById(R.id.top_tv);
		nextButton = (ImageView) findViewById(R.id.next_img);
		top_bar = findViewById(R.id.rl_top_bar);
		if (findViewById(R.id.home_img) != null) {
			homeButton = (ImageView) findViewById(R.id.home_img);
			homeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The home button starts the main tab activity and leaves this one running,
					// unlike the plain base activity, which finishes itself.
					Intent i = new Intent(BaseFragmentActivity.this, MainTabActivity.class);
					BaseFragmentActivity.this.startActivity(i);
				}
			});
		}
		if (nextButton != null) {
			nextButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	private int adsType = 0;

	public void initAds() {
		int tAdsType = AppDataModelManage.getInstance().getAdsType();
		if (adviewContainer != null) {
			// The container is made visible again on each resume, before the type is checked, but
			// only after the first lookup has cached it.
			adviewContainer.setVisibility(View.VISIBLE);
		}
		// Type 0 removes the banner view and keeps the reference. A type change drops the view,
		// and only type 3 starts a fresh load.
		if (tAdsType == 0) {
			if (adView != null) {
				if (adviewContainer != null) {
					adviewContainer.removeView(adView);
				}
			}
			adsType = tAdsType;
		} else {
			if (tAdsType != adsType) {
				if (adView != null) {
					if (adviewContainer != null) {
						adviewContainer.removeView(adView);
					}
				}
				adView = null;
				adsType = tAdsType;
			}
			if (adView == null) {
				if (adviewContainer == null) {
					adviewContainer = (RelativeLayout) findViewById(R.id.adview_container);
				}
				if (adviewContainer != null) {
					if (adsType == 3) {
						initLocalAdsData();
					}
				}
			}
		}
	}

	/**
	 * This starts DownloadService with the URL as the "download_url" extra.
	 */
	public void downloadFile(String downloadUrl) {
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("download_url", downloadUrl);
		startService(intent);
	}

	public void downloadFile(AppAd appAd) {
		Intent intent = new Intent(this, DownloadService.class);
		// An app ad also sets "isAutoNotifyInstall" to true, and the ad's link is the download
		// URL.
		intent.putExtra("download_url", appAd.link);
		intent.putExtra("isAutoNotifyInstall", true);
		startService(intent);
	}

	private void initLocalAdsData() {
		new AsyncTask<Void, Void, List<FeedAd>>() {

			@Override
			protected List<FeedAd> doInBackground(Void... params) {
				// This runs in the background. The banner list is accepted only when "ret" is "0",
				// and any parse error yields null, so no banner is built.
				String url = ApiUtil.getServerNetUpdateAd();

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("appid", "" + AppDataModelManage.getInstance().getId());
				map.put("name", "banner");
				HttpUtil hp = new HttpUtil(BaseFragmentActivity.this);
				String resultJson = hp.executeGet(url, map);
				List<FeedAd> adInfo = null;

				if (resultJson != null) {
					try {
						JSONObject json = JSON.parseObject(resultJson);
						String resultCode = json.getString("ret");
						if ("0".equals(resultCode)) {
							adInfo = JSON.parseArray(json.getString("data"), FeedAd.class);
						}
					} catch (Exception e) {

					}
				}

				return adInfo;
			}

			@Override
			protected void onPostExecute(List<FeedAd> result) {
				// This runs on the UI thread, and a null result leaves the container empty.
				if ((result != null)) {
					initLocalAds(result);
				}
			};
		}.execute();
	}

	private void initLocalAds(final List<FeedAd> adInfo) {
		// An empty list builds nothing, so adView stays null and the next resume tries again.
		if (adInfo.size() == 0) {
			return;
		}
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ImageView adImageView = new ImageView(this);
		adView = adImageView;
		adviewContainer.addView(adView, params);
		adImageView.setScaleType(ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams params1 = (android.widget.RelativeLayout.LayoutParams) adImageView.getLayoutParams();
		// The banner is as wide as the display and 50dp tall.
		params1.width = width;
		params1.height = ToolUtil.dp2px(this.getApplicationContext(), 50);

		adImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String url;
				// With 3 banners and position 2, a click opens index 1, the image the last tick
				// displayed.
				if (position == 0) {
					url = adInfo.get(position).link;
				} else {
					url = adInfo.get(position - 1).link;
				}
				try {
					TelephonyManager phonyManager = (TelephonyManager) BaseFragmentActivity.this
							.getSystemService(Context.TELEPHONY_SERVICE);
					String native_device_id = phonyManager.getDeviceId();
					String android_id = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("appid", "" + AppDataModelManage.getInstance().getId());
					if (native_device_id != null) {
						map.put("native_device_id", native_device_id);
					}
					if (android_id != null) {
						map.put("android_id", android_id);
					}
					// If anything in the try block throws, including a device-id lookup, the bare
					// ad link opens without the extra parameters.
					url += encryptGetParams(map);
				} catch (Exception e) {

				}
				Uri uri = Uri.parse(url);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));

			}
		});
		position = 0;
		// The first banner is shown at once, and the first tick after 10 s redraws index 0 and
		// then advances.
		ImageManager2.from(this).displayImage(adImageView, adInfo.get(position).cover, -1);
		// Only one timer is created per activity. When position reaches the list size it wraps to
		// 0 before drawing, so with 3 banners the ticks cycle through 0, 1 and 2.
		if (focusImageChangeTimer == null) {
			focusImageChangeTimer = new Timer();
			focusImageChangeTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (adInfo != null) {
						// Timer runs its tasks on its own thread, so view updates are posted to
						// the UI thread.
						BaseFragmentActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (adView != null && adView instanceof ImageView) {
									if (position == adInfo.size()) {
										position = 0;
									}
									ImageManager2.from(BaseFragmentActivity.this)
											.displayImage((ImageView) adView, adInfo.get(position).cover, -1);
									position++;
								}
							}
						});
					}
				}
			}, timerInterval, timerInterval);
		}
	}

	public void setTitleText(String text) {

		if (topTextView != null) {
			topTextView.setText(text);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.mTopActivity = this;
		MobclickAgent.onResume(this);
		TCAgent.onResume(this);
		initAds();
		MyApplication.mTopActivity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();

		TCAgent.onPause(this);
		MobclickAgent.onPause(this);
		// The reference is cleared only if it still points here, so a reference another activity
		// has already set is left alone.
		if (MyApplication.mTopActivity == this) {
			MyApplication.mTopActivity = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further image swaps from being posted after the activity is destroyed.
		if (focusImageChangeTimer != null) {
			focusImageChangeTimer.cancel();
			focusImageChangeTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		if (this.playAnimation != null) {
			this.playAnimation.stop();
		}
		super.finish();
	}

	public void showToast(final String m) {
		if (this != null && !this.isFinishing()) {
			Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 向给定布局中添加fragment
	 * 
	 * @param layoutId 布局id
	 * 
	 * @param fragment fragment
	 */
	public void pushFragments(Fragment fragment, int layoutId) {
		// Unlike addFragmentToLayout, this records the transaction on the back stack, so pressing
		// back removes the fragment. commitAllowingStateLoss lets the commit go through after
		// state is saved, but the change can be lost if the activity is recreated.
		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction tsr = manager.beginTransaction();
		tsr.add(layoutId, fragment);
		tsr.addToBackStack(null);
		tsr.commitAllowingStateLoss();
	}

	/**
	 * 将fragment加入layout中
	 * 
	 * @param layoutId
	 *            布局id
	 * @param fra
	 *            fragment
	 * @param enterAnim
	 *            进入动画
	 * @param exitAnim
	 *            退出动画
	 */
	protected void addFragmentToLayout(int layoutId, Fragment fra, int enterAnim, int exitAnim) {
		if (fra == null) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Custom animations apply only when both ids are non-zero, and the same pair is reused for
		// the pop direction.
		if (enterAnim != 0 && exitAnim != 0) {
			ft.setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim);
		}
		ft.add(layoutId, fra);
		ft.commitAllowingStateLoss();
	}

	protected void addFragmentToLayout(int layoutId, Fragment fra) {
		this.addFragmentToLayout(layoutId, fra, 0, 0);
	}

	/**
	 * 显示fragment
	 * 
	 * @param fra
	 *            fragment
	 * @param enterAnim
	 *            进入动画
	 * @param exitAnim
	 *            退出动画
	 */
	protected void showFragment(Fragment fra, int enterAnim, int exitAnim) {
		// Fragments that are not yet added are ignored, because show only changes visibility and
		// does not attach them.
		if (fra == null || !fra.isAdded())
			return;
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (enterAnim != 0 && exitAnim != 0) {
			ft.setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim);
		}
		ft.show(fra);
		ft.commitAllowingStateLoss();
	}

	protected void showFragment(Fragment fra) {
		this.showFragment(fra, 0, 0);
	}

	/**
	 * 隐藏fragment
	 * 
	 * @param fra
	 *            fragment
	 * @param enterAnim
	 *            进入动画
	 * @param exitAnim
	 *            退出动画
	 */
	protected void hideFragment(Fragment fra, int enterAnim, int exitAnim) {
		// This also returns early when the fragment is already hidden, so no empty transaction is
		// committed.
		if (fra == null || !fra.isAdded() || fra.isHidden())
			return;
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (enterAnim != 0 && exitAnim != 0)
			ft.setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim);
		ft.hide(fra);
		ft.commitAllowingStateLoss();
	}

	protected void hideFragment(Fragment fra) {
		this.hideFragment(fra, 0, 0);
	}

	/**
	 * This adds device=android and, when the application is available, version and deviceId, then
	 * drops entries with null or blank values. It writes each remaining pair as key=value with
	 * spaces turned into %20, and the order follows HashMap iteration. Example: {appid=7,
	 * device=android} gives "&appid=7&device=android&". The string starts with "&" to follow an
	 * existing query.
	 */
	private String encryptGetParams(HashMap<String, String> params) throws NoSuchAlgorithmException {

		String encryptString = "&";
		params.put("device", "android");

		MyApplication myApplication = (MyApplication) MyApplication.getMyApplicationContext();

		if (myApplication != null) {
			params.put("version", myApplication.getVersion());
			params.put("deviceId", myApplication.getDeviceId_2());
		}

		ArrayList<String> alist = new ArrayList<String>();
		if (params != null) {

			Set<String> keySet = params.keySet();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();

				String value = params.get(key);
				// Blank entries are removed from the caller's map as well as skipped.
				if (value != null && !value.trim().equals("")) {
					value = value.replaceAll(" ", "%20");
					encryptString += key + "=" + value + "&";
					alist.add(value);
				} else {
					iterator.remove();
					params.remove(key);
				}
			}
		}

		Collections.sort(alist);

		return encryptString;
	}

}
