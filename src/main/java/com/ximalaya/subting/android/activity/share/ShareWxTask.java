/*
 * Shares an album or a track to WeChat, to a chat session or to the timeline. The constructor sets
 * the share type. onPreExecute shows a progress dialog. doInBackground reads the button index,
 * fetches share content from the API through getWXContent and downloads the thumbnail.
 * onPostExecute then closes the dialog and sends the message through sendWXShare. buttonIndex and
 * thumbData are fields written in the background step and read after it. sendWXShare(boolean)
 * sends a fixed invite page directly, without the async flow.
 */
package com.ximalaya.subting.android.activity.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.share.ShareContentModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.MyAsyncTask;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.HashMap;

public class ShareWxTask extends MyAsyncTask<Object, Void, ShareContentModel> {
	ProgressDialog mProgressDialog;
	private static final int SHARE_TYPE_TRACK = 1;
	private static final int SHARE_TYPE_ALBUM = 2;
	private static final int SHARE_TYPE_USER = 3;
	AlbumModel mAlbumModel;
	SoundInfo mSoundInfo;
	Activity mActivity;
	/**
	 * Stays -1 with the one-argument constructor; then both models are null, so getWXContent
	 * returns ret -1 and sendWXShare(int, ...) stops at its null check.
	 */
	private int mShareType = -1;
	private String contentStr;
	/**
	 * 0 selects a chat session; any other value selects the timeline.
	 */
	int buttonIndex = 0;
	
	public ShareWxTask(Activity activity) {
		super();
		this.mActivity = activity;
	}

	public ShareWxTask(Activity activity,AlbumModel albumModel) {
		super();
		this.mActivity = activity;
		this.mAlbumModel=albumModel;
		this.mSoundInfo=null;
		mShareType=SHARE_TYPE_ALBUM;
	}
	
	public ShareWxTask(Activity activity,SoundInfo soundInfo) {
		super();
		this.mActivity = activity;
		this.mSoundInfo=soundInfo;
		this.mAlbumModel=null;
		mShareType=SHARE_TYPE_TRACK;
	}
	
	@Override
	protected void onPreExecute() {
		if (mProgressDialog == null)
			mProgressDialog = ToolUtil.createProgressDialog(mActivity,
					ProgressDialog.STYLE_SPINNER, true, true);
		mProgressDialog.setMessage("正在为您努力分享...");
		mProgressDialog.show();
	}

	/**
	 * Stays null when the server gives no picUrl, which makes sendWXShare use the album_cover_bg
	 * drawable.
	 */
	byte[] thumbData;
	@Override
	protected ShareContentModel doInBackground(Object... params) {
		// params[0] must be an Integer, because it is cast and unboxed here.
		buttonIndex = (Integer) params[0];
		ShareContentModel shareContent = getWXContent(buttonIndex);
		// A null result is replaced by an empty model whose ret is 0.
		if(shareContent == null) {
			shareContent = new ShareContentModel();
			shareContent.ret = 0;
		}
		if(shareContent != null && shareContent.picUrl != null){
			thumbData = ToolUtil.loadByteArrayFromNetwork(shareContent.picUrl);
		}
		return shareContent;
	}

	@Override
	protected void onPostExecute(ShareContentModel result) {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		
		if(result != null) {
			sendWXShare(buttonIndex, result, thumbData);
		}
	}
	
	/**
	 * 
	 * @param buttonIndex 0:微信 1：朋友圈
	 */
	public void sendWXShare(int buttonIndex,ShareContentModel shareContent ,byte[] thumbData){
		if (mAlbumModel == null && mSoundInfo==null) {
			showToast("获取信息失败");
			return;
		}
		// Only ret 0 builds a message; a server error code or the -1 that getWXContent sets on
		// failure leads to the failure toast.
		if (shareContent.ret == 0) {
			
			WXMediaMessage msg = new WXMediaMessage();
			String share_desc = null;
			switch (mShareType) {
			case SHARE_TYPE_ALBUM:
				WXWebpageObject webpage = new WXWebpageObject();
				
				// This default page is replaced by the server URL when one is given.
				webpage.webpageUrl = "http://www.app.example/";
				if(shareContent != null && shareContent.url != null) {
					webpage.webpageUrl = shareContent.url;
				}
				share_desc ="声音世界";
				msg.title = mAlbumModel.title;
				msg.mediaObject = webpage;
				break;
			case SHARE_TYPE_TRACK:
				WXMusicObject musicObject = new WXMusicObject();
				if(shareContent != null && shareContent.url != null) {
					musicObject.musicUrl = shareContent.url;
				}
				if(shareContent != null && shareContent.audioUrl != null) {
					musicObject.musicDataUrl = shareContent.audioUrl;
				}
				msg.mediaObject = musicObject;
				share_desc = mSoundInfo.nickname;
				msg.title = mSoundInfo.title;
				break;
			case SHARE_TYPE_USER:
				
				break;
			}
			// For a chat session, a fixed suffix is added after the album text or the track
			// nickname; the timeline gets the text alone.
			if (buttonIndex == 0) {
				msg.description = share_desc+"：更多精彩，点此进入"; 
			}
			else {
				msg.description =share_desc;  
			}
			if(thumbData != null) {
				// Images over 32 * 1024 = 32768 bytes are scaled with imageZoom32; for example, a
				// 50000-byte download is scaled and a 20000-byte one is sent as is.
				if(thumbData.length > 32 * 1024) {
					msg.thumbData = ToolUtil.imageZoom32(thumbData);;
				} else {
					msg.thumbData = thumbData;
				}
			} else {
				msg.thumbData = ToolUtil.imageZoom32(BitmapFactory.decodeResource(this.mActivity.getResources(), R.drawable.album_cover_bg));
			}
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The transaction is "webpage" followed by the current millisecond clock value.
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			if (buttonIndex == 0) {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}

			IWXAPI api = WXAPIFactory.createWXAPI(mActivity.getApplicationContext(),
					"YOUR_WEIXIN_APP_ID", false);
			api.registerApp("YOUR_WEIXIN_APP_ID");
			// sendReq returning false is reported as WeChat not being installed.
			boolean isSend = api.sendReq(req);
			if (!isSend) {
				showToast("分享失败，请先安装微信");
			}
		} else {
			showToast("获取数据失败");
		}
	}
	
	
	
