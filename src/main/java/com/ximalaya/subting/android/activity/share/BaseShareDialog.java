/*
 * Shows a dialog listing share targets and shares one subject (a track, album, user page,
 * activity, activity vote or activity submission) to the target the user picks. Each constructor
 * sets mShareType and the matching subject fields, and every later step switches on mShareType. In
 * onCreate the list is built, and a click starts one of two background tasks. ShareWX fetches
 * content and a thumbnail, then builds a WeChat message in sendWXShare. GetShareContentTask
 * fetches content and then routes it to QQ, to the clipboard, or to PlayShareActivity. Both fetch
 * paths save the raw JSON of a successful reply in contentStr.
 */
package com.ximalaya.subting.android.activity.share;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.ximalaya.shenqi.android.activity.share.PlayShareActivity;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.personal_info.HomePageModel;
import com.ximalaya.subting.android.model.share.ShareContentModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.pm.ScoreManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.MyAsyncTask;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.HashMap;

public class BaseShareDialog extends Dialog {
	protected static final String TAG = "BaseShareDialog";

	// 列表中各分享项的位置
	private static final int SHARE_WEIXING_GROUP = 0; //微信分享到朋友圈
	private static final int SHARE_QQ_ZONE = 1;  //QQ空间
	private static final int SHARE_SINA_WEIBO = 2; //新浪微博
	private static final int SHARE_WEIXING_FRIEND = 3; //分享到微信好友
	private static final int SHARE_QQ_FRIEND = 4;  //分享到QQ好友
	private static final int SHARE_TENCENT_WEIBO = 5; //腾讯微博
	private static final int SHARE_DUANXIN = 6; //短信
	private static final int SHARE_RENREN = 7; //人人
	
	/**
	 * getCount returns this value, so the list shows the rows at positions 0 through 6.
	 */
	private static final int SHARE_COUNT = 7;
	/**
	 * These target names are sent to the server as the "tpName" parameter. onPostExecute and
	 * toShare also compare them to choose a route.
	 */
	public static final String SHARE_STRING_QZONE = "qzone";
	public static final String SHARE_STRING_T_SINA = "tSina";
	public static final String SHARE_STRING_QQ = "qq";
	public static final String SHARE_STRING_T_QQ = "tQQ";
	public static final String SHARE_STRING_MESSAGE = "message";
	public static final String SHARE_STRING_RENREN = "renren";
	
	/**
	 * These subject kinds are stored in mShareType. They choose the API path, the request
	 * parameters, the message fields and the intent extras in every share path.
	 */
	public static final int SHARE_TYPE_TRACK = 11;
	public static final int SHARE_TYPE_ALBUM = 12;
	public static final int SHARE_TYPE_USER = 13;
	public static final int SHARE_TYPE_ACTIVITY = 14;
	public static final int SHARE_TYPE_ACTIVITY_VOTE = 15;
	public static final int SHARE_TYPE_ACTIVITY_TRACK = 16;
	
	/**
	 * Set in onCreate before initHeadView runs and before the adapter draws any row, because both
	 * of them read it.
	 */
	private ScoreManage mScoreManage;
	private Tencent mTencent;
	private SoundInfo mSoundInfo;
	private LayoutInflater layoutInflater;
	private ListView listView;
	private ShareListAdapter mShareListAdapter;
	private TextView mHeadTv;
	
	private AlbumModel mAlbumModel;
	private HomePageModel mHomeModel;
	/**
	 * A negative id means unset. isInfoNull treats both ids as absent while they stay below zero.
	 */
	private int mActivityId = -1;
	private long mTrackId = -1;
	/**
	 * Holds the last successful result of GetShareContentTask. toShare reads content.content when
	 * the user picks the copy-link row.
	 */
	private ShareContentModel content = null;
	
	private Activity mActivity;
	/**
	 * Raw JSON of the last reply with ret 0. Both getWXContent and GetShareContentTask write it,
	 * and toShare passes it on as the "content" extra.
	 */
	private String contentStr;
	
	/**
	 * Stays -1 if the last constructor gets a type other than 1 or 2. In that case every switch on
	 * it falls to default and no API path is chosen.
	 */
	private int mShareType = -1;
	
	/**
	 * Track sharing: only mSoundInfo is set, so the later track branches dereference it without a
	 * null check.
	 */
	public BaseShareDialog(Activity activity, SoundInfo soundInfo) { //声音分享
		super(activity, R.style.shareDialog);
		this.mActivity = activity;
		layoutInflater = LayoutInflater.from(mActivity);
		this.mSoundInfo = soundInfo;
		mAlbumModel = null;
		mShareType = SHARE_TYPE_TRACK;
	}
	
