package com.ximalaya.subting.android.activity.share;

import static com.ximalaya.subting.android.AppUser.openRecommended;
import static com.ximalaya.subting.android.AppUser.start;
import static com.ximalaya.subting.android.AppUser.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;
import com.ximalaya.shenqi.android.activity.share.PlayShareActivity;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.stub.AppHost;
import com.ximalaya.subting.stub.ContentServer;

/** Sharing an album from its page: the share content the app asks the server for and what it hands to the
 * WeChat and QQ stand-ins, the share editor (QQ zone, Weibo) and the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class BaseShareDialogTest {

	private static final String URL = "http://m.app.example/page/album/1";
	private static final String PICTURE = "http://fdfs.cdn.example/group1/album_1_large.jpg";
	/**
	 * Title, then the author in parentheses, then the link. This text is expected in the editor,
	 * in the Weibo intent and on the clipboard.
	 */
	private static final String CONTENT = "我正在听《有声小说精选》（北方说书人） " + URL;

	private final AppHost host;
	private MainTabActivity main;
	private View page;

	/**
	 * JUnit builds an instance for each test. The static records of earlier shares are cleared so
	 * that only this test's shares count.
	 */
	public BaseShareDialogTest() throws Exception {
		ContentServer.start();
		host = new AppHost();
		WXAPIFactory.sent.clear();
		Tencent.sharedToQQ.clear();
		Tencent.sharedToQzone.clear();
	}

	@After
	public void stopServer() {
		ContentServer.stop();
	}

	/** Opens the first recommended album's page. */
	private void openAlbum() {
		main = start(host);
		page = openRecommended(host, main, 0);
	}

	/** Taps the page's share button, then the share dialog's item {@code index}. */
	private void share(int index) {
		page.findViewById(R.id.album_share).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof BaseShareDialog);
		ListView items = (ListView) dialog.findViewById(R.id.playshare_list);
		// The item index is used as the child index. 1 is QQ zone, 2 Weibo, 3 WeChat, 4 QQ, 6 copy
		// link.
		items.performItemClick(items.getChildAt(index), index, index);
	}

	/** What the app asked the server to share, by the target's name. */
	private static Map<String, String> asked(String tpName) {
		// Takes the first request for the target and checks it asked for album 1 under appid 1.
		for (Map<String, String> request : ContentServer.received("share/content")) {
			if (tpName.equals(request.get("tpName"))) {
				assertEquals("album", request.get("kind"));
				assertEquals("1", request.get("albumId"));
				assertEquals("1", request.get("appid"));
				return request;
			}
		}
		// The failure message lists every share request the server received.
		throw new AssertionError("no share content asked for " + tpName + ": " + ContentServer.received("share/content"));
	}

	@Test
	public void aWeChatFriendGetsTheAlbumAsAWebPageWithTheServersLinkAndThumbnail() throws Exception {
		openAlbum();
		share(3); // 分享给微信好友
		assertTrue(host.runUntil(() -> WXAPIFactory.sent.size() == 1, 20000));
		asked("weixin");
		SendMessageToWX.Req sent = WXAPIFactory.sent.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
		assertEquals("有声小说精选", sent.message.title);
		assertEquals("北方说书人：更多精彩，点此进入", sent.message.description);
		assertEquals(URL, ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
		try (InputStream picture = new URL(PICTURE).openStream()) {
			assertArrayEquals(picture.readAllBytes(), sent.message.thumbData); // the server's picture as the thumbnail
		}
	}

	@Test
	public void qqFriendsGetTheAlbumsShare() {
		openAlbum();
		share(4); // 分享给QQ好友
		assertTrue(host.runUntil(() -> Tencent.sharedToQQ.size() == 1, 20000));
		asked("qq");
		Bundle qq = Tencent.sharedToQQ.get(0);
		assertEquals("有声小说精选", qq.getString("title"));
		assertEquals("北方说书人", qq.getString("summary"));
		assertEquals(URL, qq.getString("targetUrl"));
		assertEquals(PICTURE, qq.getString("imageUrl"));
	}

	@Test
	public void qqZoneAndWeiboOpenTheEditorWithTheServersTextAndCopyLinkFillsTheClipboard() {
		openAlbum();
		share(1); // 分享到QQ空间
		assertTrue(host.runUntil(() -> host.top() instanceof PlayShareActivity, 20000));
		asked("qzone");
		assertEquals(List.of("分享到QQ空间", CONTENT, "分享"), texts(host.top().getWindow().getDecorView()));
		host.top().findViewById(R.id.coresvc_share_send).performClick();
		assertTrue(host.runUntil(() -> Tencent.sharedToQzone.size() == 1, 20000));
		assertEquals(CONTENT, Tencent.sharedToQzone.get(0).getString("title"));
		assertEquals(URL, Tencent.sharedToQzone.get(0).getString("targetUrl"));
		// Sending closes the editor back to the main activity.
		assertTrue(host.runUntil(() -> host.top() == main, 5000));

		share(2); // 分享到新浪微博
		assertTrue(host.runUntil(() -> host.top() instanceof PlayShareActivity, 20000));
		asked("tSina");
		host.top().findViewById(R.id.coresvc_share_send).performClick();
		// Weibo goes out through a chooser intent; the shared text sits in its wrapped
		// EXTRA_INTENT.
		host.runUntil(() -> host.top() == main, 5000);
		Intent chooser = host.outside.get(host.outside.size() - 1);
		assertEquals(CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		share(6); // 复制链接
		assertTrue(host.runUntil(() -> "消息已复制到系统剪贴板".equals(ShadowToast.getTextOfLatestToast()), 20000));
		asked("message");
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(CONTENT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void withoutTheServerNothingIsHandedToWeChatAndTheUserIsTold() {
		openAlbum();
		// Stopped after the album has loaded, so only the share-content request finds no server.
		ContentServer.stop();
		share(3);
		assertTrue(host.runUntil(() -> "网络连接异常，请检查网络是否连接".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(WXAPIFactory.sent.isEmpty());
	}
}
