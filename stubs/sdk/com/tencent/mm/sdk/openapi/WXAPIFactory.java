/* Stand-in for the WeChat SDK (not served by any registry): only the members this app calls. No WeChat here.
 * The requests it accepts are kept in {@link #sent}, so that the host can see what the app handed to WeChat. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXAPIFactory {

	/** the requests accepted by sendReq, oldest first */
	public static final List<SendMessageToWX.Req> sent = new CopyOnWriteArrayList<SendMessageToWX.Req>();

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				// Unlike the SDK, which first checks the request's arguments, this keeps and
				// accepts every request.
				sent.add(req);
				return true;
			}
		};
	}
}
