package com.ximalaya.subting.android.fragment.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.share.BaseShareDialog;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.OnPlayerStatusUpdateListenerProxy;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.ting.android.library.service.DownloadService;

import java.net.URLDecoder;
import java.util.Map;

public class WebFragment extends BaseActivityLikeFragment implements View.OnClickListener, DownloadListener {

	public static final int PAGE_ACTIVITY = 8;
	public final static String WEB_VIEW_TYPE = "web_view_type";
	public final static String BUNDLE_EXTRA = "BundleExtra";
	public final static String EXTRA_URL = "ExtraUrl";
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private ChromeClient mChromeClient;
	private WebViewClient mWebViewClient;
	private ImageView mBackPage, mForwardPage, mRefreshPage;
	/**
	 * Stays 0 unless the arguments carry WEB_VIEW_TYPE.
	 */
	private int type; // PAGE_ACTIVITY hides the bottom menu bar
	private TingMediaPlayer.OnPlayerStatusUpdateListener mOnPlayerStatusUpdateListener;
	private WebSettings mWebSettings;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		fragmentBaseContainerView = inflater.inflate(R.layout.fragment_web, container, false);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: initListener and initData both use the views that initViews looks up,
		// and initData starts a page load that relies on the clients set in initListener.
		initViews();
		initListener();
		initData();
	}

	private void initData() {
		Bundle data = getArguments();
		String url = null;
		if (data != null) {
			if (data.containsKey(EXTRA_URL)) {
				url = data.getString(EXTRA_URL);
			}
			if(data.containsKey(WEB_VIEW_TYPE)){
				type =  data.getInt(WEB_VIEW_TYPE);
				if(type == PAGE_ACTIVITY)
					findViewById(R.id.bottom_menu_bar).setVisibility(View.GONE);
			}
		}
		// An empty or absent URL falls back to a fixed default. The protocol is added later, in
		// loadPage.
		if (TextUtils.isEmpty(url)) {
			url = "www.sample-audio.example";
		}
		// Parsed before any parameters are appended, so the query map reflects only what the
		// caller passed.
		Uri uurl = Uri.parse(url);
		// Adds app and version parameters unless they are already present. For example,
		// "host/page" becomes "host/page?app=iting&version=V", and "host/page?a=1&app=x" gains
		// only "&version=V".
		if (!url.contains("?")) {
			url = url + "?app=iting&version=" + ((MyApplication) getActivity().getApplication()).getVersion();
		} else {
			Map<String, String> map = ToolUtil.getQueryMap(uurl.getQuery());
			if (map != null && map.containsKey("app"))
				;
			else
				url = url + "&app=iting";
			if (map != null && map.containsKey("version"))
				;
			else
				url = url + "&version=" + ((MyApplication) getActivity().getApplication()).getVersion();

		}
		loadPage(url);
	}

	/**
	 * 验证是否包含协议名
	 * @param url
	 * @return
	 */
	private String checkProtocol(String url) {
		if((!url.contains("://"))){
			return "http://" + url;
		}
		return url;
	}

	/**
	 * Null or empty input is ignored, which also covers the null URL that WebClient can pass in.
	 */
	private void loadPage(String url) {
		if (!TextUtils.isEmpty(url)) {
			String urlTemp = checkProtocol(url);

			// Stops any load in progress and resets the bar, so progress from the previous page
			// does not carry over. The title shows the URL until onReceivedTitle replaces it with
			// the page title.
			mWebView.stopLoading();
			mProgressBar.setProgress(0);
			mWebView.loadUrl(urlTemp);
			setTitleText(urlTemp);
		}
	}

	private void initListener() {
		mBackPage.setOnClickListener(this);
		mForwardPage.setOnClickListener(this);
		mRefreshPage.setOnClickListener(this);
		registerListener();

		mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		// Appends " iting/<version>" to the default user agent so the page can recognise the app.
		String userAgent = mWebSettings.getUserAgentString() + " iting"
				+ "/" + ((MyApplication) getActivity().getApplication()).getVersion();
		mWebSettings.setUserAgentString(userAgent);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSettings.setBlockNetworkLoads(false);

		mChromeClient = new ChromeClient();
		mWebViewClient = new WebClient();
		mWebView.setWebChromeClient(mChromeClient);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setDownloadListener(this);
		mWebView.addJavascriptInterface(new JSInterface(), "jscall");
	}

	/**
	 * Creates the listener only once and reuses it, so registering again hands the service the
	 * same instance that unRegisterListener later removes.
	 */
	private void registerListener() {
		LocalMediaService service = LocalMediaService.getInstance();
		if (service != null) {
			if (mOnPlayerStatusUpdateListener == null) {
				mOnPlayerStatusUpdateListener = new OnPlayerStatusUpdateListenerProxy() {
					@Override
					public void onPlayStateChange() {
						// Sends the page a JSON string such as {"soundId":123,"isPlaying":true}.
						// This only happens when a current sound and the service both exist.
						if (PlayListControl.getPlayListManager().getCurSound() != null
								&& LocalMediaService.getInstance() != null) {
							long soundId = PlayListControl.getPlayListManager().getCurSound().trackId;
							boolean isPlaying = LocalMediaService.getInstance().isPlaying();
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("soundId", soundId);
							jsonObject.put("isPlaying", isPlaying);
							mWebView.loadUrl("javascript:nativeCall.onAudioStatusChange('" + jsonObject.toJSONString()
									+ "')");
						}
					}
				};
			}
			service.setOnPlayerStatusUpdateListener(mOnPlayerStatusUpdateListener);
		}
	}

	/**
	 * soundId对应的声音是否为当前声音
	 * @param soundId
	 * @return
	 */
	public boolean isPlaying(long soundId){
		return PlayListControl.getPlayListManager().getCurSound() != null && soundId == PlayListControl.getPlayListManager().getCurSound().trackId;
	}

	private void unRegisterListener() {
		LocalMediaService service = LocalMediaService.getInstance();
		if (service != null) {
			service.removeOnPlayerUpdateListener(mOnPlayerStatusUpdateListener);
		}
	}

	private void initViews() {
		mWebView = (WebView) findViewById(R.id.web_view);
		mBackPage = (ImageView) findViewById(R.id.btn_back);
		mForwardPage = (ImageView) findViewById(R.id.btn_forward);
		mRefreshPage = (ImageView) findViewById(R.id.btn_refresh);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
	}

	public final class JSInterface {

		@JavascriptInterface
		public void notificationToast(final String msg) {
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					showToast(msg);
				}});
		}

		@JavascriptInterface
		public String appReady() {
			JSONObject json = new JSONObject();
			json.put("platform", "android");
			json.put("version", ((MyApplication) getActivity().getApplication()).getVersion());
			json.put("platformVersion", ToolUtil.getSimpleSystemVersion());
			json.put("deviceId", ToolUtil.getDeviceToken(mActivity));
			return json.toString();
		}

		@JavascriptInterface
		public void appShareSound(final String activityId, final String trackId) {
			// A missing or non-numeric id leaves -1 in place, and the posted task turns that into
			// an error toast instead of opening a dialog. If activityId parses but trackId does
			// not, the sound id alone stays -1 and the toast still shows.
			int activityIdTemp = -1;
			long soundIdTemp = -1;
			try {
				activityIdTemp = Integer.valueOf(activityId);
				soundIdTemp = Long.valueOf(trackId);
			} catch (Exception e) {
			}
			final int activityIdFinal = activityIdTemp;
			final long soundIdFinal = soundIdTemp;
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(activityIdFinal < 0 || soundIdFinal < 0){
						showToast("活动不存在！");
						return;
					}
					// The share dialog variants called from appShareSound and appShareVote differ
					// only in their final argument.
					new BaseShareDialog(mActivity, activityIdFinal, soundIdFinal, 2).show();
				}});
		}
		@JavascriptInterface
        public void appShareActivity(final  String activityId){
			int activityIdTemp = -1;
			try {
				activityIdTemp = Integer.valueOf(activityId);
			} catch (Exception e) {
			}
			final int activityIdFinal = activityIdTemp;
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(activityIdFinal < 0){
						showToast("活动不存在！");
						return;
					}
					new BaseShareDialog(mActivity, activityIdFinal).show();
				}});
        }
		@JavascriptInterface
        public void appShareVote(final  String activityId,final  String soundId){
			int activityIdTemp = -1;
			long soundIdTemp = -1;
			try {
				activityIdTemp = Integer.valueOf(activityId);
				soundIdTemp = Long.valueOf(soundId);
			} catch (Exception e) {
			}
			final int activityIdFinal = activityIdTemp;
			final long soundIdFinal = soundIdTemp;
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(activityIdFinal < 0 || soundIdFinal < 0){
						showToast("活动不存在！");
						return;
					}
					new BaseShareDialog(mActivity, activityIdFinal, soundIdFinal, 1).show();
				}});
        }
		@JavascriptInterface
		public void audioPlay(final String trackId) {
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					LocalMediaService service = LocalMediaService.getInstance();
					SoundInfo currentSoundInfo = PlayListControl.getPlayListManager().getCurSound();
					if (service != null && !(TextUtils.isEmpty(trackId))) {
						long trackIdValue;
						try {
							trackIdValue = Long.parseLong(trackId);
						} catch (NumberFormatException e) {
							return;
						}
						// A new play request, carrying only the track id, is started when nothing
						// is loaded, when there is no current sound, or when a different track is
						// current. Otherwise the already loaded track is resumed.
						if (TextUtils.isEmpty(service.getCurrentUrl()) || currentSoundInfo == null
								|| trackIdValue != currentSoundInfo.trackId) {
							SoundInfo sound = new SoundInfo();
							sound.trackId = trackIdValue;
							PlayTools.gotoPlayWithoutUrl(13, sound, getActivity());
						} else {
							service.start();
						}
					}
				}});
		}

		@JavascriptInterface
		public void audioPause() {
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					LocalMediaService service = LocalMediaService.getInstance();
					if (service != null) {
						service.pause();
					}
				}});
		}

		@JavascriptInterface
		public void onerror(String errMsg) {
		};

		@JavascriptInterface
		public void getTitle(final String title) {
		};

	}

	class ChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			mProgressBar.setProgress(newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			setTitleText(title);
		}
	};

	class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(WebFragment.this.isAdded()){
				if(url != null && url.contains("iting://")){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
				else if(url == null || TextUtils.equals(Uri.parse(checkProtocol(url)).getHost(), Uri.parse(view.getUrl()).getHost())){
					loadPage(url);
				}
				else{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(checkProtocol(url))));
				}
			}
			return true;
		}
	}

	@Override
	public void onPause() {
		mWebView.onPause();//如果webview不需要继续在后台开启状态，pause到后台的时候就调用这个
		super.onPause();
	}

	@Override
	public void onResume() {
		mWebView.onResume();//webview从后台回到前台
		super.onResume();
	}


	/**
	 * WebView 下载接口方法
	 */
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition,
								String mimetype, long contentLength) {
		// Download callbacks that arrive after the fragment is detached are dropped, since
		// getActivity would be unavailable.
		if (!isAdded()) {
			return;
		}

		try {

			String fileName = "";
			if (!TextUtils.isEmpty(contentDisposition)) {
				// Skips the 10 characters of `filename="` and drops the final character. For
				// example, `attachment; filename="a%20b.mp3"` gives "a%20b.mp3", which decodes to
				// "a b.mp3". If there is no header, the file name stays empty.
				fileName = contentDisposition.substring(contentDisposition.indexOf("filename")
						+ 10, contentDisposition.length() - 1);
				fileName = URLDecoder.decode(fileName, "utf-8");
			}
			Intent intent = new Intent(getActivity().getApplicationContext(),
					DownloadService.class);
			intent.putExtra("download_url", url);
			intent.putExtra("file_name", fileName);
			// The download is started as a service on the application context, so it is not tied
			// to this fragment.
			getActivity().getApplicationContext().startService(intent);

			showToast(fileName +
					" 开始下载!");
			// Closes the screen when the download URL is the page itself or there is no history to
			// go back to, which would otherwise leave an empty or stale page showing.
			if (url.equals(mWebView.getUrl()) || !mWebView.canGoBack()) {
				finish();
			}
		} catch (Exception e) {
			// Any parsing or service failure is only logged, and no toast is shown.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Buttons are matched by view id. Back and forward are ignored when there is no history in
		// that direction.
		if (id == mBackPage.getId()) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		} else if (id == mForwardPage.getId()) {
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
		} else if (id == mRefreshPage.getId()) {
			mWebView.stopLoading();
			mWebView.reload();
		}
	}

	@Override
	public void onDestroyView() {
		// Detaches the player listener so that later state changes no longer call loadUrl on this
		// fragment's WebView.
		unRegisterListener();
		super.onDestroyView();
	}
}
