/*
 * Base activity for plain screens: it wires a shared title bar from layout ids, reports resume and
 * pause to two analytics agents, and keeps the application's top-activity reference while it is in
 * front. Each onResume runs initAds, which reads the configured ad type. For type 3 it fetches a
 * banner list in an AsyncTask, and initLocalAds puts one ImageView into the ad container. A Timer
 * then swaps that image every ten seconds on the UI thread. The shared position field ties the
 * rotation to the click handler, and onDestroy cancels the timer.
 */
package com.ximalaya.subting.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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
import com.ximalaya.subting.android.model.ad.FeedAd;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.pm.WakeUpManager;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * initCommon and initAds find their views by id, so the layout must be set before they run; any
 * view the layout lacks is skipped.
 */
public class BaseActivity extends Activity {
	public TextView topTextView;
	public ImageView nextButton;
	public ImageView retButton;
	public ImageView homeButton;

	public View top_bar;
	private AnimationDrawable playAnimation;

	private View adView;
	private RelativeLayout adviewContainer;
	private Timer focusImageChangeTimer;
	private final int timerInterval = 10 * 1000;
	/**
	 * Index of the next banner the timer will show, so the banner on screen is usually at
	 * position-1.
	 */
	private int position = 0;
	private WakeUpManager mWakeUpManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs right after super.onCreate, so subclasses can still call setContentView;
		// requesting a window feature after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// 初始化按钮
	public void initCommon() {
		// The back arrow is only wired when the layout has one, and it goes through onBackPressed,
		// which finishes the activity.
		if (findViewById(R.id.back_img) != null) {
			retButton = (ImageView) findViewById(R.id.back_img);
			retButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseActivity.this.onBackPressed();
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
					// This uses the static MainTabActivity instance: it clears that activity's
					// fragments and refreshes its bottom bar, then finishes this screen to uncover
					// it. Nothing happens if the main tab is finishing.
					if (!MainTabActivity.mainTabActivity.isFinishing()) {
						MainTabActivity.mainTabActivity.clearAllFramentFromManageFragment();
						MainTabActivity.mainTabActivity.updateButtomLayout();
						finish();
					}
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

	public void setTitleText(String text) {
		if (topTextView != null) {
			topTextView.setText(text);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.mTopActivity = this;
		// The welcome screen is not reported on resume, while onPause reports every subclass.
		if (!(this instanceof WelcomeActivity)) {
			TCAgent.onResume(this);
			MobclickAgent.onResume(this);
		}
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
		// Cancelling stops the timer thread from posting image swaps to a destroyed activity.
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

	public void showOrHideNowPlayingBtn(boolean flag) {
		// The view with id 55 gets a no-op click listener, and its visibility changes only when
		// the requested state differs from the current one.
		View nowPlaying = findViewById(55);
		if (nowPlaying != null) {
			nowPlaying.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			if (flag) {
				if (nowPlaying.getVisibility() != View.VISIBLE) {
					nowPlaying.setVisibility(View.VISIBLE);
				}
			} else {
				if (nowPlaying.getVisibility() == View.VISIBLE) {
					nowPlaying.setVisibility(View.GONE);
				}
			}
		}
	}

	public void showToast(final String m) {
		if (this != null && !this.isFinishing()) {
			Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Holds the ad type seen on the last resume, so initAds can tell when the configuration
	 * changed.
	 */
	private int adsType = 0;

	public void initAds() {
		int tAdsType = AppDataModelManage.getInstance().getAdsType();
		// Type 0 takes the banner out of the container but keeps the adView reference, so a later
		// non-zero type of the same value will not rebuild it.
		if (tAdsType == 0) {
			if (adView != null) {
				if (adviewContainer != null) {
					adviewContainer.removeView(adView);
				}
			}
			adsType = tAdsType;
		} else {
			// On a type change the old view is dropped, and the adView == null branch below builds
			// a new one.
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
					// The container is looked up once and cached. Only type 3 starts a load here,
					// and other non-zero types leave the area empty.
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

	private void initLocalAdsData() {
		new AsyncTask<Void, Void, List<FeedAd>>() {

			@Override
			protected List<FeedAd> doInBackground(Void... params) {
				// This runs off the UI thread. It requests the banner list for this app id and
				// accepts it only when "ret" is "0". Any parse error is swallowed, so the task
				// returns null.
				String url = ApiUtil.getServerNetUpdateAd();

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("appid", "" + AppDataModelManage.getInstance().getId());
				map.put("name", "banner");
				HttpUtil hp = new HttpUtil(BaseActivity.this);
				String resultJson = hp.executeGet(url, map);
				List<FeedAd> adInfo = null;

				if (resultJson != null) {
					try {
						JSONObject json = JSON.parseObject(resultJson);
						String resultCode = json.getString("ret");
						if ("0".equals(resultCode)) {
							adInfo = JSON.parseArray(json.getString("data"),
									FeedAd.class);
						}
					} catch (Exception e) {

					}
				}

				return adInfo;
			}

			@Override
			protected void onPostExecute(List<FeedAd> result) {
				// This runs on the UI thread. A null result, whether from a failed request or a
				// bad "ret", leaves no banner.
				if ((result != null)) {
					initLocalAds(result);
				}
			};
		}.execute();
	}

	private void initLocalAds(final List<FeedAd> adInfo) {
		// An empty list adds no view, so adView stays null and the next resume tries again.
		if (adInfo.size() == 0) {
			return;
		}
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ImageView adImageView = new ImageView(this);
		adView = adImageView;
		adviewContainer.addView(adView, params);
		adImageView.setScaleType(ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams params1 = (android.widget.RelativeLayout.LayoutParams) adImageView
				.getLayoutParams();
		// The banner spans the full display width at a fixed height of 50dp, and CENTER_CROP fills
		// that box.
		params1.width = width;
		params1.height = ToolUtil.dp2px(this.getApplicationContext(), 50);

		adImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String url;
				// The image on screen is the one before position. Example with 3 banners: after
				// two timer ticks position is 2, so a click opens index 1. Position is 0 only
				// before the first tick, when index 0 is shown.
				if(position == 0) {
					url = adInfo.get(position).link;
				} else {
					url = adInfo.get(position-1).link;
				}
				try {
					TelephonyManager phonyManager = (TelephonyManager) BaseActivity.this
							.getSystemService(Context.TELEPHONY_SERVICE);
					String native_device_id = phonyManager.getDeviceId();
					String android_id = Secure.getString(getContentResolver(),
							Secure.ANDROID_ID);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("appid", "" + AppDataModelManage.getInstance().getId());
					map.put("version", getMyApplication().getVersion());
					map.put("deviceId", getMyApplication().getDeviceId_2());
					if (native_device_id != null) {
						map.put("native_device_id", native_device_id);
					}
					if (android_id != null) {
						map.put("android_id", android_id);
					}
				} catch (Exception e) {

				}
				// The link opens through ACTION_VIEW, so the system chooses the app that handles
				// the URI.
				Uri uri = Uri.parse(url);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));

			}
		});
		// The first banner appears at once, and the timer's first tick shows index 0 again before
		// moving on.
		position = 0;
		ImageManager2.from(this).displayImage(adImageView,
				adInfo.get(position).cover, -1);
		// Only one timer is created per activity, with its first tick after 10 s and then one
		// every 10 s. Example with 3 banners: the ticks show indexes 0, 1 and 2. On the next tick
		// position equals 3, so it wraps to 0.
		if (focusImageChangeTimer == null) {
			focusImageChangeTimer = new Timer();
			focusImageChangeTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (adInfo != null) {
						// Timer callbacks run on a background thread, and views may only be
						// changed on the UI thread.
						BaseActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (adView != null && adView instanceof ImageView) {
									if (position == adInfo.size()) {
										position = 0;
									}
									ImageManager2.from(BaseActivity.this)
											.displayImage((ImageView) adView,
													adInfo.get(position).cover,
													-1);
									position++;
								}
							}
						});
					}
				}
			}, timerInterval, timerInterval);
		}
	}



	/**
	 * This casts the application context to MyApplication to read the version and device id.
	 */
	private MyApplication getMyApplication() {
		return (MyApplication) MyApplication.getMyApplicationContext();
	}
}