	/**
	 * Builds a GET request whose endpoint and id parameter depend on the share type, and whose
	 * tpName depends on the button index. On ret 0 it parses the whole response into a
	 * ShareContentModel. Otherwise it returns a model carrying a non-zero ret and a message. It
	 * never returns null.
	 */
	private ShareContentModel getWXContent(int buttonIndex) {
		ShareContentModel contetModel = new ShareContentModel();
		if (mSoundInfo == null && mAlbumModel == null) {
			contetModel.ret = -1;
			contetModel.msg = "网络连接异常，请检查网络是否连接";
			return contetModel;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		String url = null;
		switch (mShareType) {
		case SHARE_TYPE_TRACK:
			url = ApiUtil.getApiHost() + "mobile/track/share/content";
			map.put("trackId", "" + mSoundInfo.trackId);
			break;
		case SHARE_TYPE_ALBUM:
			url = ApiUtil.getApiHost() + "mobile/album/share/content";
			map.put("albumId", "" + mAlbumModel.albumId);
			break;
		}
		if (buttonIndex == 0) {
			map.put("tpName", "weixin");
		} else {
			map.put("tpName", "weixinGroup");
		}
		map.put("appid", "" +AppDataModelManage.getInstance().getId());
		HttpUtil hu = new HttpUtil(mActivity);
		String result = hu.executeGet(url, map);
		// A null response from HttpUtil is treated as a network failure with ret -1.
		if (result != null) {
			try {
				JSONObject jo = JSON.parseObject(result);
				int resultCode = jo.getIntValue("ret");
				if (resultCode == 0) {
					contetModel = JSON.parseObject(result,ShareContentModel.class);
					// The raw response text is kept only on success.
					contentStr = result;
				} else {
					contetModel.ret = resultCode;
					contetModel.msg = jo.getString("msg");
				}
			} catch (Exception e) {
				// Any parse error, including a response that is not JSON, ends up as ret -1.
				contetModel.ret = -1;
				contetModel.msg = "解析数据异常";
			}
		} else {
			contetModel.ret = -1;
			contetModel.msg = "网络连接异常，请检查网络是否连接";
		}
		return contetModel;
	}

	
	public void showToast(String text) {
		if(mActivity != null) {
			Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * A null type gives only the millisecond value.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Records 4 for the timeline or 2 for a chat session in the application's flagShareToWX before
	 * sending. Here true selects the timeline, which is the reverse of the index rule in the other
	 * overload.
	 */
	public void sendWXShare(boolean isWXGroup) {
		WXWebpageObject webpage = new WXWebpageObject();
		WXMediaMessage msg = new WXMediaMessage();
		if (isWXGroup) {
			((MyApplication) mActivity.getApplication()).flagShareToWX = 4;
			webpage.webpageUrl = "http://m.app.example/?src=myscore_invite_weixingroup";
		} else {
			((MyApplication) mActivity.getApplication()).flagShareToWX = 2;
			webpage.webpageUrl = "http://m.app.example/?src=myscore_invite_weixin";
		}
		msg.title = "声音世界";
		msg.description = "这是个打发无聊的神器，我最近天天用，真8错，你试试看";
		// The bundled ting drawable is scaled with imageZoom32 to serve as the thumbnail.
		Bitmap thumb = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ting);
		msg.thumbData = ToolUtil.imageZoom32(thumb);

		msg.mediaObject = webpage;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		if (isWXGroup) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}

		IWXAPI api = WXAPIFactory.createWXAPI(mActivity.getApplicationContext(),
				"YOUR_WEIXIN_APP_ID", false);
		api.registerApp("YOUR_WEIXIN_APP_ID");
		boolean isSend = api.sendReq(req);
		if (!isSend) {
			showToast("分享失败，请先安装微信");
		}
	}
}
