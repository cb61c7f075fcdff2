/* Stand-in for the WeChat SDK (not served by any registry): only the members this app calls. No WeChat here. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** The stand-in accepts the request as sent. */
	boolean sendReq(SendMessageToWX.Req req);
}