	/**
	 * Album sharing: albumModel must not be null, because the constructor reads its albumId.
	 */
	public BaseShareDialog(Activity activity, AlbumModel albumModel) { //专辑分享
		super(activity, R.style.shareDialog);
		this.mActivity = activity;
		layoutInflater = LayoutInflater.from(mActivity);
		this.mAlbumModel = albumModel;
		this.mAlbumModel.albumId = albumModel.albumId;
		mSoundInfo = null;
		mShareType = SHARE_TYPE_ALBUM;
	}
	
	public BaseShareDialog(Activity activity, HomePageModel homeModel) {  //人分享
		super(activity, R.style.shareDialog);
		this.mActivity = activity;
		layoutInflater = LayoutInflater.from(mActivity);
		mSoundInfo = null;
		mHomeModel = homeModel;
		mShareType = SHARE_TYPE_USER;
	}
	
	/**
	 * Activity sharing by id alone; mTrackId keeps its -1 default.
	 */
	public BaseShareDialog(Activity activity, int activityId) { //活动分享
		super(activity, R.style.shareDialog);
		this.mActivity = activity;
		layoutInflater = LayoutInflater.from(mActivity);
		mActivityId = activityId;
		mShareType = SHARE_TYPE_ACTIVITY;
	}
	/**
	 * A type of 1 selects a vote share and 2 selects a submission share. Both keep the activity id
	 * and the track id for the request.
	 */
	public BaseShareDialog(Activity activity, int activityId, long trackId, int type) { //活动分享
		super(activity, R.style.shareDialog);
		this.mActivity = activity;
		layoutInflater = LayoutInflater.from(mActivity);
		mActivityId = activityId;
		mTrackId = trackId;
		if(type == 1){
			mShareType = SHARE_TYPE_ACTIVITY_VOTE;
		}
		if(type == 2){
			mShareType=SHARE_TYPE_ACTIVITY_TRACK;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the no-title feature to be requested before setContentView, or the call
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.share_dialog);
		listView = (ListView) findViewById(R.id.playshare_list);
		mHeadTv = (TextView) findViewById(R.id.dialog_header_tv);
		mScoreManage = ScoreManage.getInstance(mActivity
				.getApplicationContext());
		initHeadView();
		mShareListAdapter = new ShareListAdapter();
		listView.setAdapter(mShareListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Each row position matches a SHARE_ constant. The WeChat rows pass a scene index
				// to ShareWX: 1 for the timeline and 0 for a friend chat. The other rows pass a
				// tpName string to GetShareContentTask.
				switch (position) {
				case SHARE_WEIXING_GROUP:
					new ShareWX().myexec(1);
					ToolUtil.onEvent(mActivity.getApplicationContext(),
							"Share_Weixin_Group");
					break;
				case SHARE_QQ_ZONE:
					new GetShareContentTask().myexec(SHARE_STRING_QZONE);
					ToolUtil.onEvent(mActivity.getApplicationContext(),
							"Share_Qzone");
					break;
				case SHARE_SINA_WEIBO:
					new GetShareContentTask().myexec(SHARE_STRING_T_SINA);
					ToolUtil.onEvent(mActivity.getApplicationContext(),
							"Share_T_Sina");
					break;
				case SHARE_WEIXING_FRIEND:
					new ShareWX().myexec(0);
					ToolUtil.onEvent(mActivity.getApplicationContext(),
							"Share_Weixin_Friend");
					break;
				case SHARE_QQ_FRIEND:
					new GetShareContentTask().myexec(SHARE_STRING_QQ);
					ToolUtil.onEvent(mActivity.getApplicationContext(),
							"Share_Qq_Friend");
					break;
				case SHARE_TENCENT_WEIBO: // 腾讯微博
					new GetShareContentTask().myexec(SHARE_STRING_T_QQ);
					ToolUtil.onEvent(mActivity.getApplicationContext(),
							"Share_T_Qq");
					break;
				case SHARE_DUANXIN: // 短信
					new GetShareContentTask().myexec(SHARE_STRING_MESSAGE);
					break;
				case SHARE_RENREN:
					new GetShareContentTask().myexec(SHARE_STRING_RENREN);
					break;
				default:
					break;
				}
				// The dialog closes right after a task starts. The tasks show their progress and
				// toasts through mActivity, not through this dialog's views.
				if (isShowing()) {
					dismiss();
				}
			}
		});
	}

	/**
	 * Builds the header text from font-tagged fragments and renders it with Html.fromHtml, so the
	 * tagged parts are styled. Nothing is shown if mScoreManage is null.
	 */
	private void initHeadView() {
		if (mScoreManage != null) {
			String headString = "首次";
			String toShareString = new StringBuffer()
					.append("<font color=\"#ff6000\",textSize=\"16\">")
					.append("微信朋友圈，QQ空间，新浪微博").append("</font>").toString();
			String addScoreString = new StringBuffer()
					.append("<font color=\"#ff6000\",textSize=\"16\">")
					.append("100").append("积分")
					.append("</font>").toString();
			mHeadTv.setText(Html.fromHtml(new StringBuffer()
					.append("每天")
					.append("<font color=\"#ff6000\",textSize=\"16\">")
					.append(headString).append("</font>").append("分享到")
					.append(toShareString).append("可以获得")
					.append(addScoreString).append("哦~").toString()));
		}

	}

	/**
	 * Returns true only when no subject was supplied. For example, the activity constructor with
	 * activityId 5 makes mActivityId 5, which is not below zero, so this returns false.
	 */
	private boolean isInfoNull() {
		return mSoundInfo == null && mAlbumModel == null && mHomeModel == null && mTrackId < 0 && mActivityId < 0;
	}
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	/**
	 * Called on the UI thread from ShareWX.onPostExecute. Scene 0 sends to a friend chat and any
	 * other value posts to the timeline. It builds a WXMediaMessage for the current subject kind,
	 * attaches a thumbnail and sends it through the WeChat API.
	 */
	public void sendWXShare(int scene, ShareContentModel result, byte[] thumb) {
		if (isInfoNull()) {
			showToast(result.msg);
		} else {
			// A nonzero ret means the fetch failed, so the message stored in the model is shown
			// instead.
			if (result.ret == 0) {
				WXMediaMessage msg = new WXMediaMessage();
				WXWebpageObject webpage = null;
				String share_desc = "";
				switch (mShareType) {
				case SHARE_TYPE_TRACK:// 声音分享

					// A track goes out as a music object: musicUrl holds the page link and
					// musicDataUrl holds the audio link. Each field is set only when the reply has
					// it.
					WXMusicObject music = new WXMusicObject();
					if (result.url != null) {
						music.musicUrl = result.url;
					}
					if (result.audioUrl != null) {
						music.musicDataUrl = result.audioUrl;
					}
					msg.mediaObject = music;
					share_desc = mSoundInfo.nickname;
					msg.title = mSoundInfo.title;
					// The "more content, tap here" suffix is added only for scene 0, the friend
					// chat.
					if (scene == 0) {
						msg.description = share_desc + "：更多精彩，点此进入";
					} else {
						msg.description = share_desc;
					}
					break;
				case SHARE_TYPE_USER: // 个人动态分享
					// A fixed default page URL is used unless the server reply supplies its own
					// url.
					webpage = new WXWebpageObject();
					webpage.webpageUrl = "http://www.ximalaya.com/";
					if (result.url != null) {
						webpage.webpageUrl = result.url;
					}
					share_desc = mHomeModel.nickname;
					msg.title = mHomeModel.nickname;
					msg.mediaObject = webpage;
					if (scene == 0) {
						msg.description = share_desc + "：更多精彩，点此进入";
					} else {
						msg.description = share_desc;
					}
					break;
				case SHARE_TYPE_ALBUM:// 专辑(声音)分享
					webpage = new WXWebpageObject();
					webpage.webpageUrl = "http://www.ximalaya.com/";
					if (result.url != null) {
						webpage.webpageUrl = result.url;
					}
					share_desc = mAlbumModel.nickname;
					msg.title = mAlbumModel.title;
					msg.mediaObject = webpage;
					if (scene == 0) {
						msg.description = share_desc + "：更多精彩，点此进入";
					} else {
						msg.description = share_desc;
					}
					break;
				case SHARE_TYPE_ACTIVITY:// 活动分享
					webpage = new WXWebpageObject();
					webpage.webpageUrl = "http://www.ximalaya.com/";
					if (result.url != null) {
						webpage.webpageUrl = result.url;
					}
					// Activity kinds take their title and description from the server reply, not
					// from a local model.
					msg.title = result.title;
					msg.mediaObject = webpage;
					msg.description = result.content;
					break;
				case SHARE_TYPE_ACTIVITY_VOTE:// 投票
					webpage = new WXWebpageObject();
					webpage.webpageUrl = "http://www.ximalaya.com/";
					if (result.url != null) {
						webpage.webpageUrl = result.url;
					}
					msg.title = result.title;
					msg.mediaObject = webpage;
					msg.description = result.content;
					break;
				case SHARE_TYPE_ACTIVITY_TRACK:// 投稿
					webpage = new WXWebpageObject();
					webpage.webpageUrl = "http://www.ximalaya.com/";
					if (result.url != null) {
						webpage.webpageUrl = result.url;
					}
					msg.title = result.title;
					msg.mediaObject = webpage;
					msg.description = result.content;
					break;
				default:
					break;
				}

				if (thumb != null) {
					// 32 * 1024 is 32768 bytes. A downloaded 50000-byte image goes through
					// imageZoom32, while a 20000-byte one is attached unchanged.
					if (thumb.length > 32 * 1024) { // 缩略图超过32k时压缩
						msg.thumbData = ToolUtil.imageZoom32(thumb);
					} else {
						msg.thumbData = thumb;
					}
				} else {
					// With no downloaded thumbnail, the bundled album cover drawable is decoded
					// and passed through the Bitmap form of imageZoom32.
					msg.thumbData = ToolUtil.imageZoom32(BitmapFactory
							.decodeResource(mActivity.getResources(),
									R.drawable.album_cover_bg));
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction is "webpage" followed by the current milliseconds, even for a
				// music message, so each send gets its own id at millisecond resolution.
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				if (scene == 0) {
					req.scene = SendMessageToWX.Req.WXSceneSession;
				} else {
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
				}
				// A new API object is created and registered with APP_ID on every send.
				IWXAPI mIWXAPI = WXAPIFactory.createWXAPI(
						mActivity.getApplicationContext(), APP_ID, false);
				mIWXAPI.registerApp(APP_ID);
				// sendReq returning false is reported to the user as WeChat not being installed.
				boolean isSend = mIWXAPI.sendReq(req);
				if (!isSend) {
					showToast("分享失败，请先安装微信");
				}
			} else {
				showToast(result.msg);
			}
		}
	}

	// 得到微信分享内容
	private ShareContentModel getWXContent(int scene) {
		// Runs on ShareWX's background thread and does a blocking GET. Failures are returned
		// rather than thrown: ret -1 with a local message, or the server's own ret and msg.
		// Callers therefore test ret instead of catching.
		ShareContentModel contetModel = new ShareContentModel();
		if (isInfoNull()) {
			contetModel.ret = -1;
			contetModel.msg = "网络连接异常，请检查网络是否连接";
			return contetModel;
		}
		HashMap<String, String> apiParams = new HashMap<String, String>();
		String url = null;
		// Picks the endpoint and its id parameters from mShareType. For the track, album and user
		// kinds, the matching model must be non-null here.
		switch (mShareType) {
		case SHARE_TYPE_ACTIVITY_VOTE:// 活动内容投票分享
			url = ApiUtil.getApiHost() + "mobile/activity/vote/share/content";
			apiParams.put("activityId", "" + mActivityId);
			apiParams.put("trackId", "" + mTrackId);
			break;
		case SHARE_TYPE_ACTIVITY_TRACK:// 活动投稿分享
			url = ApiUtil.getApiHost() + "mobile/activity/track/share/content";
			apiParams.put("activityId", "" + mActivityId);
			apiParams.put("trackId", "" + mTrackId);
			break;
		case SHARE_TYPE_ACTIVITY://活动分享
			url = ApiUtil.getApiHost() + "mobile/activity/share/content";
			apiParams.put("activityId", "" + mActivityId);
			break;
		case SHARE_TYPE_TRACK:// 声音分享
			url = ApiUtil.getApiHost() + "mobile/track/share/content";
			apiParams.put("trackId", "" + mSoundInfo.trackId);
			break;
		case SHARE_TYPE_ALBUM:// 专辑(声音)分享
			url = ApiUtil.getApiHost() + "mobile/album/share/content";
			apiParams.put("albumId", "" + mAlbumModel.albumId);
			break;
		case SHARE_TYPE_USER: // 个人动态分享
			url = ApiUtil.getApiHost() + "mobile/user/share/content";
			apiParams.put("shareUid", "" + mHomeModel.uid);
			break;
		default:
			break;
		}
		// appid and tpName are added for every kind. Scene 0 sends "weixin" and any other scene
		// sends "weixinGroup".
		apiParams
				.put("appid", "" + AppDataModelManage.getInstance().getId());
		if (scene == 0) {
			apiParams.put("tpName", "weixin");
		} else {
			apiParams.put("tpName", "weixinGroup");
		}
		HttpUtil httpUtil = new HttpUtil(mActivity);
		String resultJson = httpUtil.executeGet(url, apiParams);
		// The reply is parsed once to read ret. Only when ret is 0 is it deserialized into the
		// full model and its raw text kept in contentStr. Otherwise just the server's ret and msg
		// are copied over.
		if (resultJson != null) {
			try {
				JSONObject json = JSON.parseObject(resultJson);
				int resultCode = json.getIntValue("ret");
				if (resultCode == 0) {
					contetModel = JSON.parseObject(resultJson,
							ShareContentModel.class);
					contentStr = resultJson;
				} else {
					contetModel.ret = resultCode;
					contetModel.msg = json.getString("msg");
				}
			} catch (Exception e) {
				contetModel.ret = -1;
				contetModel.msg = "解析数据异常";
			}
		} else {
			contetModel.ret = -1;
			contetModel.msg = "网络连接异常，请检查网络是否连接";
		}
		return contetModel;
	}

	/**
	 * A new instance is made per click. Its fields carry the scene and the downloaded thumbnail
	 * from doInBackground to onPostExecute, which runs on the UI thread.
	 */
	class ShareWX extends MyAsyncTask<Object, Void, ShareContentModel> {
		ProgressDialog mProgressDialog;
		int buttonIndex = 0;
		byte[] thumb; 

		@Override
		protected void onPreExecute() {
			// The spinner is cancelable. Creating it here on the UI thread keeps doInBackground
			// free of view work.
			if (mProgressDialog == null) {
				mProgressDialog = ToolUtil.createProgressDialog(mActivity,
						ProgressDialog.STYLE_SPINNER, true, true);
			}
			mProgressDialog.setMessage("正在为您努力分享...");
			mProgressDialog.show();
		}

		@Override
		protected ShareContentModel doInBackground(Object... params) {
			// params[0] must be an Integer scene. It is also stored on the application object as
			// flagShareToWX, where other code can read it.
			buttonIndex = (Integer) params[0];
			((MyApplication) mActivity.getApplication()).flagShareToWX = buttonIndex;
			ShareContentModel shareContent = getWXContent(buttonIndex);
			// The thumbnail is downloaded in the background, and only when the reply carries a
			// non-empty picUrl.
			if(shareContent != null && !TextUtils.isEmpty(shareContent.picUrl)){
				  thumb = ToolUtil.loadByteArrayFromNetwork(shareContent.picUrl);  
			}
			return shareContent;
		}

		@Override
		protected void onPostExecute(ShareContentModel result) {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			// The progress dialog is closed first. sendWXShare then decides between sending and
			// showing a toast based on result.ret.
			if (result != null) {
				sendWXShare(buttonIndex, result,  thumb); 
			}
		}
	}

	// 去分享
	private void toShare(String thirdpartyNames) {
		// Called only after GetShareContentTask has stored a successful reply in content and
		// contentStr. The message target copies content.content to the clipboard instead of
		// opening a screen.
		if (SHARE_STRING_MESSAGE.equals(thirdpartyNames)) { // 复制到剪贴板中
			sendMsg2(content.content);
		} else { // 去post Data
			// Every other target opens PlayShareActivity with the raw JSON and the target name.
			// SHARE_WHAT carries mShareType, and the extras after it identify the subject for that
			// kind.
			Intent intent = new Intent(mActivity, PlayShareActivity.class);
			intent.putExtra("content", contentStr);
			intent.putExtra("thirdpartyNames", thirdpartyNames);
			switch (mShareType) {
			case SHARE_TYPE_ALBUM:// 专辑(声音)分享
				intent.putExtra("SHARE_WHAT", mShareType);
				intent.putExtra("albumId", mAlbumModel.albumId);
				intent.putExtra("toShareName", mAlbumModel.title);
				break;
			case SHARE_TYPE_USER: // 个人动态分享
				intent.putExtra("SHARE_WHAT", mShareType);
				intent.putExtra("shareUid", mHomeModel.uid);
				intent.putExtra("toShareName", mHomeModel.nickname);
				break;
			case SHARE_TYPE_TRACK:// 声音分享
				intent.putExtra("SHARE_WHAT", mShareType);
				intent.putExtra("trackId", mSoundInfo.trackId);
				intent.putExtra("toShareName", mSoundInfo.title);
				break;
			case SHARE_TYPE_ACTIVITY://活动分享
				intent.putExtra("SHARE_WHAT", mShareType);
				intent.putExtra("activityId",mActivityId);
				break;
			case SHARE_TYPE_ACTIVITY_VOTE://活动内容投票
				intent.putExtra("SHARE_WHAT", mShareType);
				intent.putExtra("activityId",mActivityId);
				intent.putExtra("trackId",mTrackId);
				break;
			case SHARE_TYPE_ACTIVITY_TRACK://活动内容投稿
				intent.putExtra("SHARE_WHAT", mShareType);
				intent.putExtra("activityId",mActivityId);
				intent.putExtra("trackId",mTrackId);
				break;
			default:
				break;
			}
			mActivity.startActivity(intent);
			this.dismiss();
		}
	}

	/**
	 * Puts the text on the system clipboard, replacing what was there, and tells the user with a
	 * long toast.
	 */
	private void sendMsg2(String content2) {
		ClipboardManager cm = (ClipboardManager) mActivity
				.getSystemService(Activity.CLIPBOARD_SERVICE);
		cm.setText(content2);
		Toast.makeText(mActivity, "消息已复制到系统剪贴板", Toast.LENGTH_LONG).show();
	}

	/**
	 * Does the same fetch as getWXContent, but tpName is the target string passed in. The
	 * thirdpartyNames field carries that target into onPostExecute.
	 */
	private class GetShareContentTask extends
			MyAsyncTask<String, Void, ShareContentModel> {
		ProgressDialog pd;
		String thirdpartyNames;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new progress dialog is shown for each run and cancelled in onPostExecute.
			pd = new ProgressDialog(mActivity);
			pd.setTitle("提示");
			pd.setMessage("正在帮您获取分享内容中...");
			pd.show();
		}

		@Override
		protected ShareContentModel doInBackground(String... params) {
			ShareContentModel contetModel = new ShareContentModel();
			// On this early return thirdpartyNames is never assigned. onPostExecute then sees ret
			// -1 and only shows this message.
			if (isInfoNull()) {
				contetModel.ret = -1;
				contetModel.msg = new StringBuffer("找不到信息,")
						.append("请返回列表,")
						.append("进入播放再重试").toString();
				return contetModel;
			}
			thirdpartyNames = params[0];// SHARE_STRING_QZONE,SHARE_STRING_T_SINA
			HashMap<String, String> apiParams = new HashMap<String, String>();
			String url = null;
			switch (mShareType) {
			case SHARE_TYPE_ACTIVITY_VOTE://活动投票
				url = ApiUtil.getApiHost() + "mobile/activity/vote/share/content";
				apiParams.put("activityId", "" + mActivityId);
				apiParams.put("trackId", "" + mTrackId);
				break;
			case SHARE_TYPE_ACTIVITY_TRACK://投稿
				url = ApiUtil.getApiHost() + "mobile/activity/track/share/content";
				apiParams.put("activityId", "" + mActivityId);
				apiParams.put("trackId", "" + mTrackId);
				break;
			case SHARE_TYPE_ACTIVITY://活动分享
				url = ApiUtil.getApiHost() + "mobile/activity/share/content";
				apiParams.put("activityId", "" + mActivityId);
				break;
			case SHARE_TYPE_TRACK:// 声音分享
				url = ApiUtil.getApiHost() + "mobile/track/share/content";
				apiParams.put("trackId", "" + mSoundInfo.trackId);
				break;
			case SHARE_TYPE_ALBUM:// 专辑(声音)分享
				url = ApiUtil.getApiHost() + "mobile/album/share/content";
				apiParams.put("albumId", "" + mAlbumModel.albumId);
				break;
			case SHARE_TYPE_USER: // 个人动态分享
				url = ApiUtil.getApiHost() + "mobile/user/share/content";
				apiParams.put("shareUid", "" + mHomeModel.uid);
				break;
			default:
				break;
			}
			apiParams.put("appid", ""
					+ AppDataModelManage.getInstance().getId());
			// Unlike the WeChat path, tpName is the raw target name, for example "qzone" for the
			// QQ Zone row.
			apiParams.put("tpName", thirdpartyNames);
			HttpUtil httpUtil = new HttpUtil(mActivity);
			String resultJson = httpUtil.executeGet(url, apiParams);
			if (resultJson != null) {
				try {
					JSONObject json = JSON.parseObject(resultJson);
					int resultCode = json.getIntValue("ret");
					if (resultCode == 0) {
						contetModel = JSON.parseObject(resultJson,
								ShareContentModel.class);
						contentStr = resultJson;
					} else {
						contetModel.ret = resultCode;
						contetModel.msg = json.getString("msg");
					}
				} catch (Exception e) {
					contetModel.ret = -1;
					contetModel.msg = "解析数据异常";
				}
			} else {
				contetModel.ret = -1;
				contetModel.msg = "网络连接异常，请检查网络是否连接";
			}
			return contetModel;
		}

		@Override
		protected void onPostExecute(ShareContentModel result) {
			// Closes the share dialog if it is still visible, then the progress dialog.
			if (BaseShareDialog.this != null && isShowing()) {
				dismiss();
			}
			if (pd != null) {
				pd.cancel();
				pd = null;
			}
			// The result is stored in content before routing, because toShare reads
			// content.content for the copy-link row. QQ friend shares go to the QQ SDK, and all
			// other targets go to toShare.
			if (result != null && result.ret == 0) {
				content = result;
				if (SHARE_STRING_QQ.equals(thirdpartyNames)) {
					onClickShareToQQ(result);
				} else {
					toShare(thirdpartyNames);
				}
			} else { //否则，提示错误信息
				// Shows the local or server message carried by the failed result.
				showToast(result.msg);
			}
		}
	}
	
	/**
	 * 点击了 QQ 好友
	 */
	private void onClickShareToQQ(ShareContentModel result) {
		// A new Tencent instance is created on every call. A null instance ends the share with a
		// toast.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);// appid为创建应用时申请的
		if (mTencent == null) {
			showToast("QQ分享功能失效");
			return;
		}
		final Bundle params = new Bundle();
		// 分享的图片地址
		params.putString("imageUrl", "" + result.picUrl);
		// 点击后跳转的地址
		params.putString("targetUrl", "" + result.url);
		
		// Title and summary come from the local model for the track, album and user kinds, and
		// from the server reply for the activity kinds, each with a fallback. For example, a track
		// whose nickname is empty uses its title as the summary.
		switch (mShareType) {
		case SHARE_TYPE_TRACK:// 声音分享
			params.putString("title", "" + mSoundInfo.title);
			if (TextUtils.isEmpty(mSoundInfo.nickname)) {
				params.putString("summary", "" + mSoundInfo.title);
			}else {
				params.putString("summary", "" + mSoundInfo.nickname);
			}
			break;
		case SHARE_TYPE_ALBUM:// 专辑(声音)分享
			params.putString("title", "" + mAlbumModel.title);
			if (TextUtils.isEmpty(mAlbumModel.nickname)) {
				params.putString("summary", "" + mAlbumModel.title);
			}else {
				params.putString("summary", "" + mAlbumModel.nickname);
			}
			break;
		case SHARE_TYPE_USER: // 个人动态分享
			params.putString("title", "" + mHomeModel.nickname);
			if (!TextUtils.isEmpty(mHomeModel.nickname)) {
				params.putString("summary", "" + mHomeModel.nickname);
			}else {
				params.putString("summary", "无名氏- -！");
			}
			break;
		case SHARE_TYPE_ACTIVITY://活动分享
			if (!TextUtils.isEmpty(result.title)) {
				params.putString("title", "" + result.title);
			}else {
				params.putString("title", "活动");
			}
			if (!TextUtils.isEmpty(result.nickname)) {
				params.putString("summary", result.nickname);
			}else {
				params.putString("summary", "无名氏- -！");
			}
			break;
		case SHARE_TYPE_ACTIVITY_VOTE://活动内容投票
			if (!TextUtils.isEmpty(result.title)) {
				params.putString("title", "" + result.title);
			}else {
				params.putString("title", "活动");
			}
			if (!TextUtils.isEmpty(result.nickname)) {
				params.putString("summary", result.nickname);
			}else {
				params.putString("summary", "无名氏- -！");
			}
			break;
		case SHARE_TYPE_ACTIVITY_TRACK://活动内容投稿
			if (!TextUtils.isEmpty(result.title)) {
				params.putString("title", "" + result.title);
			}else {
				params.putString("title", "活动");
			}
			if (!TextUtils.isEmpty(result.nickname)) {
				params.putString("summary", result.nickname);
			}else {
				params.putString("summary", "无名氏- -！");
			}
			break;
		default:
			break;
		}
		// A fixed app name is sent with every QQ share.
		params.putString("appName", "喜马拉雅");
		
		// The outcome comes back through BaseUiListener.
		mTencent.shareToQQ(mActivity, params, new BaseUiListener());
	}
	
	/**
	 * QQ 回调监听类
	 */
	private class BaseUiListener implements IUiListener {
	
	    @Override
	    public void onComplete(Object response) {
	        // The QQ SDK response is cast to org.json.JSONObject, not the fastjson type used
	        // elsewhere in this dialog.
	        doComplete((org.json.JSONObject)response);
	    }
	
	    protected void doComplete(org.json.JSONObject values) {
	    	// -10 stays if "ret" is missing or unreadable, so no success toast appears. The dialog
	    	// is dismissed whatever ret turns out to be.
	    	int ret = -10;
	    	try {
	    		ret = values.getInt("ret");
			} catch (Exception e) {
			}
	    	if (ret == 0) {
				showToast("分享QQ成功");
			}
	    	
	    	dismiss();
	    }
	    
	    @Override
	    public void onError(UiError e) {
	        // Shows the SDK's error text. onCancel below does nothing.
	        Toast.makeText(mActivity,e.errorMessage,Toast.LENGTH_LONG).show();
	    }
	
	    @Override
	    public void onCancel() {
	    }
	}
	
	/**
	 * Does nothing when mActivity is null. The callers call it on the UI thread.
	 */
	public void showToast(String point) {
		if (mActivity != null) {
			Toast.makeText(mActivity, point, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * A null type gives only the milliseconds. Otherwise the type is prefixed, so "webpage" at
	 * 12345 ms gives "webpage12345".
	 */
	private String buildTransaction(final String type) {
		return type == null ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	/**
	 * Rows are fixed by position and match the click switch in onCreate. getItem returns an empty
	 * string because rows carry no data object.
	 */
	class ShareListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return SHARE_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder is made on every call and never stored as a tag, so each row's views
			// are looked up again even when convertView is reused.
			ViewHolder mViewHolder = new ViewHolder();
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.playshare_list_item, null);
			}
			mViewHolder.itemImageView = (ImageView) convertView
					.findViewById(R.id.item_image);
			mViewHolder.itemScoreView = (ImageView) convertView
					.findViewById(R.id.item_score_icon);
			mViewHolder.itemTextView = (TextView) convertView
					.findViewById(R.id.item_name);
			switch (position) {
			case SHARE_WEIXING_GROUP:
				mViewHolder.itemImageView
						.setImageResource(R.drawable.playshare_weixingroup);
				mViewHolder.itemTextView.setText("分享到微信朋友圈");
				// For the three scored targets, the score icon shows only while ScoreManage
				// reports no share today under that target's key, here "share_wx_group".
				if (!mScoreManage.isHasShareToday("share_wx_group")) {
					mViewHolder.itemScoreView.setVisibility(View.VISIBLE);
				} else {
					mViewHolder.itemScoreView.setVisibility(View.GONE);
				}
				break;
			case SHARE_QQ_ZONE:
				mViewHolder.itemImageView
						.setImageResource(R.drawable.playshare_qzone);
				mViewHolder.itemTextView.setText("分享到QQ空间");
				if (!mScoreManage.isHasShareToday("share_qzone")) {
					mViewHolder.itemScoreView.setVisibility(View.VISIBLE);
				} else {
					mViewHolder.itemScoreView.setVisibility(View.GONE);
				}
				break;
			case SHARE_SINA_WEIBO:
				mViewHolder.itemImageView
						.setImageResource(R.drawable.playshare_weibo);
				mViewHolder.itemTextView.setText("分享到新浪微博");
				if (!mScoreManage.isHasShareToday("share_sina_wb")) {
					mViewHolder.itemScoreView.setVisibility(View.VISIBLE);
				} else {
					mViewHolder.itemScoreView.setVisibility(View.GONE);
				}
				break;
			case SHARE_WEIXING_FRIEND:
				mViewHolder.itemImageView
						.setImageResource(R.drawable.playshare_weixin);
				mViewHolder.itemTextView.setText("分享给微信好友");
				break;
			case SHARE_QQ_FRIEND:
				mViewHolder.itemImageView
						.setImageResource(R.drawable.playshare_qq);
				mViewHolder.itemTextView.setText("分享给QQ好友");
				break;
			case SHARE_TENCENT_WEIBO:
				mViewHolder.itemImageView
						.setImageResource(R.drawable.playshare_tqq);
				mViewHolder.itemTextView.setText("分享到腾讯微博");
				break;
			case SHARE_DUANXIN: // 短信
				mViewHolder.itemImageView
						.setImageResource(R.drawable.playshare_duanxin);
				mViewHolder.itemTextView.setText("复制链接");
				break;
			default:
				break;
			}

			return convertView;
		}

		/**
		 * Holds the icon, label and score badge looked up for one row.
		 */
		class ViewHolder {
			ImageView itemImageView;
			TextView itemTextView;
			ImageView itemScoreView;
		}
	}
}
