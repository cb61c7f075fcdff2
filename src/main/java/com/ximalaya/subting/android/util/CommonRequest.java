/*
 * Builds the app's account requests, sends them as HttpUtil POSTs and turns the JSON replies into
 * model objects. doLogin chooses a password or token login and sends it with the device token. On
 * success it stores the credentials and the raw reply through SharedPreferencesUtil.
 * DoFollowedAutor posts a follow request with a social access token and ignores the reply.
 * bindSubApp registers push channel and user ids for this app, signed with a digest that includes
 * a shared secret. It maps an unparsable reply to a BaseModel with ret -1.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.PushMyConstants;
import com.ximalaya.subting.android.model.BaseModel;
import com.ximalaya.subting.android.model.auth.AuthInfo;
import com.ximalaya.subting.android.model.personal_info.LoginInfoModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommonRequest {
	/**
	 * 登录
	 */
	public static LoginInfoModel doLogin(Context context, int loginType, String userName, String passWord, AuthInfo mAutoInfo) {
        String url = "";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // Type 0 sends account and password. Any other type sends the token fields from mAutoInfo,
        // so mAutoInfo must be non-null then. Type 3 goes to mobile/1/access, and every other
        // non-zero type goes to mobile/2/access.
        if(loginType == 0) {
        	url = ApiUtil.getApiHost() + "mobile/login";
        	nameValuePairs.add(new BasicNameValuePair("account",userName));
        	nameValuePairs.add(new BasicNameValuePair("password", passWord));
            nameValuePairs.add(new BasicNameValuePair("rememberMe", "true"));
        } else {
        	if(loginType == 3) {
        		url = ApiUtil.getApiHost() + "mobile/1/access";
        	}else{
        		url = ApiUtil.getApiHost() + "mobile/2/access";
        	}
        	nameValuePairs.add(new BasicNameValuePair("accessToken", mAutoInfo.access_token));
        	nameValuePairs.add(new BasicNameValuePair("expiresIn", mAutoInfo.expires_in));
        	nameValuePairs.add(new BasicNameValuePair("openid", mAutoInfo.openid));
        }
        nameValuePairs.add(new BasicNameValuePair("deviceToken",ToolUtil.getDeviceToken(context)));

        HttpUtil httpUtil = new HttpUtil(context);
        String result = httpUtil.executePost(url,nameValuePairs);

        LoginInfoModel loginInfoModel = null;

        // A null reply from the POST yields null, not a model with an error code, so callers must
        // check for both.
        if(result!=null){
            loginInfoModel = new LoginInfoModel();
            try {
                JSONObject json = JSON.parseObject(result);
                // A reply without a ret field throws on toString here. It ends in the catch block
                // with ret -1, like any other parse failure.
                String ret = json.get("ret").toString();
                if("0".equals(ret)){
                    loginInfoModel = JSON.parseObject(result,LoginInfoModel.class);
                    SharedPreferencesUtil preferencesUtil = SharedPreferencesUtil.getInstance(context);
                    // Only password logins store the account and password. Token logins keep just
                    // the raw reply under loginforesult.
                    if(loginType == 0) {
                    	preferencesUtil.saveString("account", userName);
                        preferencesUtil.saveString("password", passWord);	
                    }
                    preferencesUtil.saveString("loginforesult",result);
                }else{
                	loginInfoModel.ret = -1;
                	loginInfoModel.msg = json.getString("msg");
                }
            } catch (Exception e) {
            	Logger.log("解析json异常："+Logger.getLineInfo());
                loginInfoModel.ret = -1;
            	loginInfoModel.msg = "解析json异常";
            }
        }
        return loginInfoModel;
    }
	
	public static void DoFollowedAutor(Context context, String accessToken) {
    	// Sends access_token and a fixed uid to the friendships create endpoint. The response is
    	// discarded, so failures are silent.
    	String url = "https://api.weibo.com/2/friendships/create.json";
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));
    	nameValuePairs.add(new BasicNameValuePair("uid", "YOUR_WEIBO_UID"));//官方新浪帐号
    	HttpUtil httpUtil = new HttpUtil(context);
    	httpUtil.executePost(url, nameValuePairs);
    }
	
	/**
	 * 绑定远程设备
	 */
	public static BaseModel bindSubApp(Context context, String baiduChannelId, String baiduUserId) {
		HashMap<String, String> dataMap = new HashMap<String, String>();
		int appId = AppDataModelManage.getInstance().getId();//appKey
		String clientOs = "android";
		String version = context.getString(R.string.version);
		String deviceToken = ToolUtil.getDeviceToken(context);
		// The digest input is the app id followed by os, version, device token, channel id, user
		// id and secret, with no separators. For example, app id 12 gives a string starting with
		// "12android".
		String signature = clientOs + version + deviceToken + baiduChannelId + baiduUserId + PushMyConstants.api_secret;
		StringBuffer tempSignature = new StringBuffer();
	    tempSignature.append(appId);
	    tempSignature.append(signature);
	    //加密签名
	    signature = MD5.md5(tempSignature.toString());
		
		dataMap.put("appId",appId+"");
		dataMap.put("deviceToken",deviceToken);
        dataMap.put("baiduChannelId",baiduChannelId);
        dataMap.put("baiduUserId",baiduUserId);
        dataMap.put("signature",signature);
		
		HttpUtil httpUtil = new HttpUtil(context);
		String response = httpUtil.executePost(ApiUtil.getUrlBindSubApp(),dataMap);
		Logger.e("PushMessageReceiver", "response : " + response);
		BaseModel result = null;
		// A reply that fastjson cannot map to BaseModel becomes ret -1 with a fixed message
		// instead of an exception.
		try {
			result = JSONObject.parseObject(response, BaseModel.class);
		} catch (Exception e) {
			Logger.log("解析json异常："+e.getLocalizedMessage()+Logger.getLineInfo());
			result = new BaseModel();
			result.ret = -1;
			result.msg = "解析json异常";
		}
		
		return result;
	}
}
