package com.ximalaya.subting.android.constants;

/**
 * 百度推送的应用凭据（占位值，需替换为真实的 API Key / Secret Key）
 */
public class PushMyConstants {

	/** PushManager.startWork 使用的 API Key **/
	public static final String api_key = "YOUR_BAIDU_PUSH_API_KEY";

	/** 绑定设备请求签名使用的 Secret Key **/
	public static final String api_secret = "YOUR_BAIDU_PUSH_SECRET_KEY";
}
