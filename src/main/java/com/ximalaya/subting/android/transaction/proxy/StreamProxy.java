package com.ximalaya.subting.android.transaction.proxy;

import android.net.Uri;

import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 本地缓存代理: 在127.0.0.1上监听, 播放器通过createUri得到的地址播放网络音频,
 * 音频边下边播并缓存在AppConstants.INCOM_AUDIO_FILE_DIRECTORY中(md5(url).chunk/.index)
 */
public class StreamProxy implements Runnable {
	private static final String TAG = "dl_mp3";
	private static StreamProxy instance;

	private ServerSocket serverSocket;
	/** 最近一次createUri的远端地址, 代理收到的连接都取这个地址 */
	private volatile String remoteUrl;

	public static synchronized StreamProxy initInstance() {
		if (instance == null) {
			instance = new StreamProxy();
			instance.start();
		}
		return instance;
	}

	private void start() {
		try {
			// Port 0 lets the system choose a free port; the socket has a backlog of 8 and is
			// bound to loopback only.
			serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
			Thread thread = new Thread(this, "StreamProxy");
			thread.setDaemon(true);
			thread.start();
		} catch (IOException e) {
			serverSocket = null;
			Logger.w(TAG, "StreamProxy cannot listen", e);
		}
	}

	/**
	 * 返回经过代理播放remoteUrl的本地地址; 代理没有启动时返回原地址
	 */
	public Uri createUri(String remoteUrl, Object extra) {
		// If listening failed, the player is given the remote URL directly.
		if (serverSocket == null) {
			return Uri.parse(remoteUrl);
		}
		this.remoteUrl = remoteUrl;
		return Uri.parse("http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + ToolUtil.md5(remoteUrl));
	}

	@Override
	public void run() {
		while (true) {
			try {
				Socket socket = serverSocket.accept();
				new HandlerThread(socket, remoteUrl).start();
			} catch (IOException e) {
				Logger.w(TAG, "StreamProxy accept", e);
			}
		}
	}
}
